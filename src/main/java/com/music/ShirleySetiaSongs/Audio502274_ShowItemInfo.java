/*
 * Shows the info dialog for an item without reading its tags. It closes dialog 3 and clears the
 * task, takes the title and description from the item, blanks artist, album, year and stream
 * fields, then opens dialog 2.
 */
package com.music.ShirleySetiaSongs;

final class Audio502274_ShowItemInfo implements Runnable {
   final Audio502274 activity;
   final AudioItem item;

   Audio502274_ShowItemInfo(Audio502274 activity, AudioItem audioItem) {
      this.activity = activity;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.clearTrackInfoTask();
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // The scroll offset is reset to 0 so the dialog text opens at its top.
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
