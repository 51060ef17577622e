package com.music.ShirleySetiaSongs;

import android.widget.Toast;

final class Audio502274$19 implements Runnable {
   final Audio502274 outer;

   Audio502274$19(Audio502274 activity) {
      this.outer = activity;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // The 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }
}
