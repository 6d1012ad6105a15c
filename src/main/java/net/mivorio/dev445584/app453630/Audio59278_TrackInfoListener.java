package net.mivorio.dev445584.app453630;

/**
 * Fills the track-info fields from a lookup result, closes dialog 3 and opens dialog 2.
 */
final class Audio59278_TrackInfoListener implements net.mivorio.dev445584.app453630.TrackInfoListener {
    final Audio59278 this$0;
    final AudioItem _item;

    @Override
    public void onTrackInfo(net.mivorio.dev445584.app453630.TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audio59278.resetLookupState(this$0);
        this$0.trackInfoTitle = _item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared; title and description come from the item, not the
        // lookup.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = _item.description;
        Audio59278.updateTrackInfoFields(this$0);
        this$0.showingTrackInfo = true;
        Audio59278.dismissTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }

    Audio59278_TrackInfoListener(Audio59278 this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        _item = audioitem;
    }
}
