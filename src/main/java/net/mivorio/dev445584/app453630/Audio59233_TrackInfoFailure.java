/*
 * Runs when the track-info lookup fails for an Audio59233 activity: it takes dialog 3 down and
 * tells the user with a toast.
 */
package net.mivorio.dev445584.app453630;

import android.widget.Toast;

final class Audio59233_TrackInfoFailure implements Runnable {
   final Audio59233 activity;

   Audio59233_TrackInfoFailure(Audio59233 audio59233) {
      this.activity = audio59233;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
