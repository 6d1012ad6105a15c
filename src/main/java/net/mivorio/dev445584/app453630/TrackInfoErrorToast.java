/*
 * When run, removes dialog 3 from outer and shows a long toast saying track info is unavailable.
 */
package net.mivorio.dev445584.app453630;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio59306 outer;

	TrackInfoErrorToast(Audio59306 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
