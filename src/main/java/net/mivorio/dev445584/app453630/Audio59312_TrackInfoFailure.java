/*
 * Runnable that removes dialog 3 and shows a long toast saying no track info could be got.
 */
package net.mivorio.dev445584.app453630;

import android.widget.Toast;

final class Audio59312_TrackInfoFailure implements Runnable {
	final Audio59312 owner;
	
	Audio59312_TrackInfoFailure(Audio59312 _owner) {
		owner = _owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
