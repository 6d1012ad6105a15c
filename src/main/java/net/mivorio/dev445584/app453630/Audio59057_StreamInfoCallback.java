/*
 * Receives the outcome of a MetadataFetchTask lookup for one AudioItem on behalf of Audio59057. A
 * result is handed on to Audio59057.showTrackInfo, and an error is only recorded.
 */
package net.mivorio.dev445584.app453630;

final class Audio59057_StreamInfoCallback implements MetadataFetchTask.ResultCallback {
    final Audio59057 audio;
    final AudioItem item;

    Audio59057_StreamInfoCallback(Audio59057 that, AudioItem item) {
        super();
        this.audio = that;
        this.item = item;
    }

    @Override
    public final void onError(String reason, int errorCode) {
        // Only the no-stream-info and connection codes store the message in lastBadHtml. Any other
        // code returns with lastBadHtml left as it was.
        switch (errorCode) {
            case MetadataFetchTask.ERROR_NO_STREAM_INFO: 
            case MetadataFetchTask.ERROR_CONNECTION: 
                audio.lastBadHtml = reason;
                return;
            default:
               return;
        }
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcast) {
        Audio59057.showTrackInfo(this.audio, this.item, shoutcast);
    }
}
