/*
 * Handles a TrackInfo for one AudioItem on Audio59280. It closes dialog 3, stops the refresh
 * progress, fills the trackInfo fields and shows dialog 2.
 */
package net.mivorio.dev445584.app453630;

final class Audio59280_TrackInfoListener implements TrackInfoListener {

	Audio59280_TrackInfoListener (Audio59280 audio59280, AudioItem audioitem) {
	owner = audio59280;
	item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
	owner.removeDialog(3);
	Audio59280.stopRefreshProgress(owner);
	owner.trackInfoTitle = item.title;
	// A null trackinfo gives empty artist, album and year. Title and description still come from
	// the item.
	if (trackinfo != null) {
	    owner.trackInfoArtist = trackinfo.artist;
	    owner.trackInfoAlbum = trackinfo.album;
	    owner.trackInfoYear = trackinfo.year;
	} else {
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	}
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	Audio59280.updateTrackInfoViews(owner);
	owner.trackInfoShowing = true;
	// This runs only after the fields are filled, the views are updated and trackInfoShowing is
	// set, which is later than in the fallback.
	Audio59280.hideRefreshProgress(owner);
	owner.showDialog(2);
	}

	final AudioItem item;
	final Audio59280 owner;

}
