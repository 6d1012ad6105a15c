/*
 * Reacts to the outcome of a MetadataFetchTask for one AudioItem: a result goes to
 * Audio59231.showTrackInfo, and some errors keep the fetched source on the activity.
 */
package net.mivorio.dev445584.app453630;

final class ShoutcastLookupCallback implements MetadataFetchTask.ResultCallback {
	
	final Audio59231 activity;
	final AudioItem item;
	
	
	ShoutcastLookupCallback( Audio59231 activity, AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String source, int errorCode) {
		switch (errorCode) {
		// Connection and missing-stream-info errors store the raw source in lastBadHtml; every
		// other error code is ignored.
		case MetadataFetchTask.ERROR_NO_STREAM_INFO:
		case MetadataFetchTask.ERROR_CONNECTION:
			activity.lastBadHtml = source;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onResult( ShoutcastInfo shoutcastInfo ) {
		Audio59231.showTrackInfo( activity, item, shoutcastInfo );
	}
	
}
