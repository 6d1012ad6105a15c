/*
 * Runnable that closes dialog 3 and tells the user, in a long toast, that no track info could be
 * got.
 */
package net.mivorio.dev445584.app453630;

import android.widget.Toast;

final class Audio59285_TrackInfoFailure implements Runnable {
	final Audio59285 outer;
	
	Audio59285_TrackInfoFailure(final Audio59285 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
