/*
 * Runnable that swaps dialog 3 for dialog 2 with track info built from the item alone. Title and
 * description are kept, while artist, album, year and Shoutcast text are blanked.
 */
package net.mivorio.dev445584.app453630;

final class Audio59311_StreamInfoFallback implements Runnable {
    final Audio59311 audio;
    final AudioItem item;
    Audio59311_StreamInfoFallback(Audio59311 audio59311, AudioItem audioitem) {
        audio = audio59311;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // resetTrackInfo runs before the new values are written, so it cannot overwrite them.
        audio.resetTrackInfo();
        audio.refreshOptionsMenu();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.updateStillPlaying();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
