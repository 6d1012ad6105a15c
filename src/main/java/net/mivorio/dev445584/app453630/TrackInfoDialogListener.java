/*
 * Fills the Audio59308 activity's track-info fields from a TrackInfo answer for one AudioItem,
 * then switches the dialogs: dialog 3 is removed, the labels are refreshed and dialog 2 is shown.
 */
package net.mivorio.dev445584.app453630;

final class TrackInfoDialogListener implements TrackInfoListener {
	private final Audio59308 activity;
	private final AudioItem item;
	TrackInfoDialogListener(Audio59308 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		
		activity.cancelTrackInfo();
		
		activity.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		
		activity.setTrackInfoLabels();
		activity.showingTrackInfo = true;
		
		
		activity.cancelDialogTimer();
		activity.showDialog(2);
	}
	
}
