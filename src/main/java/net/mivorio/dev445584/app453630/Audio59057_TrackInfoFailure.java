/*
 * Runnable that closes dialog 3 on Audio59057 and then shows a long toast saying the track info
 * could not be fetched.
 */
package net.mivorio.dev445584.app453630;

import android.widget.Toast;

final class Audio59057_TrackInfoFailure implements Runnable {
    final Audio59057 audio;

    Audio59057_TrackInfoFailure(Audio59057 that) {
        super();
        this.audio = that;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
