/*
 * Runs a background Android service that holds the in-memory audio cache map for one current cache
 * file and drives helper services that download audio and that load, save and update cache files.
 * Requests come in through onStartCommand actions or the AudioCacheApi methods. startDownload
 * raises a foreground notification, marks the item queued and hands it to FileDownloader, whose
 * local broadcasts FileDownloaderReceiver turns into state changes and into the service's own
 * AudioCache broadcasts. All four receivers share an active-download counter and a set of pending
 * titles, and when the counter falls to zero the map is saved if it changed since the last save
 * and the notification is dropped. Loads and saves are tracked by mLoadingFilename and
 * mSavingFilename, and a static registry, reached through getCacheMap and registerCacheMap, maps
 * cache filenames to maps.
 */
package com.music.ShirleySetiaSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  Downloads audio files in the background and keeps track of their cache state in an
 *  AudioCacheMap.
 *
 *  Broadcasts status information via a local broadcast manager.
 */

public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Handles the FileDownloader's DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR
     * broadcasts. Each branch needs a non-empty FROM_URI, and it acts on the current map only when
     * the broadcast names the current cache file or the current map reports the item as ready. The
     * branches are separate if statements rather than an else-if chain, but each compares against
     * a different action, so at most one of them runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.AUDIO_CACHE_FILENAME");
            // isCurrent is false whenever the broadcast carries no cache filename, because the
            // null check comes first. The same value decides whether a later end event counts as
            // active.
            boolean isCurrent = (filename != null && filename.equals(mCurrentFilename));

            // A started download is marked DOWNLOADING and added to the pending set, so the end
            // events below treat it as active and lower the counter for it. It is then
            // re-broadcast under the service's own action with the same source and target extras.
            if ("com.music.ShirleySetiaSongs.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromPath = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.FROM_URI");
                String toPath = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.TO_PATH");
                if (fromPath != null && fromPath.length() > 0)
                {
                    if (isCurrent || mCacheMap.isReady(fromPath))
                    {
                        mCacheMap.setState(fromPath, CacheItem.CacheState.DOWNLOADING);
                        // Pending titles are kept in a set, so a title already added by
                        // startDownload stays a single entry and is still removed only once.
                        addPending(fromPath);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.music.ShirleySetiaSongs.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.music.ShirleySetiaSongs.extra.FROM_URI", fromPath);
                        downloadingIntent.putExtra("com.music.ShirleySetiaSongs.extra.TO_PATH", toPath);
                        broadcaster.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.music.ShirleySetiaSongs.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromPath = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0)
                {
                    if (isCurrent || mCacheMap.isReady(fromPath))
                    {
                        String toPath = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.TO_PATH");
                        // The merged flag is set before the state change.
                        mCacheMap.setMerged(fromPath, true);
                        mCacheMap.setState(fromPath, CacheItem.CacheState.DOWNLOADED);

                        // When autoplay was requested, the PendingIntent that startDownload passed
                        // through to the downloader is fired here. A PendingIntent that has been
                        // cancelled is ignored and the rest of the handling goes on.
                        if (intent.getBooleanExtra("com.music.ShirleySetiaSongs.extra.AUTOPLAY", false))
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.music.ShirleySetiaSongs.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                            {
                                try { pendingIntent.send(); }
                                catch (PendingIntent.CanceledException ignored) { }
                            }
                        }

                        // isActive has to be read before the title leaves the pending set, because
                        // after the removal isPending would return false and the counter would
                        // never be lowered for this download.
                        boolean isActive = isCurrent || isPending(fromPath);
                        if (mPendingDownloads != null)
                        {
                            // The set is set back to null once it is empty, which is why
                            // addPending creates it lazily and isPending checks for null.
                            mPendingDownloads.remove(fromPath);
                            if (mPendingDownloads.isEmpty())
                                mPendingDownloads = null;
                        }
                        broadcastDownloaded(fromPath, toPath);

                        // Example: with two downloads active the counter is 2. The first
                        // DOWNLOADED brings it to 1 and nothing else happens. The second brings it
                        // to 0, so the map is saved if it changed and stopForeground(true) removes
                        // the notification. The reset to 0 keeps an extra end event from pushing
                        // the counter below zero.
                        if (isActive)
                        {
                            mActiveDownloads--;
                            if (mActiveDownloads <= 0)
                            {
                                mActiveDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                                // The notification should disappear now.
                            }
                        }
                    }

                    // This branch sits outside the ready check, so it runs for any download tagged
                    // with a different cache file. It needs the filename, source and target to be
                    // non-empty. All extras of the original broadcast are copied, then the
                    // filename, KEY and PATH extras are set explicitly, and AudioCacheUpdater is
                    // started as a foreground service.
                    if (!isCurrent)
                    {
                        // Not the current cache file: let AudioCacheUpdater record the download.
                        String toPath = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()
                                && fromPath != null && !fromPath.isEmpty()
                                && toPath != null && !toPath.isEmpty())
                        {
                            Intent updaterIntent = new Intent("com.music.ShirleySetiaSongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) { updaterIntent.putExtras(intent.getExtras()); }
                            updaterIntent.putExtra("com.music.ShirleySetiaSongs.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.music.ShirleySetiaSongs.extra.KEY", fromPath);
                            updaterIntent.putExtra("com.music.ShirleySetiaSongs.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Progress updates the shared notification builder with the file's name and the byte
            // counts. The same builder is reused by startDownload, so each build shows the latest
            // text and progress.
            if ("com.music.ShirleySetiaSongs.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromPath = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0)
                {
                    if (isCurrent || mCacheMap.isReady(fromPath))
                    {
                        long progress = intent.getLongExtra("com.music.ShirleySetiaSongs.extra.PROGRESS_BYTES", 0);
                        long size = intent.getLongExtra("com.music.ShirleySetiaSongs.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.TO_PATH");
                        String text = "";
                        if (path != null)
                        {
                            // remove path and keep file name
                            int at = path.lastIndexOf('/');
                            // Only when no forward slash is present is a backslash tried. Example:
                            // "/x/y/song.mp3" gives the index of the last slash and the text
                            // "song.mp3", while a path with neither separator is shown whole.
                            if (at < 0) at = path.lastIndexOf('\\');
                            if (at >= 0) text = path.substring(at + 1);
                            else text = path;
                        }

                        NotificationCompat.Builder builder = getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int) size, (int) progress, false);
                        Notification notification = builder.build();
                        // The notification id is the one passed to startForeground, so this
                        // replaces the foreground notification instead of adding a second one.
                        mNotificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // A cancel only sets the state and does the counter bookkeeping, and it sends no
            // AudioCache broadcast of its own. As in DOWNLOADED, a cancel that is not active
            // leaves the pending set and the counter unchanged.
            if ("com.music.ShirleySetiaSongs.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromPath = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0)
                {
                    if (isCurrent || mCacheMap.isReady(fromPath))
                    {
                        mCacheMap.setState(fromPath, CacheItem.CacheState.CANCELLED);
                        boolean isActive = isCurrent || isPending(fromPath);
                        if (isActive)
                        {
                            if (mPendingDownloads != null)
                            {
                                mPendingDownloads.remove(fromPath);
                                if (mPendingDownloads.isEmpty())
                                    mPendingDownloads = null;
                            }
                            mActiveDownloads--;
                            if (mActiveDownloads <= 0)
                            {
                                mActiveDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                                // The notification should disappear now.
                            }
                        }
                    }
                }
            }

            // On an error the state becomes ERROR. A non-empty downloader message travels in the
            // FILE extra of the AudioCache error broadcast, with no ERROR_MESSAGE extra. Without a
            // message, broadcastError sends an empty FILE.
            if ("com.music.ShirleySetiaSongs.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromPath = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0)
                {
                    if (isCurrent || mCacheMap.isReady(fromPath))
                    {
                        mCacheMap.setState(fromPath, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.music.ShirleySetiaSongs.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.music.ShirleySetiaSongs.extra.FILE", errorMessage);
                            broadcaster.sendBroadcast(errorIntent);
                        }
                        else
                            broadcastError();
                        boolean isActive = isCurrent || isPending(fromPath);
                        if (isActive)
                        {
                            if (mPendingDownloads != null)
                            {
                                mPendingDownloads.remove(fromPath);
                                if (mPendingDownloads.isEmpty())
                                    mPendingDownloads = null;
                            }
                            mActiveDownloads--;
                            if (mActiveDownloads <= 0)
                            {
                                mActiveDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                                // The notification should disappear now.
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of the AudioCacheUpdater service, which records downloads for cache files
     * other than the current one. The title comes from the KEY extra, and unlike the downloader
     * receiver there is no ready check against the current map. Only titles in the pending set
     * affect the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A saved update fires the autoplay PendingIntent if asked for, then always broadcasts
            // DOWNLOADED with the new path. Only a pending title also leaves the set and lowers
            // the counter.
            if ("com.music.ShirleySetiaSongs.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String title = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.KEY");
                if (title != null && title.length() > 0)
                {
                    String newPath = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.PATH");

                    if (intent.getBooleanExtra("com.music.ShirleySetiaSongs.extra.AUTOPLAY", false))
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.music.ShirleySetiaSongs.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try { pendingIntent.send(); }
                            catch (PendingIntent.CanceledException ignored) { }
                        }
                    }

                    // Because the title leaves the pending set here, a repeated SAVED for the same
                    // title takes the else branch and only broadcasts again, so the counter drops
                    // once per pending title.
                    if (isPending(title))
                    {
                        if (mPendingDownloads != null)
                        {
                            mPendingDownloads.remove(title);
                            if (mPendingDownloads.isEmpty())
                                mPendingDownloads = null;
                        }
                        broadcastDownloaded(title, newPath);
                        mActiveDownloads--;
                        if (mActiveDownloads <= 0)
                        {
                            mActiveDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                            // The notification should disappear now.
                        }
                    }
                    else
                    {
                        broadcastDownloaded(title, newPath);
                    }
                }
            }
            else if ("com.music.ShirleySetiaSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // Cancelled and failed updates send no broadcast. They only release a pending
                // title and lower the counter, with the same save-and-stop step when it reaches
                // zero.
                String title = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.KEY");
                if (title != null && title.length() > 0 && isPending(title))
                {
                    if (mPendingDownloads != null)
                    {
                        mPendingDownloads.remove(title);
                        if (mPendingDownloads.isEmpty())
                            mPendingDownloads = null;
                    }
                    mActiveDownloads--;
                    if (mActiveDownloads <= 0)
                    {
                        mActiveDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                        // The notification should disappear now.
                    }
                }
            }
            else if ("com.music.ShirleySetiaSongs.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String title = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.KEY");
                if (title != null && title.length() > 0 && isPending(title))
                {
                    if (mPendingDownloads != null)
                    {
                        mPendingDownloads.remove(title);
                        if (mPendingDownloads.isEmpty())
                            mPendingDownloads = null;
                    }
                    mActiveDownloads--;
                    if (mActiveDownloads <= 0)
                    {
                        mActiveDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                        // The notification should disappear now.
                    }
                }
            }
        }
    }

    /**
     * Reacts only to saver events for mSavingFilename, the file whose save this service started.
     * Events for any other file are ignored. Each handled event clears mSavingFilename, so
     * startSaver will accept that file again, and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.music.ShirleySetiaSongs.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.FILENAME");
                if (filename != null && filename.equals(mSavingFilename))
                {
                    // Only a successful save moves mLastSaveTime. After a cancelled or failed save
                    // hasUnsavedChanges stays true, so the next saveIfChanged starts the save
                    // again.
                    mLastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.music.ShirleySetiaSongs.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.music.ShirleySetiaSongs.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(savedIntent);
                    mSavingFilename = "";
                    // A queued load waits until the running save has ended, and the queue is
                    // emptied once it starts.
                    if (mQueuedFilename != null && mQueuedFilename.length() > 0)
                    {
                        startLoader(mQueuedFilename);
                        mQueuedFilename = "";
                    }
                }
            }
            else if ("com.music.ShirleySetiaSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.FILENAME");
                if (filename != null && filename.equals(mSavingFilename))
                {
                    broadcastCancelled(filename);
                    mSavingFilename = "";
                    if (mQueuedFilename != null && mQueuedFilename.length() > 0)
                    {
                        startLoader(mQueuedFilename);
                        mQueuedFilename = "";
                    }
                }
            }
            else if ("com.music.ShirleySetiaSongs.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.FILENAME");
                if (filename != null && filename.equals(mSavingFilename))
                {
                    broadcastError();
                    mSavingFilename = "";
                    if (mQueuedFilename != null && mQueuedFilename.length() > 0)
                    {
                        startLoader(mQueuedFilename);
                        mQueuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load result. A merge-only load, flagged MERGE_AND_DELETE, folds another
     * file's map into the current one and removes that file. A normal load installs the current
     * file's map. Cancel and error events count only for the file in mLoadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.music.ShirleySetiaSongs.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    boolean isMergeOnly = intent.getBooleanExtra("com.music.ShirleySetiaSongs.extra.MERGE_AND_DELETE", false);
                    if (isMergeOnly)
                    {
                        boolean merged = false;
                        // Example: the current file is "a" and the merge-only load was for "b". If
                        // the registry holds a map for "b", that map is given this service's
                        // callbacks and receives the current map's entries. It then becomes
                        // mCacheMap, is registered under "a", and the file "b" is deleted and
                        // marked not found. A merge-only load naming the current file is skipped.
                        if (filename != null && filename.length() > 0 && !filename.equals(mCurrentFilename))
                        {
                            AudioCacheMap loaded = getCacheMap(filename);
                            if (loaded != null)
                            {
                                // Make sure the cache map knows the service's listener and callback
                                loaded.deleteListener = deleteListener;
                                loaded.statusCallback = statusCallback;

                                // The loaded map is the one that receives entries here. How
                                // duplicate keys are resolved is decided inside mergeFrom.
                                if (loaded != mCacheMap && mCacheMap != null)
                                    loaded.mergeFrom(mCacheMap);

                                // Now switch to the merged one before deleting it
                                mCacheMap = loaded;
                                // Registering under the current filename makes
                                // getCacheMap(mCurrentFilename) return the merged map, which is
                                // then the map that later saves write.
                                registerCacheMap(mCurrentFilename, mCacheMap);

                                // Now delete the file
                                File mergedFile = getFileStreamPath(filename);
                                String path = mergedFile.getAbsolutePath();
                                if (mergedFile.exists())
                                {
                                    // The delete runs asynchronously and its outcome is ignored.
                                    // The not-found mark and the registry removal below happen
                                    // whether or not the delete succeeds.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public void onDeleted(boolean succeeded)
                                        {
                                            // ignore
                                        }
                                    }).execute(path);
                                }

                                // Mark the merged file as not found
                                markNotFound(AudioCacheService.this, filename);

                                // With the preference flag set just before, isNotFound answers
                                // true for the merged file's name, and getCacheMap returns null
                                // for it.
                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);

                                merged = true;
                            }
                        }
                        if (merged)
                        {
                            // Advancing the change time makes hasUnsavedChanges true, so the
                            // merged map is written by the next saveIfChanged.
                            mLastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(mCurrentFilename))
                    {
                        // With delayedLoad true, if the registry now holds a different map for
                        // this name, the entries of the map used while loading are merged into it
                        // and it becomes current, so changes made during the load are kept. If the
                        // registry holds nothing for the name, setCurrentFile makes a fresh map
                        // and starts another load.
                        setCurrentFile(filename, true);
                        if (filename.equals(mQueuedFilename))
                            mQueuedFilename = "";
                        mLastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        mLoadingFilename = "";
                    }
                    // Another file's map is registered by the loader; its load has ended.
                    else if (filename.equals(mLoadingFilename))
                        mLoadingFilename = "";
                }
            }
            else if ("com.music.ShirleySetiaSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.FILENAME");
                // A cancelled load is reported only for the file still being loaded. Clearing
                // mLoadingFilename lets startLoader start that file again.
                if (filename != null && filename.equals(mLoadingFilename))
                {
                    broadcastCancelled(filename);
                    mLoadingFilename = "";
                }
            }
            else if ("com.music.ShirleySetiaSongs.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.FILENAME");
                // Errors of merge-only loads are silent and leave the current map as it is.
                boolean isMergeOnly = intent.getBooleanExtra("com.music.ShirleySetiaSongs.extra.MERGE_AND_DELETE", false);
                if (!isMergeOnly && filename != null && filename.equals(mLoadingFilename))
                {
                    broadcastError();
                    mLoadingFilename = "";
                }
            }
            else if ("com.music.ShirleySetiaSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.FILENAME");
                boolean isMergeOnly = intent.getBooleanExtra("com.music.ShirleySetiaSongs.extra.MERGE_AND_DELETE", false);
                // A missing merge file is only marked as not found, with no broadcast.
                // markNotFound ignores a null or empty name. A missing normal load is reported as
                // a generic error.
                if (isMergeOnly)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(mLoadingFilename))
                {
                    broadcastError();
                    mLoadingFilename = "";
                }
            }
        }
    }

    // Gets the cache map registered for the given filename, or null if there is none.
    public static AudioCacheMap getCacheMap(String filename)
    {
        // Returns null for a null or empty name and before any map has been registered.
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null)
        {
            map = cacheMaps.get(filename);
        }
        return map;
    }

    /**
     * The registry is created lazily on the first non-empty name. A null map removes the entry,
     * since ConcurrentHashMap does not accept null values. A null or empty name is ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps != null)
            {
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the filename in this
     * service's private preferences. An absent key gives false, and an empty name gives false
     * without reading the preferences.
     */
    static boolean isNotFound(Context context, String filename)
    {
        boolean isNotFound = false;
        if (filename.length() > 0)
        {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null)
                isNotFound = settings.getBoolean("notfound_" + filename, false);
        }
        return isNotFound;
    }

    /**
     * apply() updates the in-memory preferences at once and writes them to disk in the background,
     * so a following isNotFound already sees true.
     */
    static private void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // Cache maps registered by filename
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Example: a change at time 1000 and a save at 900 give true. After a SAVED event at 1200 the
     * result is false. Equal times count as saved.
     */
    private boolean hasUnsavedChanges()
    {
        return (mLastChangeTime > mLastSaveTime);
    }

    /**
     * Saves the current map under mCurrentFilename. startSaver silently skips an empty name, a
     * null map, or a file whose save is already running.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSaver(mCurrentFilename, mCacheMap);
        }
    }

    /**
     * The builder is created once and then mutated by later calls, so the content text set by
     * PROGRESS or startDownload stays until the next call changes it. The channel id matches the
     * channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (mNotificationBuilder == null)
        {
            mNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return mNotificationBuilder;
    }

    private void addPending(String filename)
    {
        if (mPendingDownloads == null)
            mPendingDownloads = new ArraySet<String>();
        mPendingDownloads.add(filename);
    }

    /**
     * This is false for a null title and whenever the set has been reset to null.
     */
    boolean isPending(String filename)
    {
        return (mPendingDownloads != null && filename != null && mPendingDownloads.contains(filename));
    }

    /**
     * Returns true whenever caching is enabled and the current map reports the title as cached,
     * even if its path turns out to be empty. If the file exists it is deleted asynchronously, and
     * only a successful delete resets the item to READY, not merged, with a DELETED broadcast. If
     * the file is already gone, the item is reset directly with no broadcast.
     */
    @Override
    public boolean deleteCachedFile(final String title)
    {
        if (mCacheMap != null && title != null && title.length() > 0 && CacheSettings.isEnabled())
        {
            if (mCacheMap.isCached(title))
            {
                final String path = mCacheMap.getFilePath(title);
                if (path != null && path.length() > 0)
                {
                    File file = new File(path);
                    if (file.exists())
                    {
                        // The map is kept for the callback, which may come after onDestroy.
                        final AudioCacheMap map = mCacheMap;
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                        {
                            @Override
                            public void onDeleted(boolean succeeded)
                            {
                                if (succeeded)
                                {
                                    map.setMerged(title, false);
                                    map.setState(title, CacheItem.CacheState.READY);
                                    broadcastDeleted(title,path);
                                }
                                else
                                    broadcastErrorFor(title, getString(R.string.unable_to_delete_file, path));
                            }
                        }).execute(path);
                    }
                    else
                    {
                        mCacheMap.setMerged(title, false);
                        mCacheMap.setState(title, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean download(String title)
    {
        // This is the AudioCacheApi entry point: it downloads without overwrite or autoplay.
        return startDownload(title, false, false, null);
    }

    // Returns true if the download was started, is already in progress or the file is already cached
    public boolean startDownload(String title, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // Checking pending first keeps a repeated request from raising the active counter a second
        // time for one download.
        if (isPending(title))
        {
            // Already in progress, just ignore the request
            return true;
        }

        // Put up the notification as soon as possible.
        NotificationCompat.Builder builder = getNotificationBuilder().setContentText("");
        Notification notification = builder.build();
        // Raised on every call that gets past the pending check. The end events from the
        // downloader and the updater lower it, and so does a request that starts no download.
        mActiveDownloads++;
        // Every path that returns without starting a download calls downloadEnded, so this
        // increment is balanced whether the item was cached, invalid or caching was disabled.
        startForeground(R.id.audio_download_notification, notification);

        if (mCacheMap != null && title != null && title.length() > 0)
        {
            // Example: with overwrite false and a cached item whose file exists, the state is set
            // to READY, ALREADY_IN_CACHE is broadcast with the path, the counter is lowered again
            // and the call returns true. If the file is missing, the code falls through and
            // downloads it again.
            if (!overwrite && mCacheMap.isCached(title))
            {
                // Already in cache: only report it if the file really exists.
                String path = mCacheMap.getFilePath(title);
                File file = new File(path);
                if (file.exists())
                {
                    mCacheMap.setState(title, CacheItem.CacheState.READY);
                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction("com.music.ShirleySetiaSongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra("com.music.ShirleySetiaSongs.extra.FROM_URI", title);
                    cachedIntent.putExtra("com.music.ShirleySetiaSongs.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(cachedIntent);
                    downloadEnded();
                    return true;
                }
            }

            if (CacheSettings.isEnabled())
            {
                mCacheMap.setState(title, CacheItem.CacheState.QUEUED);

                // The result of mkdirs is not checked. A directory that already exists is fine.
                File fullPath = new File(mCacheMap.getDirectory());
                fullPath.mkdirs();

                String path = mCacheMap.createTempPath(title);
                // The temporary path is stored on the item first and then read back through
                // getFilePath for TO_PATH, so the downloader writes to whatever path the map
                // records.
                mCacheMap.setPath(title, path);

                // The download itself is done by the FileDownloader service.
                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.music.ShirleySetiaSongs.extra.FROM_URI", title);
                downloadIntent.putExtra("com.music.ShirleySetiaSongs.extra.TO_PATH", mCacheMap.getFilePath(title));
                downloadIntent.putExtra("com.music.ShirleySetiaSongs.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.music.ShirleySetiaSongs.extra.AUTOPLAY", autoplay);
                // The current cache filename travels with the download, so the downloader's
                // broadcasts can be matched against mCurrentFilename, or routed to
                // AudioCacheUpdater when it has changed.
                downloadIntent.putExtra("com.music.ShirleySetiaSongs.extra.AUDIO_CACHE_FILENAME", mCurrentFilename);
                downloadIntent.putExtra("com.music.ShirleySetiaSongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra("com.music.ShirleySetiaSongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The overwrite argument only decides whether the cache check above is skipped.
                // The downloader always receives false here.
                downloadIntent.putExtra("com.music.ShirleySetiaSongs.extra.OVERWRITE", false);

                // Reject text/html responses
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.music.ShirleySetiaSongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                this.startService(downloadIntent);
                // Marking the title pending makes further requests for it return at the first
                // check until an end event removes it.
                addPending(title);
                return true;
            }
        }
        // This path is reached when there is no map, the title is null or empty, or caching is
        // disabled.
        downloadEnded();
        return false;
    }

    /**
     * Lowers the active count for a request that has ended; the last one saves the map and drops
     * the foreground notification.
     */
    private void downloadEnded()
    {
        // Applies the same bookkeeping the receivers use for an ended download: lower the counter,
        // and at zero reset it, save if changed and drop the foreground notification.
        mActiveDownloads--;
        if (mActiveDownloads <= 0)
        {
            mActiveDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Announces a finished download, with the title as FROM_URI and the local file as TO_PATH.
     */
    void broadcastDownloaded(String title, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.ShirleySetiaSongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ShirleySetiaSongs.extra.FROM_URI", title);
        intent.putExtra("com.music.ShirleySetiaSongs.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastDeleted(String title, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.ShirleySetiaSongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ShirleySetiaSongs.extra.FROM_URI", title);
        intent.putExtra("com.music.ShirleySetiaSongs.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The message goes in ERROR_MESSAGE and the title in FILE.
     */
    void broadcastErrorFor(String title, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.ShirleySetiaSongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ShirleySetiaSongs.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.music.ShirleySetiaSongs.extra.FILE", title);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends an error with an empty FILE extra and no ERROR_MESSAGE extra.
     */
    void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.music.ShirleySetiaSongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ShirleySetiaSongs.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.ShirleySetiaSongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ShirleySetiaSongs.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.ShirleySetiaSongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ShirleySetiaSongs.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * If no map is registered for the name, a fresh map with this service's callbacks is
     * registered and a load is started. Otherwise the registered map takes the callbacks and, with
     * delayedLoad true, receives the old map's entries before becoming current. In both cases
     * mCurrentFilename is changed last.
     */
    void setCurrentFile(String filename, boolean delayedLoad)
    {
        AudioCacheMap newMap = getCacheMap(filename);

        if (newMap == null)
        {
            mCacheMap = new AudioCacheMap(deleteListener);
            mCacheMap.statusCallback = statusCallback;
            registerCacheMap(filename, mCacheMap);
            startLoader(filename);
        }
        else
        {
            newMap.deleteListener = deleteListener;
            newMap.statusCallback = statusCallback;
            if (delayedLoad)
            {
                if (mCacheMap != null && newMap != mCacheMap)
                    newMap.mergeFrom(mCacheMap);
            }
            mCacheMap = newMap;
        }
        mCurrentFilename = filename;
    }

    void startLoader(String filename)
    {
        // Only one loading name is tracked. Starting a different file replaces mLoadingFilename,
        // so later cancel or error events for the earlier file no longer match and are ignored.
        if (filename != null && filename.length() > 0 && !filename.equals(mLoadingFilename))
        {
            Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.music.ShirleySetiaSongs.extra.FILENAME", filename);
            mLoadingFilename = filename;
            startService(loaderIntent);

            if (filename.equals(mQueuedFilename))
                mQueuedFilename = "";
        }
    }

    private void startSaver(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(mSavingFilename))
        {
            Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The map is registered under the filename before the saver starts, so
            // getCacheMap(filename) returns it while the save runs.
            registerCacheMap(filename, map);
            saverIntent.putExtra("com.music.ShirleySetiaSongs.extra.FILENAME", filename);
            mSavingFilename = filename;
            ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
        }
    }

    LocalBroadcastManager broadcaster;
    /**
     * Starts empty and is changed only by setCurrentFile.
     */
    String mCurrentFilename = "";
    private String mLoadingFilename;
    private String mSavingFilename;
    private AudioCacheLoaderReceiver mLoaderReceiver;
    private AudioCacheSaverReceiver mSaverReceiver;
    private AudioCacheUpdaterReceiver mUpdaterReceiver;
    private FileDownloaderReceiver mDownloaderReceiver;
    private StatusListener mStatusListener;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;
    /**
     * Raised once per startDownload call that passes the pending check, lowered by downloadEnded
     * and by the end events of the downloader and updater, and reset to zero whenever it would
     * drop to zero or below.
     */
    private int mActiveDownloads;
    /**
     * Set by every status change and by loader events, and compared with mLastSaveTime to decide
     * whether a save is needed.
     */
    private long mLastChangeTime;
    private long mLastSaveTime;
    /**
     * Null whenever no download is pending. Each removal that leaves it empty sets it back to
     * null.
     */
    private Set<String> mPendingDownloads;
    private String mQueuedFilename = "";


    /**
     * Given to every map this service creates or adopts, so deletions reported by a map become
     * DELETED broadcasts or error broadcasts naming the title.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDelete(String title, String path, boolean succeeded)
        {
            if (succeeded)
                broadcastDeleted(title, path);
            else
                broadcastErrorFor(title, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The initial map exists from construction. onCreate replaces it only if it is null or the
     * shared EMPTY_MAP.
     */
    AudioCacheMap mCacheMap = new AudioCacheMap(deleteListener);

    /**
     * Every state change in a map holding this callback marks the cache as changed, broadcasts
     * STATUS_CHANGE with the enum constant's name and the title, and forwards to mStatusListener
     * when one is set.
     */
    private StatusListener statusCallback = new StatusListener()
    {
        @Override
        public void onStatusChanged(String title, CacheItem.CacheState state)
        {
            mLastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.music.ShirleySetiaSongs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.music.ShirleySetiaSongs.extra.STATUS", state.name());
            intent.putExtra("com.music.ShirleySetiaSongs.extra.FILE", title);
            broadcaster.sendBroadcast(intent);
            if (mStatusListener != null)
            {
                mStatusListener.onStatusChanged(title, state);
            }
        }
    };

    @Override
    public CacheItem getItem(String filename)
    {
        // After onDestroy mCacheMap is null, so the API methods below fall back to an empty item,
        // false, "" or no action.
        if (mCacheMap != null)
            return mCacheMap.getCacheItem(filename);
        return CacheItem.empty();
    }

    @Override
    public boolean isReady(String filename)
    {
        if (mCacheMap != null)
            return mCacheMap.isReady(filename);
        return false;
    }

    @Override
    public boolean isCached(String filename)
    {
        if (mCacheMap != null)
            return mCacheMap.isCached(filename);
        return false;
    }

    @Override
    public void setProgress(String filename, int progress)
    {
        if (mCacheMap != null)
            mCacheMap.setProgress(filename, progress);
    }

    @Override
    public void setStatus(String filename, CacheItem.CacheState status)
    {
        if (mCacheMap != null)
            mCacheMap.setState(filename, status);
    }

    @Override
    public void setMergeFlag(String filename, boolean isMerged)
    {
        if (mCacheMap != null)
            mCacheMap.setMerged(filename, isMerged);
    }

    @Override
    public String getFilePath(String filename)
    {
        if (mCacheMap != null)
            return mCacheMap.getFilePath(filename);
        return "";
    }

    /**
     * Saves the current map under the given name, which need not be mCurrentFilename.
     */
    final void saveCache(String filename)
    {
        startSaver(filename, mCacheMap);
    }

    /**
     * The map registered for the file stops being served: its callbacks into this service are
     * cut, as onDestroy does. It stays registered, so a save already asked for still finds it.
     */
    final void closeCache(String filename)
    {
        AudioCacheMap map = getCacheMap(filename);
        if (map != null)
        {
            map.statusCallback = null;
            map.deleteListener = null;
        }
    }

    // For the interface class
    @Override
    public IBinder onBind(Intent intent)
    {
        // A new binder is created for each bind. It holds a reference to this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    // Called when the service has been unbound - indicates the interface is no longer being used
    @Override
    public boolean onUnbind(Intent intent)
    {
    	// Returning true asks the system to call onRebind when a client binds again after all
    	// clients have unbound.
    	return true; 
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Use the local broadcast manager to send stuff to the app with no global broadcasts.
        broadcaster = LocalBroadcastManager.getInstance(this);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the notification channel for latest API version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // On API 26 and later the channel must exist before the notification built with the
            // "audio_cache" id can be shown. It uses low importance, no lights, vibration or
            // badge, and is hidden on the lock screen.
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        if (mCacheMap == null || mCacheMap == AudioCacheMap.EMPTY_MAP)
            mCacheMap = new AudioCacheMap(deleteListener);

        // An adopted map gets the status callback here. The delete listener was already passed to
        // its constructor.
        mCacheMap.statusCallback = statusCallback;

        // Register the listener for the file downloader's broadcasts.
        if (mDownloaderReceiver == null)
        {
            // Each receiver is registered only if not yet present, with the default category that
            // every broadcast from this service also carries.
            IntentFilter filter = new IntentFilter("com.music.ShirleySetiaSongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.music.ShirleySetiaSongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.music.ShirleySetiaSongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.music.ShirleySetiaSongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.music.ShirleySetiaSongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mDownloaderReceiver = new FileDownloaderReceiver();
            if (mDownloaderReceiver != null)
                broadcaster.registerReceiver(mDownloaderReceiver, filter);
        }

        if (mSaverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.music.ShirleySetiaSongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.music.ShirleySetiaSongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.music.ShirleySetiaSongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mSaverReceiver = new AudioCacheSaverReceiver();
            if (mSaverReceiver != null)
            {
                broadcaster.registerReceiver(mSaverReceiver, filter);
                // An empty saving name means no save is in progress, so startSaver accepts any
                // filename.
                mSavingFilename = "";
            }
        }

        if (mLoaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.music.ShirleySetiaSongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.music.ShirleySetiaSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.music.ShirleySetiaSongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.music.ShirleySetiaSongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mLoaderReceiver = new AudioCacheLoaderReceiver();
            if (mLoaderReceiver != null)
            {
                broadcaster.registerReceiver(mLoaderReceiver, filter);
                mLoadingFilename = "";
            }
        }

        if (mUpdaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.music.ShirleySetiaSongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.music.ShirleySetiaSongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.music.ShirleySetiaSongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mUpdaterReceiver = new AudioCacheUpdaterReceiver();
            if (mUpdaterReceiver != null)
                broadcaster.registerReceiver(mUpdaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so the result of the save started below is no longer
        // received by this service.
        if (mDownloaderReceiver != null)
        {
            broadcaster.unregisterReceiver(mDownloaderReceiver);
            mDownloaderReceiver = null;
        }

        if (mSaverReceiver != null)
        {
            broadcaster.unregisterReceiver(mSaverReceiver);
            mSaverReceiver = null;
            mSavingFilename = "";
        }

        if (mLoaderReceiver != null)
        {
            broadcaster.unregisterReceiver(mLoaderReceiver);
            mLoaderReceiver = null;
            mLoadingFilename = "";
        }

        if (mUpdaterReceiver != null)
        {
            broadcaster.unregisterReceiver(mUpdaterReceiver);
            mUpdaterReceiver = null;
        }

        // The save must run before mCacheMap is set to null, since startSaver ignores a null map.
        saveIfChanged();

        if (mCacheMap != null)
        {
            // Cutting the callbacks keeps the map, which stays in the registry, from calling back
            // into the destroyed service.
            mCacheMap.statusCallback = null;
            mCacheMap.deleteListener = null;
        }
        mCacheMap = null;
        
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the intent's action. Unknown actions fall through to the return with no
        // effect.
        String action = intent.getAction();

        if (action.equals("com.music.ShirleySetiaSongs.AudioCache.action.START"))
        {
            // Nothing to do beyond starting the service.
        }
        else if (action.equals("com.music.ShirleySetiaSongs.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.FILENAME");
            // An empty or absent filename falls back to the current cache file. If that is empty
            // too, saveCache passes the empty name to startSaver, which ignores it.
            if ((filename == null || filename.length() == 0)
                    && (mCurrentFilename != null && mCurrentFilename.length() > 0))
            {
                filename = mCurrentFilename;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.music.ShirleySetiaSongs.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // successful save.
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(filename);
        }
        else if (action.equals("com.music.ShirleySetiaSongs.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && (mCurrentFilename != null && mCurrentFilename.length() > 0))
            {
                filename = mCurrentFilename;
            }
            // startLoader ignores an empty name and a file that is already loading.
            startLoader(filename);
        }
        else if (action.equals("com.music.ShirleySetiaSongs.AudioCache.action.DELETE"))
        {
            String title = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.FROM_URI");
            // The return value is dropped. No broadcast is sent when nothing was cached.
            deleteCachedFile(title);
        }
        else if (action.equals("com.music.ShirleySetiaSongs.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.music.ShirleySetiaSongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.music.ShirleySetiaSongs.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.music.ShirleySetiaSongs.extra.AUTOPLAY_INTENT");
            // The overwrite and autoplay flags and the optional PendingIntent come from the
            // intent's extras, with false as the default for both flags.
            startDownload(fromUri, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals("com.music.ShirleySetiaSongs.AudioCache.action.SET_ITEM"))
        {
            // Not handled.
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start request arrives.
        return START_NOT_STICKY;
    }

    // Called when the app's task has been removed.
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Only delegates to the superclass.
        super.onTaskRemoved(rootIntent);
    }
}
