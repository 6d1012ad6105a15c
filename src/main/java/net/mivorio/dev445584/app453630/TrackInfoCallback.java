package net.mivorio.dev445584.app453630;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio59310 owner;
    final AudioItem item;

    TrackInfoCallback(Audio59310 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. Missing lookup fields become empty strings
        // rather than null.
        owner.removeDialog(3);
        owner.setCurrentAudio();
        owner.mTrackInfoTitle = item.title;
        if (trackInfo != null) {
            // fill the track info dialog from the lookup result
            owner.mTrackInfoArtist = trackInfo.artist;
            owner.mTrackInfoAlbum = trackInfo.album;
            owner.mTrackInfoYear = trackInfo.year;
        }
        else {
            // no result: give the track info dialog empty data
            owner.mTrackInfoArtist = "";
            owner.mTrackInfoAlbum = "";
            owner.mTrackInfoYear = "";
        }
        // The Shoutcast field is always cleared, whether or not the lookup returned anything.
        owner.mTrackInfoShoutcast = "";
        owner.mTrackInfoDescription = item.description;
        owner.loadAlbumArt();
        owner.showingTrackInfo = true;
        // Called after all fields are set, so the dialog is built from the new values.
        owner.prepareDialog();
        // show track info dialog
        owner.showDialog(2);
    }
}
