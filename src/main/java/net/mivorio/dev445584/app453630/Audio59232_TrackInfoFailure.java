/*
 * On a failed track-info lookup, this removes dialog 3 and shows unable_to_get_track_info as a
 * toast; no info dialog follows.
 */
package net.mivorio.dev445584.app453630;

import android.widget.Toast;

final class Audio59232_TrackInfoFailure implements Runnable {
	final Audio59232 audio;

	Audio59232_TrackInfoFailure(Audio59232 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
