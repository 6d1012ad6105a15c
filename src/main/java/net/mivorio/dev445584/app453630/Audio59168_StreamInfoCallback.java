/*
 * Carries one item through a Shoutcast lookup. A result goes with that item to
 * Audio59168.showTrackInfo, while a handled error only records its text in lastBadHtml, so no
 * dialog or toast follows an error.
 */
package net.mivorio.dev445584.app453630;

final class Audio59168_StreamInfoCallback implements MetadataFetchTask.ResultCallback {

    final AudioItem item;

	final Audio59168 audio;




	Audio59168_StreamInfoCallback(Audio59168 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}




	@Override
	public final void onResult(ShoutcastInfo info) {
		Audio59168.showTrackInfo(audio, item, info);
	}




	@Override
	public final void onError(String infoMsg, int statusCode) {
		// Only codes -3 and -1 store the message; every other code is dropped.
		switch( statusCode ) {
		case MetadataFetchTask.ERROR_NO_STREAM_INFO:
		case MetadataFetchTask.ERROR_CONNECTION:
			audio.lastBadHtml = infoMsg;
			break;
		}
	}

}
