/*
 * Takes a MetadataFetchTask's outcome for one item and passes the Shoutcast status on to the
 * activity's showTrackInfo.
 */
package net.mivorio.dev445584.app453630;

final class Audio59286_StreamInfoCallback
	implements MetadataFetchTask.ResultCallback
{

	Audio59286_StreamInfoCallback(Audio59286 audio59286, AudioItem audioitem)
	{
		activity = audio59286;
		item = audioitem;
	}

	@Override
	public final void onError(String htmlString, int i)
	{
		// MetadataFetchTask passes the stream's URL here, then still calls onResult with
		// ShoutcastInfo.empty().
		switch(i) 
		{
		default:
			break;

		case MetadataFetchTask.ERROR_NO_STREAM_INFO:
		case MetadataFetchTask.ERROR_CONNECTION:
			activity.lastBadHtml = htmlString;
			break;
		}
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo)
	{
		Audio59286.showTrackInfo(activity, item, shoutcastinfo);
	}

	final Audio59286 activity;
	final AudioItem item;
}
