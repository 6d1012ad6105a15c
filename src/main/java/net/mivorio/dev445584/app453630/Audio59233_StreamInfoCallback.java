/*
 * Receives a MetadataFetchTask outcome for one AudioItem. A result goes to
 * Audio59233.showTrackInfo, and an error message may be kept.
 */
package net.mivorio.dev445584.app453630;

/**
 * Passes fetched metadata for item back to activity.
 */
final class Audio59233_StreamInfoCallback implements MetadataFetchTask.ResultCallback {
   final Audio59233 activity;
   final AudioItem item;

   Audio59233_StreamInfoCallback(Audio59233 audio59233, AudioItem item) {
      this.activity = audio59233; this.item = item;
   }

   @Override
   public final void onError(String status, int code) {
      // The no-stream-info and connection codes store the string in lastHtml, not lastBadHtml as
      // in the sibling classes. Other codes leave it unchanged.
      switch (code) {
         case MetadataFetchTask.ERROR_NO_STREAM_INFO:
         case MetadataFetchTask.ERROR_CONNECTION:
            activity.lastHtml = status;
            break;

         default:
            break;
      }
   }

   @Override
   public final void onResult(ShoutcastInfo info) {
      Audio59233.showTrackInfo(this.activity, this.item, info);
   }
}
