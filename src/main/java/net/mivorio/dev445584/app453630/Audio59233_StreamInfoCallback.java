package net.mivorio.dev445584.app453630;

/**
 * Passes fetched metadata for val$audioItem back to this$0.
 */
final class Audio59233_StreamInfoCallback implements MetadataFetchTask.ResultCallback {
   final Audio59233 this$0;
   final AudioItem val$audioItem;

   Audio59233_StreamInfoCallback(Audio59233 audio59233, AudioItem val$audioItem) {
      this.this$0 = audio59233; this.val$audioItem = val$audioItem;
   }

   @Override
   public final void onError(String status, int code) {
      // Only codes -3 and -1 keep the status text. All other codes are ignored.
      switch (code) {
         case -3:
         case -1:
            this$0.lastHtml = status;
            break;

         default:
            break;
      }
   }

   @Override
   public final void onResult(ShoutcastInfo info) {
      Audio59233.showTrackInfo(this.this$0, this.val$audioItem, info);
   }
}
