/*
 * Saves the registered cache map on the IntentService worker thread and reports how it went. Each
 * intent enters the foreground with the shared notification and looks up the map by FILENAME. It
 * then writes the map and broadcasts the result before leaving the foreground. createNotification
 * is also used by AudioCacheUpdater.
 */
package com.music.ShirleySetiaSongs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered with AudioCacheService under FILENAME to that app file, then
 * broadcasts SAVED or ERROR. Started as a foreground service, it shows a notification while it
 * works.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * AudioCacheUpdater uses 20002, so the two writers post separate notifications.
     */
    private static final int NOTIFICATION_ID = 20001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The small notification a cache file writer shows while in the foreground, on the channel
     * AudioCacheService creates.
     */
    static Notification createNotification(Context context) {
        // The channel id must match the one the cache service registers, because from Android 8 on
        // a notification on an unregistered channel is not shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A service started as a foreground service has to call startForeground soon after it
        // starts, so this comes before any file work.
        startForeground(NOTIFICATION_ID, createNotification(this));
        String filename = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, so both a missing registered map and a failed write report ERROR.
        String action = "com.music.ShirleySetiaSongs.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.write(this, filename);
                action = "com.music.ShirleySetiaSongs.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.music.ShirleySetiaSongs.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        // Passing true also removes the notification once the result is broadcast.
        stopForeground(true);
    }
}
