/*
 * Takes one request per start intent, whose extras give the track, its asset folder and the sound
 * type. Bundled asset tracks go straight to a SetSoundTask. Remote tracks first bind the audio
 * cache service to learn whether a downloaded copy exists, then start the task with that copy's
 * path or null. The task does the copy and the media store work off the main thread. Back on the
 * main thread, it broadcasts the result and calls stopSelf with the request's start id, so the
 * service ends once its last request is done.
 */
package com.music.ShirleySetiaSongs;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the device's ringtone, notification sound or alarm: copies it into the shared
 * folder for that kind of sound, adds it to the media store and makes it the default.
 *
 * Broadcasts RINGTONE_SET or ERROR via a local broadcast manager.
 */
public class SetRingtoneService extends Service {

    /**
     * Copies the track, registers it and sets it as the default in the background, then
     * broadcasts the outcome and stops the request. The result is null on success, else the
     * error message.
     */
    private class SetSoundTask extends AsyncTask<Void, Void, String> {
        /**
         * Kept so that finishing this request stops the service only when no later start has
         * arrived in the meantime.
         */
        private final int startId;
        private final AudioItem item;
        private final String folder;
        private final int type;
        private final String cachedPath;

        SetSoundTask(int startId, AudioItem item, String folder, int type, String cachedPath) {
            this.startId = startId;
            this.item = item;
            this.folder = folder;
            this.type = type;
            this.cachedPath = cachedPath;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                String source = item.url;
                // Asset urls are taken relative to the asset folder when one is given: folder
                // "songs" and url "a.mp3" give "songs/a.mp3". Remote urls are used as they are.
                if (item.isAsset() && folder != null && !"".equals(folder)) {
                    source = folder + "/" + item.url;
                }
                // The copy keeps the source's last path segment as its name, so "songs/a.mp3" is
                // written as a.mp3, and setting the same track again overwrites that file.
                String name = Uri.parse(source).getLastPathSegment();
                File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
                // The result is ignored: if the folder still cannot be made, opening the output
                // file throws, and that error is reported.
                dir.mkdirs();
                File file = new File(dir, name);

                HttpURLConnection connection = null;
                InputStream in;
                // Sources are tried in this order: the bundled asset, then the cached download,
                // then the url itself over HTTP. The connection is kept only in the HTTP case, so
                // that it can be disconnected.
                if (item.isAsset()) {
                    in = getAssets().open(source);
                } else if (cachedPath != null) {
                    in = new FileInputStream(cachedPath);
                } else {
                    connection = (HttpURLConnection) new URL(source).openConnection();
                    in = connection.getInputStream();
                }
                // Both streams are closed before the finally block runs, so the connection is
                // dropped only after the copy and the closes are done.
                try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                String path = file.getAbsolutePath();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, path);
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                // The text after the last dot picks the type, so a.mp3 gives mp3. A name with no
                // dot is looked up whole, because lastIndexOf gives -1 and the substring then
                // starts at 0.
                values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
                // Exactly one of the ringtone, notification or alarm flags is set, matching the
                // folder chosen above; IS_MUSIC false marks the copy as not music.
                values.put(flagFor(type), true);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                // The content uri follows the path's storage volume, so the delete and the insert
                // both act on the table the file belongs to.
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
                ContentResolver resolver = getContentResolver();
                // A file set before is registered again, so its old entry goes first.
                resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                Uri uri = resolver.insert(contentUri, values);
                if (uri == null) {
                    return "Could not add " + path + " to the media store";
                }
                // Making the entry the default needs its uri, which is why a failed insert ends
                // the task early.
                RingtoneManager.setActualDefaultRingtoneUri(SetRingtoneService.this, type, uri);
                return null;
            } catch (Exception e) {
                // Any failure, from opening the source to the media store calls, ends here; its
                // toString, the exception's class name and message, becomes the broadcast error
                // text.
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String error) {
            // Runs on the main thread once doInBackground returns, with null or the error text.
            Intent intent = new Intent();
            // A filter matches only if it lists every category the intent carries, so receivers
            // must include CATEGORY_DEFAULT.
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (error == null) {
                intent.setAction("com.music.ShirleySetiaSongs.SetRingtoneService.RINGTONE_SET");
            } else {
                intent.setAction("com.music.ShirleySetiaSongs.SetRingtoneService.ERROR");
                intent.putExtra("com.music.ShirleySetiaSongs.extra.ERROR_MESSAGE", error);
            }
            LocalBroadcastManager.getInstance(SetRingtoneService.this).sendBroadcast(intent);
            // This stops the service only if startId is the latest start, so overlapping requests
            // keep the service running until the last one finishes.
            stopSelf(startId);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final AudioItem item = intent.getParcelableExtra("com.music.ShirleySetiaSongs.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.music.ShirleySetiaSongs.SetRingtoneService.AUDIO_FOLDER");
        // A missing type reads as 0, which directoryFor and flagFor both send to their alarm case.
        final int type = intent.getIntExtra("com.music.ShirleySetiaSongs.SetRingtoneService.RINGTONE_TYPE", 0);
        if (item.isAsset()) {
            new SetSoundTask(startId, item, folder, type, null).execute();
        } else {
            // A remote track already downloaded is copied from the cache, so the cache service is
            // asked first; its answer arrives on the main thread.
            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // The cache service's binder is a ServiceBinder, and its weak reference yields
                    // the running cache service.
                    AudioCacheApi cache = (AudioCacheApi) ((ServiceBinder<?>) service).serviceRef.get();
                    String cachedPath = cache.isCached(item.url) ?
                            cache.getFilePath(item.url) : null;
                    // Unbound at once, because only the cached path was needed; the task reads the
                    // file directly, not through the service.
                    unbindService(this);
                    new SetSoundTask(startId, item, folder, type, cachedPath).execute();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            Intent cacheIntent = new Intent("com.music.ShirleySetiaSongs.AudioCache.action.START",
                    null, this, AudioCacheService.class);
            // When the cache service cannot be bound, the track is fetched from its url instead.
            if (!bindService(cacheIntent, connection, BIND_AUTO_CREATE)) {
                new SetSoundTask(startId, item, folder, type, null).execute();
            }
        }
        // If the system kills the service, it is not restarted and no pending request is delivered
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only, so binding returns no interface.
        return null;
    }

    /**
     * The shared storage folder for the ringtone, notification or alarm type.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return Environment.DIRECTORY_RINGTONES;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return Environment.DIRECTORY_NOTIFICATIONS;
            }
            // Any other type, including 0, falls to the alarms folder.
            default: {
                return Environment.DIRECTORY_ALARMS;
            }
        }
    }

    /**
     * The media store column that marks a file as a ringtone, notification or alarm sound.
     */
    private static String flagFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return MediaStore.Audio.AudioColumns.IS_RINGTONE;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            }
            // Uses the same cases as directoryFor, so the flag always matches the folder the file
            // was copied into.
            default: {
                return MediaStore.Audio.AudioColumns.IS_ALARM;
            }
        }
    }
}
