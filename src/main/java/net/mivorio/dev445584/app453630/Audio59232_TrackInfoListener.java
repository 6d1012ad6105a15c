/*
 * Handles a TrackInfo for one AudioItem. It closes dialog 3, fills Audio59232's trackInfo fields,
 * marks them as showing and opens dialog 2.
 */
package net.mivorio.dev445584.app453630;

final class Audio59232_TrackInfoListener implements TrackInfoListener {
	final Audio59232 audio;
	final AudioItem item;

	Audio59232_TrackInfoListener(Audio59232 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio59232.resetLookupState(audio);
		audio.trackInfoTitle = item.title;
		// A null trackInfo yields empty artist, album and year, so dialog 2 still shows the item's
		// title and description.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio59232.updateTrackInfoFields(audio);
		audio.showingTrackInfo = true;
		Audio59232.dismissTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
