/*
 * Fills outer's track info with only the item's title and description, blanking the other fields,
 * then refreshes the views and replaces dialog 3 with dialog 2.
 */
package net.mivorio.dev445584.app453630;

final class TrackInfoFallback implements Runnable {
	final Audio59306 outer;
	final AudioItem item;

	TrackInfoFallback(Audio59306 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.dismissTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
