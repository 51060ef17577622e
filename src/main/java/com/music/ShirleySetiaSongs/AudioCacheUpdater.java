/*
 * Handles one intent at a time on the IntentService worker and enters the foreground first. For
 * SET_DOWNLOADED it finds or builds the map and records the path, merge flag and DOWNLOADED state
 * for KEY. It then writes the file and broadcasts the outcome. Any other action only enters and
 * leaves the foreground.
 */
package com.music.ShirleySetiaSongs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one AudioCacheService has open:
 * SET_DOWNLOADED marks KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered
 * one, else the one in the file, else a new one) and saves that file. Then broadcasts SAVED, with
 * the autoplay extras passed back, or ERROR. Started as a foreground service, like the saver.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 20002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
        if ("com.music.ShirleySetiaSongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.KEY");
            String path = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.PATH");
            // The action is set later: SAVED once the write succeeds, ERROR if any step throws
            // IOException.
            Intent result = new Intent();
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // KEY is attached before the try, so both SAVED and ERROR carry it.
            result.putExtra("com.music.ShirleySetiaSongs.extra.KEY", key);
            try {
                // A registered map is changed in place, so whoever holds it sees the new entry
                // without reloading the file.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // A missing file starts an empty map, so the first download recorded for a
                        // file still creates it. Other read errors go to ERROR.
                        map = new AudioCacheMap(null);
                    }
                }
                // Path and merge flag are set before the state, so a status listener on a
                // registered map finds the file already recorded when it hears of DOWNLOADED.
                map.setPath(key, path);
                map.setMerged(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                map.write(this, filename);
                // The autoplay extras are passed back unchanged for the receiver; AUTOPLAY
                // defaults to false.
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.ShirleySetiaSongs.extra.AUTOPLAY_INTENT");
                result.setAction("com.music.ShirleySetiaSongs.AudioCacheUpdater.broadcast.SAVED");
                result.putExtra("com.music.ShirleySetiaSongs.extra.PATH", path);
                result.putExtra("com.music.ShirleySetiaSongs.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.music.ShirleySetiaSongs.extra.AUTOPLAY", false));
                result.putExtra("com.music.ShirleySetiaSongs.extra.AUTOPLAY_INTENT", autoplayIntent);
            } catch (IOException e) {
                e.printStackTrace();
                result.setAction("com.music.ShirleySetiaSongs.AudioCacheUpdater.broadcast.ERROR");
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
        // This is reached for every action, so the foreground notification is always removed.
        stopForeground(true);
    }
}
