/*
 * Receives metadata fetch results for one AudioItem: a result goes with the item to the owner's
 * populateTrackInfo, while a no-stream-info or connection error stores the returned HTML in
 * lastBadHtml; other error codes are ignored.
 */
package net.mivorio.dev445584.app453630;

final class TrackLookupListener implements MetadataFetchTask.ResultCallback {
    final Audio59310 owner;
    final AudioItem item;

    TrackLookupListener(Audio59310 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onError(String html, int resultCode) {
        switch (resultCode) {
            case MetadataFetchTask.ERROR_NO_STREAM_INFO:
            case MetadataFetchTask.ERROR_CONNECTION:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        owner.populateTrackInfo(item, shoutcastInfo);
    }
}
