/*
 * Runnable that fills the owner's track-info fields from the AudioItem alone, blanking artist,
 * album, year and the Shoutcast field, then loads album art and shows dialog 2 after removing
 * dialog 3.
 */
package net.mivorio.dev445584.app453630;

final class EmptyTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audio59310 owner;

    EmptyTrackInfoTask(Audio59310 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.setCurrentAudio();
        owner.prepareDialog();
        owner.mTrackInfoTitle = item.title;
        owner.mTrackInfoArtist = "";
        owner.mTrackInfoAlbum = "";
        owner.mTrackInfoYear = "";
        owner.mTrackInfoShoutcast = "";
        owner.mTrackInfoDescription = item.description;
        owner.loadAlbumArt();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
