/*
 * Turns a finished lookup into dialog 2 on Audio59278. It closes dialog 3, resets the lookup
 * state, fills the trackInfo fields from the AudioItem and the TrackInfo, sets showingTrackInfo
 * and opens dialog 2.
 */
package net.mivorio.dev445584.app453630;

final class Audio59278_TrackInfoListener implements net.mivorio.dev445584.app453630.TrackInfoListener {
    final Audio59278 activity;
    final AudioItem item;

    @Override
    public void onTrackInfo(net.mivorio.dev445584.app453630.TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio59278.resetLookupState(activity);
        activity.trackInfoTitle = item.title;
        // With a null trackInfo, artist, album and year are set to empty strings, so no values
        // from an earlier lookup are carried over.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Runs after all six trackInfo fields are assigned, so any field it reads already holds
        // the new value.
        Audio59278.updateTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        Audio59278.dismissTrackInfoDialog(activity);
        activity.showDialog(2);
    }

    Audio59278_TrackInfoListener(Audio59278 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }
}
