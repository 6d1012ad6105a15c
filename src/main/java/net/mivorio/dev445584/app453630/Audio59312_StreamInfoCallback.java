/*
 * Forwards a MetadataFetchTask's outcome for one item to handleLookupResult, keeping the failing
 * stream's URL on either known error.
 */
package net.mivorio.dev445584.app453630;

final class Audio59312_StreamInfoCallback implements MetadataFetchTask.ResultCallback {
	final Audio59312 owner;
	final AudioItem		item;
	
	Audio59312_StreamInfoCallback(Audio59312 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onError(final String html, final int code) {
		// onResult follows even after an error, with ShoutcastInfo.empty().
		switch (code) {
		case MetadataFetchTask.ERROR_NO_STREAM_INFO:
		case MetadataFetchTask.ERROR_CONNECTION:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
	
	@Override
	public final void onResult(ShoutcastInfo result) {
		owner.handleLookupResult(item, result);
	}
}
