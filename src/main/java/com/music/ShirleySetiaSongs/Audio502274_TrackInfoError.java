package com.music.ShirleySetiaSongs;

import android.widget.Toast;

final class Audio502274_TrackInfoError implements Runnable {
   final Audio502274 activity;

   Audio502274_TrackInfoError(Audio502274 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // The 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
