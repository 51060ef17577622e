package com.music.ShirleySetiaSongs;

final class Audio502274$17 implements TrackInfoListener {
   final Audio502274 outer;
   final AudioItem item;

   Audio502274$17(Audio502274 activity, AudioItem audioItem) {
      this.outer = activity;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is dismissed before the info fields are filled and dialog 2 is shown.
      this.outer.removeDialog(3);
      this.outer.audioServiceTrackInfoReset();
      this.outer.trackInfoTitle = this.item.title;
      // A null result blanks artist, album and year, so values from an earlier item never show.
      if(info != null) {
         this.outer.trackInfoArtist = info.artist;
         this.outer.trackInfoAlbum = info.album;
         this.outer.trackInfoYear = info.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
