/*
 * Receives a MetadataFetchTask outcome for one AudioItem and hands a result to
 * Audio59232.showTrackInfo.
 */
package net.mivorio.dev445584.app453630;

final class Audio59232_StreamInfoCallback implements MetadataFetchTask.ResultCallback {
	final Audio59232 audio;
	final AudioItem item;

	Audio59232_StreamInfoCallback(Audio59232 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onError(String urlString, int status) {
		// Only the no-stream-info and connection codes store the string in lastBadHtml. Any other
		// code is ignored.
		switch (status) {
			case MetadataFetchTask.ERROR_NO_STREAM_INFO:
			case MetadataFetchTask.ERROR_CONNECTION:
				audio.lastBadHtml = urlString;
				break;
		}
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		Audio59232.showTrackInfo(audio, item, shoutcastInfo);
	}
}
