/*
 * Runnable that closes dialog 3 on Audio59278, resets the lookup state and opens dialog 2 showing
 * only the item's title and description.
 */
package net.mivorio.dev445584.app453630;

final class Audio59278_StreamInfoFallback implements Runnable {
    final Audio59278 activity;
    final AudioItem item;

    @Override
    public void run()
    {
        activity.removeDialog(3);
        Audio59278.resetLookupState(activity);
        // Unlike Audio59278_TrackInfoListener, this calls dismissTrackInfoDialog before the fields
        // are filled. Artist, album, year and shoutcast are left empty.
        Audio59278.dismissTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio59278.updateTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio59278_StreamInfoFallback(Audio59278 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }
}
