/*
 * Handles track info for one AudioItem by closing dialog 3, resetting the owner's lookup state,
 * filling the owner's track info fields, dismissing the track info dialog and then showing dialog
 * 2.
 */
package net.mivorio.dev445584.app453630;

final class Audio59309_TrackInfoCallback implements TrackInfoListener {
    final Audio59309 owner;
    final AudioItem item;

    Audio59309_TrackInfoCallback(Audio59309 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        owner.removeDialog(3);

        Audio59309.resetLookupState(owner);

        owner.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year left empty beside
        // the item's own title and description.
        if (ti != null) {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio59309.updateTrackInfoFields(owner);
        owner.showingTrackInfo = true;

        Audio59309.dismissTrackInfoDialog(owner);

        owner.showDialog(2);
    }
}
