package net.mivorio.dev445584.app453630;

final class Audio59168$18 implements Runnable {

    final AudioItem item;

	final Audio59168 audio;




	Audio59168$18(Audio59168 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}




	@Override
	public final void run() {
		// Shows only the item's title and description; the lookup fields are cleared.
		audio.removeDialog(3);
		audio.cancelTrackInfoTasks();
		audio.updateTrackInfoButtons();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoComment = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoText();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
