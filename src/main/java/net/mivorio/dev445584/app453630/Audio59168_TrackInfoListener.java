/*
 * Shows a lookup's TrackInfo for one AudioItem on Audio59168. It closes dialog 3, fills the
 * trackInfo fields, sets showingTrackInfo and opens dialog 2.
 */
package net.mivorio.dev445584.app453630;

final class Audio59168_TrackInfoListener implements TrackInfoListener {

    final AudioItem item;

	final Audio59168 audio;




	Audio59168_TrackInfoListener(Audio59168 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}




	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio59168.resetLookupState(audio);
		audio.trackInfoTitle = item.title;
		// With no TrackInfo, artist, album and year are set to empty strings. Title and
		// description always come from the item.
		if( trackInfo != null ) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio59168.updateTrackInfoFields(audio);
		audio.showingTrackInfo = true;
		Audio59168.dismissTrackInfoDialog(audio);
		audio.showDialog(2);
	}

}
