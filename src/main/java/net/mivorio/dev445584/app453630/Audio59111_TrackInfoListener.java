/*
 * Puts a lookup's TrackInfo for one AudioItem into Audio59111's trackInfo fields. It then marks
 * the info as showing and swaps dialog 3 for dialog 2.
 */
package net.mivorio.dev445584.app453630;

final class Audio59111_TrackInfoListener implements TrackInfoListener {
    final Audio59111 audio;
    final AudioItem item;

    Audio59111_TrackInfoListener(Audio59111 activity, AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio59111.resetLookupState(audio);
        audio.trackInfoTitle =  this.item.title;
        // With a null trackInfo, artist, album and year become empty strings rather than keeping
        // values from an earlier lookup.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        // Every field, including the cleared shoutcast and the item's description, is set before
        // this call.
        Audio59111.updateTrackInfoFields(audio);
        audio.showingTrackInfo = true;
        Audio59111.dismissTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
