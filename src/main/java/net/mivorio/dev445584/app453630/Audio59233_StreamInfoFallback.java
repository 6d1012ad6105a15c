/*
 * Runnable that closes dialog 3, resets Audio59233's lookup state and opens dialog 2 showing only
 * the item's title and description.
 */
package net.mivorio.dev445584.app453630;

final class Audio59233_StreamInfoFallback implements Runnable {
   final Audio59233 activity;
   final AudioItem item;

   Audio59233_StreamInfoFallback(Audio59233 audio59233, AudioItem trackItem) {
      this.activity = audio59233; item = trackItem;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      Audio59233.resetLookupState(activity);
      // The dismiss step runs before the track fields are filled. Artist, album, year and
      // shoutcast are set to empty strings.
      Audio59233.dismissTrackInfoDialog(activity);
      activity.trackTitle = item.title;
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
      activity.trackShoutcast = "";
      activity.trackDescription = item.description;
      Audio59233.updateTrackInfoFields(activity);
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }
}
