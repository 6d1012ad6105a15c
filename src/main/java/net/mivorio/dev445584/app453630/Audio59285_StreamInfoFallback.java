/*
 * Runnable that fills the activity's track info fields from the item alone, with artist, album,
 * year and Shoutcast text left blank, then shows dialog 2 in place of dialog 3.
 */
package net.mivorio.dev445584.app453630;

final class Audio59285_StreamInfoFallback implements Runnable {
	final Audio59285 outer;
	final AudioItem item;
	
	Audio59285_StreamInfoFallback(final Audio59285 audio, final AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		// removeDialog also drops the Activity's saved state for dialog 3, so it is built anew if
		// shown again.
		outer.removeDialog(3);
		// Show only the item's own title and description.
		Audio59285.resetLookupState(outer);
		Audio59285.dismissTrackInfoDialog(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio59285.updateTrackInfoFields(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
