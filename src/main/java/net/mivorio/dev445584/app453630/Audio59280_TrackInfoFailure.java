/*
 * Failure handler for Audio59280's track-info lookup: it removes dialog 3 and shows an error
 * toast.
 */
package net.mivorio.dev445584.app453630;

import android.widget.Toast;

final class Audio59280_TrackInfoFailure implements Runnable {

	Audio59280_TrackInfoFailure (Audio59280 audio59280) {
	owner = audio59280;
	}

	@Override
	public final void run() {
	owner.removeDialog(3);
	// A duration of 1 is Toast.LENGTH_LONG.
	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio59280 owner;

}
