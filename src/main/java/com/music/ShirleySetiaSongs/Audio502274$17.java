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
      Audio502274.access$4900(this.outer);
      this.outer.infoTitle = this.item.title;
      // A null result blanks artist, album and year, so values from an earlier item never show.
      if(info != null) {
         this.outer.infoArtist = info.artist;
         this.outer.infoAlbum = info.album;
         this.outer.infoYear = info.year;
      } else {
         this.outer.infoArtist = "";
         this.outer.infoAlbum = "";
         this.outer.infoYear = "";
      }

      this.outer.infoComment = "";
      this.outer.infoDescription = this.item.description;
      Audio502274.access$4700(this.outer);
      this.outer.showingInfo = true;
      Audio502274.access$5200(this.outer);
      this.outer.showDialog(2);
   }
}
