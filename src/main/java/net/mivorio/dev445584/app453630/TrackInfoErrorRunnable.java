package net.mivorio.dev445584.app453630;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio59231 activity;
	
	TrackInfoErrorRunnable( Audio59231 activity ) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
