/*
 * Shows a TrackInfo for one AudioItem on Audio59233. It writes the track fields, whose names
 * differ from the trackInfo fields of the sibling classes, and then swaps dialog 3 for dialog 2.
 */
package net.mivorio.dev445584.app453630;

final class Audio59233_TrackInfoListener implements TrackInfoListener {
   final Audio59233 activity;

   final AudioItem item;

   Audio59233_TrackInfoListener(Audio59233 audio59233, AudioItem trackItem) {
      this.activity = audio59233; item = trackItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      activity.removeDialog(3);
      Audio59233.resetLookupState(activity);
      activity.trackTitle = item.title;
      // A null info gives empty artist, album and year. Title and description always come from the
      // item.
      if (info != null) {
         activity.trackArtist = info.artist;
         activity.trackAlbum = info.album;
         activity.trackYear = info.year;
      } else {
         activity.trackArtist = "";
         activity.trackAlbum = "";
         activity.trackYear = "";
      }
      activity.trackShoutcast = "";
      activity.trackDescription = item.description;
      // Every track field is assigned before this call, and showingTrackInfo is set after it.
      Audio59233.updateTrackInfoFields(activity);
      activity.showingTrackInfo = true;
      Audio59233.dismissTrackInfoDialog(activity);
      activity.showDialog(2);
   }
}
