package net.mivorio.dev445584.app453630;

final class Audio59172_StreamInfoFallback implements java.lang.Runnable
{
    final Audio59172 outer;
    final AudioItem item;

    Audio59172_StreamInfoFallback(final Audio59172 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
		// Same result as a null TrackInfo: dialog 3 is closed, artist, year, album and comment
		// are blank, and dialog 2 shows only the item's title and details.
		outer.removeDialog(3);
		Audio59172.resetTrackState(outer);
		Audio59172.prepareDialog(outer);
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoYear = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		Audio59172.refreshTrackViews(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
