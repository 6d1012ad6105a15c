/*
 * Shows one item's track lookup result in dialog 2 in place of dialog 3. Title and description
 * always come from the item, and artist, album and year come from the result.
 */
package net.mivorio.dev445584.app453630;

final class Audio59285_TrackInfoListener implements TrackInfoListener {
	final Audio59285 outer;
	final AudioItem item;
	
	Audio59285_TrackInfoListener(final Audio59285 audio, final AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio59285.resetLookupState(outer);
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null, and the
		// dialog still opens.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio59285.updateTrackInfoFields(outer);
		outer.showingTrackInfo = true;
		Audio59285.dismissTrackInfoDialog(outer);
		outer.showDialog(2);
	}
}
