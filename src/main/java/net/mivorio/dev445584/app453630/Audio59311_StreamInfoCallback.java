/*
 * Hands a MetadataFetchTask's outcome for one item to the activity's showShoutcastDialog.
 */
package net.mivorio.dev445584.app453630;

final class Audio59311_StreamInfoCallback implements MetadataFetchTask.ResultCallback {
    final Audio59311 audio;
    final AudioItem item;

    Audio59311_StreamInfoCallback(Audio59311 audio59311, AudioItem audioitem) {
        audio = audio59311;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        audio.showShoutcastDialog(item, shoutcastinfo);
    }

    @Override
    public final void onError(String html, int code) {
        // The first argument is the stream's URL. onResult still follows with
        // ShoutcastInfo.empty(), so the dialog opens after either failure.
        switch (code) {
            case MetadataFetchTask.ERROR_NO_STREAM_INFO:
            case MetadataFetchTask.ERROR_CONNECTION:
                audio.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
