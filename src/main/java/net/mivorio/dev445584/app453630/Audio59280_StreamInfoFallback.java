/*
 * Runnable that closes dialog 3 on Audio59280 and opens dialog 2 with only the item's title and
 * description, setting trackInfoShowing.
 */
package net.mivorio.dev445584.app453630;

final class Audio59280_StreamInfoFallback implements Runnable {

	Audio59280_StreamInfoFallback (Audio59280 audio59280, AudioItem audioitem) {
	owner = audio59280;
	item = audioitem;
	}

	@Override
	public final void run() {
	owner.removeDialog(3);
	// Both refresh-progress calls run here before the fields are set. In
	// Audio59280_TrackInfoListener, hideRefreshProgress comes after them instead.
	Audio59280.stopRefreshProgress(owner);
	Audio59280.hideRefreshProgress(owner);
	owner.trackInfoTitle = item.title;
	owner.trackInfoArtist = "";
	owner.trackInfoAlbum = "";
	owner.trackInfoYear = "";
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	Audio59280.updateTrackInfoViews(owner);
	owner.trackInfoShowing = true;
	owner.showDialog(2);
	}

	final AudioItem item;
	final Audio59280 owner;

}
