/*
 * Shows dialog 2 for one AudioItem with only its title and description, clearing artist, album,
 * year and shoutcast. Like the track info callback, it first closes dialog 3 and resets the
 * owner's lookup state.
 */
package net.mivorio.dev445584.app453630;

final class Audio59309_TrackInfoRunnable implements Runnable {
    final Audio59309 owner;
    final AudioItem item;

    Audio59309_TrackInfoRunnable(Audio59309 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Audio59309.resetLookupState(owner);

        // Unlike the track info callback, the earlier track info dialog is dismissed here before
        // the fields are filled.
        Audio59309.dismissTrackInfoDialog(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio59309.updateTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
