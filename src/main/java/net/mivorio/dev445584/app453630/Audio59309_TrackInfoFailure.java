/*
 * Closes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info string.
 */
package net.mivorio.dev445584.app453630;

import android.widget.Toast;

final class Audio59309_TrackInfoFailure implements Runnable {
    final Audio59309 owner;

    Audio59309_TrackInfoFailure(Audio59309 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
