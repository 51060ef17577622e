/*
 * Receives the tags read for one item and shows them on the Audio502274 screen. Title and
 * description come from the item, and artist, album and year come from the result. The finished
 * task is cleared before dialog 2 opens at its top.
 */
package com.music.ShirleySetiaSongs;

final class Audio502274_TrackInfoListener implements TrackInfoListener {
   final Audio502274 activity;
   final AudioItem item;

   Audio502274_TrackInfoListener(Audio502274 activity, AudioItem audioItem) {
      this.activity = activity;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is dismissed before the info fields are filled and dialog 2 is shown.
      this.activity.removeDialog(3);
      this.activity.clearTrackInfoTask();
      // The title always comes from the playlist item, not from the file's tags.
      this.activity.trackInfoTitle = this.item.title;
      // A null result blanks artist, album and year, so values from an earlier item never show.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // Tags read from a track carry no stream text, so the shoutcast field is always blank on
      // this path.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // Offset 0 opens the dialog text at its top, not where a previous item's text was left.
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
