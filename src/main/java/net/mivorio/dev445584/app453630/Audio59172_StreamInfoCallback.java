package net.mivorio.dev445584.app453630;

/* synthetic */ final class Audio59172_StreamInfoCallback implements MetadataFetchTask.ResultCallback {
    final Audio59172 outer;
    final AudioItem item;

    Audio59172_StreamInfoCallback(final /* synthetic */ Audio59172 this$0, final /* synthetic */ AudioItem val$item) {
        this.outer = this$0;
        this.item = val$item;
    }
    
    @Override
    public final void onError(final String message, final int n) {
		// Only codes -3 and -1 store the message on outer. Any other code is ignored.
		switch (n) {
		case -3:
		case -1: {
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
