/*
 * Receives a MetadataFetchTask outcome for one AudioItem on behalf of Audio59285. It may keep an
 * error string and forwards a result to Audio59285.showTrackInfo.
 */
package net.mivorio.dev445584.app453630;

final class Audio59285_StreamInfoCallback implements MetadataFetchTask.ResultCallback {
	final Audio59285 outer;
	final AudioItem item;
	
	Audio59285_StreamInfoCallback(final Audio59285 audio, final AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

    @Override
	public final void onError(final String title, final int errorCode) {
		switch(errorCode) {
		// Keep the page title for these error codes.
		case MetadataFetchTask.ERROR_NO_STREAM_INFO:
		case MetadataFetchTask.ERROR_CONNECTION:
			outer.lastBadHtml = title;
			break;
		// Any other error code returns with lastBadHtml unchanged.
		default:
			break;
		}
	}
    
    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        // Hands over the fetched ShoutcastInfo together with the item this callback was built for.
        Audio59285.showTrackInfo(outer, item, shoutcastInfo);
    }
}
