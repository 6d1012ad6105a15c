/*
 * Receives the outcome of a MetadataFetchTask lookup for one AudioItem on behalf of Audio59111. A
 * result goes on to Audio59111.showTrackInfo, and an error is only recorded.
 */
package net.mivorio.dev445584.app453630;

final class Audio59111_StreamInfoCallback implements MetadataFetchTask.ResultCallback {
    final Audio59111 audio;
    final AudioItem item;

    Audio59111_StreamInfoCallback(Audio59111 that, AudioItem item) {
        super();
        this.audio = that;
        this.item = item;
    }

    @Override
    public final void onError(String reason, int errorCode) {
        // The no-stream-info and connection codes both store the message in lastBadHtml. Every
        // other code is ignored.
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
        Audio59111.showTrackInfo(this.audio, this.item, shoutcast);
    }
}
