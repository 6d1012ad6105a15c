/*
 * Shows a finished track lookup for one item. Dialog 3 is removed, the info fields are filled from
 * the item and the result, and dialog 2 is shown.
 */
package net.mivorio.dev445584.app453630;

final class Audio59311_TrackInfoListener implements TrackInfoListener {

    final Audio59311 audio;
    final AudioItem item;

    Audio59311_TrackInfoListener(Audio59311 audio59311, AudioItem audioitem) {
        audio = audio59311;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        // Resetting first means it cannot undo the values written below.
        audio.resetTrackInfo();
        audio.infoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (trackinfo != null) {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoYear = trackinfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.updateStillPlaying();
        audio.showingTrackInfo = true;
        audio.refreshOptionsMenu();
        audio.showDialog(2);
    }
}
