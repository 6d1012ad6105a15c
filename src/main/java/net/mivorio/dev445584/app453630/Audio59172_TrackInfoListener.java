package net.mivorio.dev445584.app453630;

final class Audio59172_TrackInfoListener implements TrackInfoListener
{
    final Audio59172 outer;
    final AudioItem item;

    Audio59172_TrackInfoListener(final Audio59172 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
		// Closes dialog 3, fills the info fields and shows dialog 2. With a null trackInfo,
		// artist, year and album are shown empty.
		outer.removeDialog(3);
		Audio59172.resetTrackState(outer);
		outer.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoYear = trackInfo.year;
			outer.trackInfoAlbum = trackInfo.album;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoYear = "";
			outer.trackInfoAlbum = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		// The fields are all set before the views are refreshed from them.
		Audio59172.refreshTrackViews(outer);
		outer.showingTrackInfo = true;
		Audio59172.prepareDialog(outer);
		outer.showDialog(2);
	}
}
