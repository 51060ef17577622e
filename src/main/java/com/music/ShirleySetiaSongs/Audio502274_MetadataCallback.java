/*
 * Passes the result of one metadata fetch back to an Audio502274 screen. A successful fetch shows
 * the track info for the bound item, and a failed one may keep its message on the activity's
 * lastBadHtml field.
 */
package com.music.ShirleySetiaSongs;

/**
 * Callback for one metadata fetch, bound to the activity and the item it was started for.
 */
final class Audio502274_MetadataCallback implements MetadataFetcher.Callback {
   final Audio502274 activity;
   final AudioItem item;

   /**
    * The item is captured when the fetch starts, so the result is shown for the track it was
    * fetched for.
    */
   Audio502274_MetadataCallback(Audio502274 activity, AudioItem audioItem) {
      this.activity = activity;
      this.item = audioItem;
   }

   @Override
   public final void onMetadata(ShoutcastInfo info) {
      this.activity.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String message, int errorCode) {
      // Only error codes -3 and -1 record the message; every other code is ignored.
      switch(errorCode) {
      case -3:
      case -1:
         this.activity.lastBadHtml = message;
      default:
      }
   }
}
