package net.mivorio.dev445584.app453630;

final class TrackInfoLoadedListener implements TrackInfoListener {
	
	final Audio59231 activity;
	final AudioItem item;

	TrackInfoLoadedListener( Audio59231 activity,
			AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		Audio59231.stopRefreshAnimation( activity );
		activity.infoTitle = item.title;
		// A null info still shows dialog 2, with artist, album and year blanked so values from an
		// earlier track do not remain.
		if (info != null) {
			activity.infoArtist = info.artist;
			activity.infoAlbum = info.album;
			activity.infoYear = info.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		Audio59231.refreshList(activity);
		activity.showingTrackInfo = true;					
		
		Audio59231.expandPlaylist(activity);
		activity.showDialog(2);
	}

}
