/*
 * Runnable that closes dialog 3, resets Audio59111's lookup state and opens dialog 2 showing just
 * the item's title and description.
 */
package net.mivorio.dev445584.app453630;

final class Audio59111_StreamInfoFallback implements Runnable {
    final Audio59111 audio;
    final AudioItem item;

    Audio59111_StreamInfoFallback(Audio59111 that, AudioItem item) {
        super();
        this.audio = that;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio59111.resetLookupState(audio);
        // The dismiss step comes before the fields are set here, while the listener calls it after
        // them. The shoutcast field is cleared as well.
        Audio59111.dismissTrackInfoDialog(audio);
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio59111.updateTrackInfoFields(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
