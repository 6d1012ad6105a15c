/*
 * Runnable that closes dialog 3 on Audio59168 and then shows a long toast saying the track info
 * could not be fetched.
 */
package net.mivorio.dev445584.app453630;

import android.widget.Toast;

final class Audio59168_TrackInfoFailure implements Runnable {

	final Audio59168 audio;




	Audio59168_TrackInfoFailure(Audio59168 audio) {
		super();
		this.audio = audio;
	}




	@Override
	public final void run() {
		audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
