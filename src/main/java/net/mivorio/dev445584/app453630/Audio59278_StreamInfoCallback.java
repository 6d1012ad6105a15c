/*
 * Receives a MetadataFetchTask outcome for one AudioItem on behalf of Audio59278. A result goes on
 * to Audio59278.showTrackInfo, and an error is only recorded.
 */
package net.mivorio.dev445584.app453630;

final class Audio59278_StreamInfoCallback implements net.mivorio.dev445584.app453630.MetadataFetchTask.ResultCallback {
    final Audio59278 activity;
    final AudioItem item;

    @Override
    public void onError(String bodyText, int code) {

        // The no-stream-info and connection codes store bodyText in lastBadHtml. The default
        // branch does nothing, so the earlier value stays.
        switch (code) {
            case MetadataFetchTask.ERROR_NO_STREAM_INFO:
            case MetadataFetchTask.ERROR_CONNECTION:
                activity.lastBadHtml = bodyText;
                break;
            default:
                break;
        }
    }

    @Override
    public void onResult(net.mivorio.dev445584.app453630.ShoutcastInfo shoutcastInfo) {
        Audio59278.showTrackInfo(activity, item, shoutcastInfo);
    }

    Audio59278_StreamInfoCallback(Audio59278 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }
}
