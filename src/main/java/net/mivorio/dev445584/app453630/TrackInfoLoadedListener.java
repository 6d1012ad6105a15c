/*
 * Once a lookup finishes, it removes dialog 3, stops the refresh animation, fills the activity's
 * track-info fields, refreshes the list, expands the playlist and shows dialog 2.
 */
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
		activity.trackInfoTitle = item.title;
		// A null info blanks artist, album and year, so the dialog still shows the item's title
		// and description.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio59231.refreshList(activity);
		activity.showingTrackInfo = true;					
		
		activity.expandPlaylist();
		activity.showDialog(2);
	}

}
