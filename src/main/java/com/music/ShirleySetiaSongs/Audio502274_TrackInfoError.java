/*
 * Reports a failed track info lookup: it closes dialog 3 on the activity and shows a long toast
 * saying the track info could not be read.
 */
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
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
