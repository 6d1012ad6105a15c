/*
 * Runnable that closes dialog 3 on Audio59278 and shows a long toast saying the track info could
 * not be fetched.
 */
package net.mivorio.dev445584.app453630;

import android.widget.Toast;

final class Audio59278_TrackInfoFailure implements Runnable {
    final Audio59278 activity;

    @Override
    public void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio59278_TrackInfoFailure(Audio59278 activity) {
        this.activity = activity;
    }
}
