/*
 * Receives a TrackInfo for one AudioItem and puts it on screen. It closes dialog 3, resets the
 * lookup state, fills Audio59057's trackInfo fields from the item and the TrackInfo, and shows
 * dialog 2.
 */
package net.mivorio.dev445584.app453630;

final class Audio59057_TrackInfoListener implements TrackInfoListener {
    final Audio59057 audio;
    final AudioItem item;

    Audio59057_TrackInfoListener(Audio59057 activity, AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio59057.resetLookupState(audio);
        audio.trackInfoTitle =  this.item.title;
        // A null trackInfo leaves artist, album and year as empty strings, so dialog 2 still opens
        // with the item's title and description.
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
        // This runs only after every trackInfo field is assigned, so any field it reads already
        // holds the new value.
        Audio59057.updateTrackInfoFields(audio);
        audio.showingTrackInfo = true;
        Audio59057.dismissTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
