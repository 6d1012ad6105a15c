package net.mivorio.dev445584.app453630;

final class Audio59233_TrackInfoListener implements TrackInfoListener {
   final Audio59233 this$0;

   final AudioItem val$item;

   Audio59233_TrackInfoListener(Audio59233 audio59233, AudioItem val$item_param) {
      this.this$0 = audio59233; val$item = val$item_param;
   }

   /**
    * Dialog 3 is removed before dialog 2 is shown.
    */
   @Override
   public final void onTrackInfo(TrackInfo info) {
      this$0.removeDialog(3);
      Audio59233.resetLookupState(this$0);
      this$0.trackTitle = val$item.title;
      // With no info, artist, album and year are blanked so values from an earlier track are not
      // shown.
      if (info != null) {
         this$0.trackArtist = info.artist;
         this$0.trackAlbum = info.album;
         this$0.trackYear = info.year;
      } else {
         this$0.trackArtist = "";
         this$0.trackAlbum = "";
         this$0.trackYear = "";
      }
      // Always cleared here; only title and description come from the item.
      this$0.trackShoutcast = "";
      this$0.trackDescription = val$item.description;
      Audio59233.updateTrackInfoFields(this$0);
      this$0.showingTrackInfo = true;
      Audio59233.dismissTrackInfoDialog(this$0);
      this$0.showDialog(2);
   }
}
