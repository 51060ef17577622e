package com.music.ShirleySetiaSongs;

final class Audio502274$18 implements Runnable {
   final Audio502274 outer;
   final AudioItem item;

   Audio502274$18(Audio502274 activity, AudioItem audioItem) {
      this.outer = activity;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Audio502274.access$4900(this.outer);
      Audio502274.access$5200(this.outer);
      this.outer.infoTitle = this.item.title;
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
      this.outer.infoComment = "";
      this.outer.infoDescription = this.item.description;
      Audio502274.access$4700(this.outer);
      this.outer.showingInfo = true;
      this.outer.showDialog(2);
   }
}
