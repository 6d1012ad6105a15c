/*
 * Receives a MetadataFetchTask outcome for one AudioItem on behalf of Audio59283. It records some
 * errors and forwards a result.
 */
package net.mivorio.dev445584.app453630;

final class Audio59283_StreamInfoCallback
	implements MetadataFetchTask.ResultCallback
{

	final Audio59283 owner;
	final AudioItem item;

	Audio59283_StreamInfoCallback(Audio59283 audio59283, AudioItem audioitem)
	{
		owner = audio59283;
		item = audioitem;
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// The connection and no-stream-info codes store html in lastBadHtml. Any other code is
		// ignored.
		switch(errorCode)
		{
		case MetadataFetchTask.ERROR_CONNECTION:
		case MetadataFetchTask.ERROR_NO_STREAM_INFO:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo)
	{
		// This calls an instance method on owner, where most of the sibling callbacks call a
		// static method.
		owner.showTrackInfo(item, shoutcastinfo);
	}
}
