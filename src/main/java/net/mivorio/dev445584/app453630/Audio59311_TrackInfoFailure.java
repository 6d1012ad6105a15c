/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be got.
 */
package net.mivorio.dev445584.app453630;

import android.widget.Toast;

final class Audio59311_TrackInfoFailure implements Runnable {
    final Audio59311 audio;
    Audio59311_TrackInfoFailure(Audio59311 audio59311) {
        audio = audio59311;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
