/*
 * Receives a MetadataFetchTask outcome for one AudioItem on behalf of Audio59114. A result is
 * forwarded to Audio59114.showTrackInfo.
 */
package net.mivorio.dev445584.app453630;

final class Audio59114_StreamInfoCallback implements MetadataFetchTask.ResultCallback {
    final AudioItem item;

    Audio59114_StreamInfoCallback(Audio59114 outer1, AudioItem outer2) {
        super();
        owner = outer1;
        item = outer2;
    }

    @Override
    public final void onError(String message, int status) {
        // Only these two codes copy the message into lastBadHtml. There is no default branch, so
        // other codes do nothing.
        switch (status) {
        case MetadataFetchTask.ERROR_NO_STREAM_INFO:
        case MetadataFetchTask.ERROR_CONNECTION:
            owner.lastBadHtml = message;
            break;
        }
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        Audio59114.showTrackInfo(owner, item, info);
    }

    final Audio59114 owner;
}
