/*
 * Carries one item through a Shoutcast lookup for an Audio59172 page. A result is passed with that
 * item to Audio59172.applyShoutcastInfo, and an error changes only outer.lastBadHtml, so nothing
 * is shown on error.
 */
package net.mivorio.dev445584.app453630;

final class Audio59172_StreamInfoCallback implements MetadataFetchTask.ResultCallback {
    final Audio59172 outer;
    final AudioItem item;

    Audio59172_StreamInfoCallback(final Audio59172 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onError(final String message, final int n) {
		// Only codes -3 and -1 store the message on outer. Any other code is ignored.
		switch (n) {
		case MetadataFetchTask.ERROR_NO_STREAM_INFO:
		case MetadataFetchTask.ERROR_CONNECTION: {
            outer.lastBadHtml = message;
            break;
		}

		default: {
			break;
		}
		}
	}
    
    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
		Audio59172.applyShoutcastInfo(outer, this.item, shoutcastInfo);
	}
}
