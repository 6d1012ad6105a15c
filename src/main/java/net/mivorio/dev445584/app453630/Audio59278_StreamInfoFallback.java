package net.mivorio.dev445584.app453630;

/**
 * Same display as a lookup without a result: artist, album, year and Shoutcast are blank, while
 * title and description come from the item.
 */
final class Audio59278_StreamInfoFallback implements Runnable {
    final Audio59278 this$0;
    final AudioItem _item;

    @Override
    public void run()
    {
        this$0.removeDialog(3);
        Audio59278.resetLookupState(this$0);
        Audio59278.dismissTrackInfoDialog(this$0);
        this$0.trackInfoTitle = _item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = _item.description;
        Audio59278.updateTrackInfoFields(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio59278_StreamInfoFallback(Audio59278 this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        _item = audioitem;
    }
}
