package net.mivorio.dev445584.app453630;

final class TrackInfoFallbackRunnable implements Runnable {
	private final Audio59308 activity;
	private final AudioItem item;
	TrackInfoFallbackRunnable(Audio59308 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		
		activity.cancelTrackInfo();
		activity.cancelDialogTimer();
		
		// This shows the same dialog as TrackInfoDialogListener with no track info. Only the
		// item's title and description are filled in.
		activity.trackInfoTitle = this.item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		
		activity.setTrackInfoLabels();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
