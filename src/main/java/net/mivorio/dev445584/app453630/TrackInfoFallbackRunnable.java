package net.mivorio.dev445584.app453630;

final class TrackInfoFallbackRunnable implements Runnable {
	
	final Audio59231 activity;
	final AudioItem item;
	
	TrackInfoFallbackRunnable( Audio59231 activity, AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio59231.stopRefreshAnimation( activity );
		Audio59231.expandPlaylist(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		Audio59231.refreshList(activity);
		activity.showingTrackInfo = true;			
		activity.showDialog(2);
	}
}
