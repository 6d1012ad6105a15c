/*
 * Shows the track-info dialog with only the item's title and description, blanking artist, album,
 * year and Shoutcast fields; it serves an Audio59231 or an Audio59308, whichever constructor
 * supplied.
 */
package net.mivorio.dev445584.app453630;

final class TrackInfoFallbackRunnable implements Runnable {
	
	final Audio59231 activity;
	final AudioItem item;
	private final Audio59308 page;
	
	TrackInfoFallbackRunnable( Audio59231 activity, AudioItem item ) {
		this.activity = activity;
		this.item = item;
		this.page = null;
	}

	TrackInfoFallbackRunnable(Audio59308 activity, AudioItem item) {
		this.activity = null;
		this.page = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// The Audio59308 constructor leaves activity null, so page is checked first; otherwise the
		// lines below would throw NullPointerException.
		if (page != null) {
			run(page);
			return;
		}
		activity.removeDialog(3);
		Audio59231.stopRefreshAnimation( activity );
		activity.expandPlaylist();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio59231.refreshList(activity);
		activity.showingTrackInfo = true;			
		activity.showDialog(2);
	}

	/**
	 * For Audio59308, it first cancels any pending track-info lookup and dialog timer, and it
	 * updates the labels with setTrackInfoLabels rather than refreshList.
	 */
	private void run(Audio59308 activity) {
		activity.removeDialog(3);
		
		activity.cancelTrackInfo();
		activity.cancelDialogTimer();
		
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
