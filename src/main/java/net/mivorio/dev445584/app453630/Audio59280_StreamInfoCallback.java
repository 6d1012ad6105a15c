/*
 * Carries one audio item into a metadata fetch for Audio59280. A result is handed to
 * owner.showTrackInfo with that captured item. An error only records its html on owner.
 */
package net.mivorio.dev445584.app453630;

final class Audio59280_StreamInfoCallback implements MetadataFetchTask.ResultCallback {

	Audio59280_StreamInfoCallback (Audio59280 audio59280, AudioItem audioitem) {
	    owner = audio59280;
	    item = audioitem;
	}

	@Override
	public final void onError(String html, int code) {
	    // The html is kept only for codes -3 and -1. Other codes are ignored.
	    switch (code) {
	    case MetadataFetchTask.ERROR_NO_STREAM_INFO:
	    case MetadataFetchTask.ERROR_CONNECTION:
		owner.lastBadHtml = html;
		break;
	    }
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo) {
	    owner.showTrackInfo(item, shoutcastinfo);
	}

	final AudioItem item;
	/**
	 * Set once in the constructor, so every callback reports to the same activity.
	 */
	final Audio59280 owner;

}
