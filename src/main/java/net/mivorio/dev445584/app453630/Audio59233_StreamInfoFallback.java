package net.mivorio.dev445584.app453630;

/**
 * Shows dialog 2 with only the item's title and description. The other track fields are blanked so
 * nothing from an earlier track remains.
 */
final class Audio59233_StreamInfoFallback implements Runnable {
   final Audio59233 this$0;
   final AudioItem val$item;

   Audio59233_StreamInfoFallback(Audio59233 audio59233, AudioItem val$item_param) {
      this.this$0 = audio59233; val$item = val$item_param;
   }

   @Override
   public final void run() {
      this$0.removeDialog(3);
      Audio59233.resetLookupState(this$0);
      Audio59233.dismissTrackInfoDialog(this$0);
      this$0.trackTitle = val$item.title;
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackYear = "";
      this$0.trackShoutcast = "";
      this$0.trackDescription = val$item.description;
      Audio59233.updateTrackInfoFields(this$0);
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
   }
}
