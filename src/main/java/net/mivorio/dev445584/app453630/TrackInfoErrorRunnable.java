/*
 * Removes dialog 3 from the given activity, then shows the unable_to_get_track_info string as a
 * long toast.
 */
package net.mivorio.dev445584.app453630;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final MivorioActivity activity;
	
	TrackInfoErrorRunnable( MivorioActivity activity ) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
