/*
 * Runnable that shows dialog 2 for an AudioItem with only its title and description, after it
 * closes dialog 3 and resets Audio59057's lookup state.
 */
package net.mivorio.dev445584.app453630;

final class Audio59057_StreamInfoFallback implements Runnable {
    final Audio59057 audio;
    final AudioItem item;

    Audio59057_StreamInfoFallback(Audio59057 that, AudioItem item) {
        super();
        this.audio = that;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio59057.resetLookupState(audio);
        // Unlike the listener, this calls dismissTrackInfoDialog before the fields are filled.
        // Artist, album, year and shoutcast are all set to empty strings.
        Audio59057.dismissTrackInfoDialog(audio);
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio59057.updateTrackInfoFields(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
