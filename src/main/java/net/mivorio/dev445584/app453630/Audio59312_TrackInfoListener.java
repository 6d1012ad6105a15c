/*
 * Fills the activity's track info fields for one item from a lookup result and shows dialog 2 in
 * place of dialog 3.
 */
package net.mivorio.dev445584.app453630;

final class Audio59312_TrackInfoListener implements TrackInfoListener {
	final Audio59312 owner;
	final AudioItem		item;
	
	Audio59312_TrackInfoListener(Audio59312 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);
		owner.stopWaitingForTrackInfo();
		
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings.
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.loadTrackInfoArtwork();
		owner.showingTrackInfo = true;
		// prepareTrackInfo runs here after the fields are set, whereas the fallback runs it
		// before.
		owner.prepareTrackInfo();
		owner.showDialog(2);
	}
}
