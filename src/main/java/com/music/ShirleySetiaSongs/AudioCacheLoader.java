/*
 * Loads one cache file per intent on the IntentService worker thread, so reading never blocks the
 * main thread. The result goes out only as a local broadcast within this process, carrying
 * FILENAME and MERGE_AND_DELETE.
 */
package com.music.ShirleySetiaSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the app file FILENAME and registers it with AudioCacheService under
 * that name, replacing any map registered there; then broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 * MERGE_AND_DELETE is echoed back for the service to act on.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.FILENAME");
        String action;
        try {
            // registerCacheMap runs only after read returns. A failed read therefore leaves any
            // map already registered under that name in place.
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename));
            action = "com.music.ShirleySetiaSongs.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.music.ShirleySetiaSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.music.ShirleySetiaSongs.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.music.ShirleySetiaSongs.extra.FILENAME", filename);
        // The flag defaults to false when the starting intent lacks it.
        result.putExtra("com.music.ShirleySetiaSongs.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.music.ShirleySetiaSongs.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
