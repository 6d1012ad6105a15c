/*
 * Runnable that closes dialog 3 and opens dialog 2 on Audio59232, showing only the item's title
 * and description.
 */
package net.mivorio.dev445584.app453630;

final class Audio59232_StreamInfoFallback implements Runnable {
	final Audio59232 audio;
	final AudioItem item;

	Audio59232_StreamInfoFallback(Audio59232 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio59232.resetLookupState(audio);

		// This dismiss step runs before the fields are set. Artist, album, year and shoutcast all
		// become empty strings.
		Audio59232.dismissTrackInfoDialog(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio59232.updateTrackInfoFields(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
