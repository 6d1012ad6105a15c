/*
 * Receives the result of a metadata lookup for one AudioItem. A result goes to the owner's
 * showTrackInfo, and a connection or no-stream-info error stores the message in the owner's
 * lastBadHtml.
 */
package net.mivorio.dev445584.app453630;

final class Audio59309_LookupCallback implements MetadataFetchTask.ResultCallback {
    final Audio59309 owner;
    final AudioItem item;

    Audio59309_LookupCallback(Audio59309 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String message, int status) {
        // Any other status code is ignored and leaves lastBadHtml unchanged.
        switch (status) {
            case MetadataFetchTask.ERROR_CONNECTION:
                owner.lastBadHtml = message;
                break;

            case MetadataFetchTask.ERROR_NO_STREAM_INFO:
                owner.lastBadHtml = message;
                break;
        }
    } // LookupCallback.onError()

    @Override
    public final void onResult(ShoutcastInfo result) {
        Audio59309.showTrackInfo(owner, item, result);
    }
}
