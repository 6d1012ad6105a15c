/*
 * Relays a MetadataFetchTask outcome for one AudioItem to the Audio59308 activity, passing results
 * on with the stored item.
 */
package net.mivorio.dev445584.app453630;

final class MetadataResultCallback implements MetadataFetchTask.ResultCallback {
	private final Audio59308 activity;
	private final AudioItem item;

	MetadataResultCallback(Audio59308 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onError(final String html, final int resultCode) {
		switch (resultCode) {
		
		// error codes for which the returned html is kept
		 case MetadataFetchTask.ERROR_NO_STREAM_INFO:
		 case MetadataFetchTask.ERROR_CONNECTION:
			 // Only these two error codes store the html in lastBadHtml; any other code leaves the
			 // previous value untouched.
			 activity.lastBadHtml = html;		// keep the html
			 break;
		default:
			break;		// do nothing
  		}
	}


	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		activity.onTrackInfoReceived(this.item, shoutcastInfo);
		}
}
