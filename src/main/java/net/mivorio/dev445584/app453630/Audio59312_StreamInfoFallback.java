/*
 * Runnable that replaces dialog 3 with dialog 2 showing only the item's title and description.
 * Artist, album, year and Shoutcast text are blanked.
 */
package net.mivorio.dev445584.app453630;

final class Audio59312_StreamInfoFallback implements Runnable {
	final Audio59312 owner;
	final AudioItem		item;
	
	Audio59312_StreamInfoFallback(Audio59312 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// stopWaitingForTrackInfo and prepareTrackInfo both run before any field is written.
		owner.stopWaitingForTrackInfo();
		owner.prepareTrackInfo();
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoDescription = item.description;
		owner.loadTrackInfoArtwork();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
