/*
 * Failure task for Audio59172's track-info lookup: it takes down dialog 3 and reports the failure
 * by toast alone, opening no info dialog.
 */
package net.mivorio.dev445584.app453630;

import android.widget.Toast;

final class Audio59172_TrackInfoFailure implements java.lang.Runnable {
    final Audio59172 outer;

    Audio59172_TrackInfoFailure(final Audio59172 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
		outer.removeDialog(3);
		// Closes dialog 3. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
