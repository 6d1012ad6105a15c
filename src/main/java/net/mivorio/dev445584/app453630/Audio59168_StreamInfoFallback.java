/*
 * Runs when no stream info can be had for an item. It removes dialog 3, resets the lookup state
 * and dismisses the info dialog, then fills the fields from the item alone, marks the info as
 * showing and opens dialog 2.
 */
package net.mivorio.dev445584.app453630;

final class Audio59168_StreamInfoFallback implements Runnable {

    final AudioItem item;

	final Audio59168 audio;




	Audio59168_StreamInfoFallback(Audio59168 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}




	@Override
	public final void run() {
		// Shows only the item's title and description; the lookup fields are cleared.
		audio.removeDialog(3);
		Audio59168.resetLookupState(audio);
		Audio59168.dismissTrackInfoDialog(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio59168.updateTrackInfoFields(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
