/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package net.mivorio.dev445584.app453630;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio59310 owner;

    TrackInfoErrorTask(Audio59310 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
