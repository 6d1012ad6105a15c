/*
 * Listener that fills outer's track info from a TrackInfo lookup plus the item's title and
 * description, refreshes the views, marks the info as showing and swaps dialog 3 for dialog 2.
 */
package net.mivorio.dev445584.app453630;

final class TrackInfoReceiver implements TrackInfoListener {
	final Audio59306 outer;
	final AudioItem item;

	TrackInfoReceiver(Audio59306 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null info blanks artist, album and year instead of keeping values from an earlier
		// track; the Shoutcast field is cleared either way.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.dismissTrackInfoDialog();
		outer.showDialog(2);
	}
}
