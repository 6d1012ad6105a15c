/*
 * Failure handler for Audio59283's track-info lookup: it removes dialog 3, then shows an error
 * toast.
 */
package net.mivorio.dev445584.app453630;

import android.widget.Toast;

final class Audio59283_TrackInfoFailure
	implements Runnable
{

	final Audio59283 owner;

	Audio59283_TrackInfoFailure(Audio59283 audio59283)
	{
		owner = audio59283;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
