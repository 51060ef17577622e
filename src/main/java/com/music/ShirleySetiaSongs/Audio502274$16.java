package com.music.ShirleySetiaSongs;

/**
 * Callback for one metadata fetch, bound to the activity and the item it was started for.
 */
final class Audio502274$16 implements MetadataFetcher.Callback {
   final Audio502274 outer;
   final AudioItem item;

   Audio502274$16(Audio502274 activity, AudioItem audioItem) {
      this.outer = activity;
      this.item = audioItem;
   }

   @Override
   public final void onMetadata(ShoutcastInfo info) {
      this.outer.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String message, int errorCode) {
      // Only error codes -3 and -1 record the message; every other code is ignored.
      switch(errorCode) {
      case -3:
      case -1:
         this.outer.lastBadHtml = message;
      default:
      }
   }
}
