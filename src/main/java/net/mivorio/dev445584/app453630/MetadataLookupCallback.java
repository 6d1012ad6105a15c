/*
 * Receives a MetadataFetchTask outcome for one AudioItem: a result opens outer's track info
 * dialog, while no-stream-info and connection errors save their text in lastMetadataHtml.
 */
package net.mivorio.dev445584.app453630;

final class MetadataLookupCallback implements MetadataFetchTask.ResultCallback {
	final Audio59306 outer;
	final AudioItem item;

	MetadataLookupCallback(Audio59306 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onError(String text, int responseCode) {
		switch (responseCode) {
			case MetadataFetchTask.ERROR_NO_STREAM_INFO:
			case MetadataFetchTask.ERROR_CONNECTION:
				outer.lastMetadataHtml = text;
				break;
			default:
				break;
		}
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		outer.showTrackInfoDialog(item, shoutcastInfo);
	}
}
