/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be got.
 */
package net.mivorio.dev445584.app453630;

import android.widget.Toast;

final class Audio59286_TrackInfoFailure
	implements Runnable
{

	Audio59286_TrackInfoFailure(Audio59286 audio59286)
	{
		activity = audio59286;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio59286 activity;
}
