/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static query methods read the persisted
 * value rather than the instance. A loaded or expanded playlist is kept in a static field that
 * other code reads through getCurrentPlaylist, and AudioService is notified before the matching
 * broadcast is sent. Cancellation arrives through onStartCommand on the main thread, which flags
 * the loader and expander the worker is using; onDestroy also cancels any still running, except a
 * save in progress.
 */
package com.music.ShirleySetiaSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio502274_PlaylistManager extends IntentService {
   private LocalBroadcastManager broadcaster;
   /**
    * Written on the worker thread and read in onDestroy and broadcastError; setStatus keeps it
    * equal to the persisted STATUS preference.
    */
   private volatile PlaylistStatus status;
   /**
    * Static so the playlist outlives a single service instance; LOAD and EXPAND replace it and
    * SAVE writes it out.
    */
   private static Playlist currentPlaylist;
   /**
    * Set only by a CANCEL intent in onStartCommand and checked by the worker after loading and
    * before expanding.
    */
   private volatile boolean cancelled;
   /**
    * Replaced at the start of each load or save, so onStartCommand and onDestroy cancel the most
    * recent storage operation.
    */
   private volatile Playlist.Storage loader;
   /**
    * Created for each expansion and kept afterwards; cancel() and isCancelled() tie it to CANCEL
    * and to onDestroy.
    */
   private volatile Playlist.PlaylistBuilder expander;

   public Audio502274_PlaylistManager() {
      super("Audio502274_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * A max age of 0 turns off the age check in loadPlaylist, whereas a LOAD intent without this
    * extra gets a one-day limit from onHandleIntent.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.music.ShirleySetiaSongs.Audio502274.PlaylistManager.action.LOAD", null, context, Audio502274_PlaylistManager.class);
      intent.putExtra("com.music.ShirleySetiaSongs.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.music.ShirleySetiaSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns the loaded playlist, or null when the file is missing, unreadable, stale, failed or
    * cancelled; only the missing, unreadable and stale cases change the status, so a failed or
    * cancelled storage leaves it at LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist playlist = null;
      this.loader = new Playlist.Storage();
      if(this.loader != null) {
         try {
            // Taken before load so the age is measured from when loading began.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if(!this.loader.isCancelled() && this.loader.state != Playlist.Storage.State.FAILED) {
               // With a one-day limit of 86,400,000 ms, a playlist stamped 90,000,000 ms before
               // now is STALE, while one stamped 3,600,000 ms ago is accepted.
               long age = now - this.loader.timestamp;
               // With a positive limit, playlists older than the limit (or dated in the future) are rejected
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
               } else {
                  Playlist loaded = new Playlist(this.loader, this);
                  this.setStatus(PlaylistStatus.FRESH);
                  // AudioService hears about the playlist here, before onHandleIntent stores it as
                  // current and broadcasts it.
                  AudioService.notifyPlaylistLoaded(loaded);
                  playlist = loaded;
               }
            }
         } catch(FileNotFoundException notFound) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch(IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Reads the persisted status, so it reflects the last setStatus call of any service instance
    * and gives UNKNOWN before the first one.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = wrapper.getSharedPreferences("com.music.ShirleySetiaSongs.Audio502274.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   /**
    * Matches the action and broadcast names; the extra keys use a shorter prefix without the
    * Audio502274 segment and do not start with this string.
    */
   public static String getActionPrefix() {
      return "com.music.ShirleySetiaSongs.Audio502274.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty filename skips writing and goes straight to ERROR_SAVING
    * with an error broadcast; an IOException while writing ends the same way after its stack trace
    * is printed.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.Storage(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            Playlist.Storage storage = this.loader;
            // The storage state tracks the write so onStartCommand and onDestroy can see that a
            // save is in progress.
            storage.state = Playlist.Storage.State.SAVING;
            DataOutputStream stream = null;
            try {
               try {
                  // MODE_PRIVATE replaces any existing file of that name.
                  stream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
                  storage.write(stream);
                  storage.state = Playlist.Storage.State.DONE;
               } catch(IOException e) {
                  storage.state = Playlist.Storage.State.FAILED;
                  // Rethrown after marking FAILED so the outer catch turns it into ERROR_SAVING.
                  throw e;
               }
            } finally {
               if(stream != null) {
                  try {
                     // The nested finally closes the stream even if flushing the buffered bytes
                     // throws.
                     stream.flush();
                  } finally {
                     stream.close();
                  }
               }
            }

            // Reached only when write, flush and close all succeeded.
            this.setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction("com.music.ShirleySetiaSongs.Audio502274.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("com.music.ShirleySetiaSongs.PlaylistManager.extra.FILENAME", filename);
            this.broadcaster.sendBroadcast(savedIntent);
            return;
         } catch(IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * commit() writes the preference synchronously, so a static getStatus call made right after
    * sees the new value.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences prefs = this.getSharedPreferences("com.music.ShirleySetiaSongs.Audio502274.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }

   }

   /**
    * Sends the status from the field, so callers must call setStatus first; a null filename or id
    * is left out of the intent rather than sent.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent errorIntent = new Intent();
      errorIntent.setAction("com.music.ShirleySetiaSongs.Audio502274.PlaylistManager.broadcast.ERROR");
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      errorIntent.putExtra("com.music.ShirleySetiaSongs.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         errorIntent.putExtra("com.music.ShirleySetiaSongs.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         errorIntent.putExtra("com.music.ShirleySetiaSongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcaster.sendBroadcast(errorIntent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * These checks read SharedPreferences, so they work from any component holding a
    * ContextWrapper, without a reference to the running service.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      return getStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // IntentService calls onCreate before handing intents to onHandleIntent, so the broadcaster
      // is ready for every report.
      this.broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A storage operation still running is cancelled unless the status says a save is in
      // progress, so a save is left to finish.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.state == Playlist.Storage.State.LOADING || this.loader.state == Playlist.Storage.State.SAVING)) {
         this.loader.state = Playlist.Storage.State.CANCELLED;
      }

      if(this.expander != null && (this.expander.source == Playlist.PlaylistBuilder.PlaylistSource.PENDING || this.expander.source == Playlist.PlaylistBuilder.PlaylistSource.RUNNING)) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // Runs on the single worker thread, one intent at a time in arrival order, so a SAVE or
      // EXPAND queued behind a LOAD sees the playlist that LOAD stored.
      if (intent != null) {
         String action = intent.getAction();
         if ("com.music.ShirleySetiaSongs.Audio502274.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.music.ShirleySetiaSongs.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is one day (86,400,000 ms); createLoadIntent passes 0 to
            // disable it.
            long maxAgeMillisecs = intent.getLongExtra("com.music.ShirleySetiaSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename != null && !"".equals(filename)) {
               Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);
               // Any of the three cancel signals wins over the result, even when a playlist was
               // loaded and AudioService was already notified.
               if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
                  return;
               }

               if (loadedPlaylist != null) {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction("com.music.ShirleySetiaSongs.Audio502274.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Stored before broadcasting so receivers calling getCurrentPlaylist get this
                  // playlist.
                  setCurrentPlaylist(loadedPlaylist);
                  broadcastIntent.putExtra("com.music.ShirleySetiaSongs.PlaylistManager.extra.FILENAME", filename);
                  broadcastIntent.putExtra("com.music.ShirleySetiaSongs.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                  this.broadcaster.sendBroadcast(broadcastIntent);
               } else {
                  Intent failIntent = new Intent();
                  failIntent.setAction("com.music.ShirleySetiaSongs.Audio502274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  failIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still
                  // LOADING when the storage reported FAILED.
                  failIntent.putExtra("com.music.ShirleySetiaSongs.PlaylistManager.extra.STATUS", this.status.name());
                  failIntent.putExtra("com.music.ShirleySetiaSongs.PlaylistManager.extra.FILENAME", filename);
                  this.broadcaster.sendBroadcast(failIntent);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
            }
         } else if ("com.music.ShirleySetiaSongs.Audio502274.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // This local shadows the static field of the same name.
            Playlist currentPlaylist = getCurrentPlaylist();
            String playlistId = null;
            Playlist expandedPlaylist = null;
            String filename = null;
            boolean save = false;
            if (currentPlaylist != null) {
               playlistId = currentPlaylist.id;
               // All four extras must name string-array resources; getStringArray throws
               // Resources.NotFoundException for an id that does not exist, such as the default 0.
               int filesResId = intent.getIntExtra("com.music.ShirleySetiaSongs.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.music.ShirleySetiaSongs.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.music.ShirleySetiaSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.music.ShirleySetiaSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               filename = intent.getStringExtra("com.music.ShirleySetiaSongs.PlaylistManager.extra.FILENAME");
               // A missing filename gives null, which is not equal to the empty string, so save
               // can be true with no filename; savePlaylist then reports ERROR_SAVING.
               save = !"".equals(filename) && intent.getBooleanExtra("com.music.ShirleySetiaSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               if (this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, currentPlaylist.id);
                  return;
               } else {
                  Resources res = this.getResources();
                  if (res != null) {
                     this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                     if (this.expander != null) {
                        String[] arrFiles = res.getStringArray(filesResId);
                        String[] arrTitles = res.getStringArray(titlesResId);
                        String[] arrDescriptions = res.getStringArray(descriptionsResId);
                        String[] arrTypes = res.getStringArray(trackTypesResId);
                        // Copying the index, repeat mode, playlist mode and position keeps the
                        // playback place across the expansion.
                        this.expander.currentIndex = currentPlaylist.currentIndex;
                        this.expander.repeat = currentPlaylist.repeatMode;
                        this.expander.mode = currentPlaylist.playlistMode;
                        this.expander.position = currentPlaylist.position;
                        expandedPlaylist = this.expander.addTracks(arrFiles, arrTitles, arrDescriptions, arrTypes).build();
                     }
                  }
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
               return;
            }

            // Checked after building so a CANCEL arriving during expansion discards the expanded
            // playlist.
            if (this.expander != null && this.expander.isCancelled()) {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, playlistId);
               return;
            }

            if (expandedPlaylist != null) {
               this.setStatus(PlaylistStatus.EXPANDED);
               // AudioService receives the expanded playlist; the static current playlist is
               // swapped only afterwards.
               AudioService.notifyPlaylistExpanded(expandedPlaylist);
               Intent expandIntent = new Intent();
               expandIntent.setAction("com.music.ShirleySetiaSongs.Audio502274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
               expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
               setCurrentPlaylist(expandedPlaylist);
               expandIntent.putExtra("com.music.ShirleySetiaSongs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
               this.broadcaster.sendBroadcast(expandIntent);

               // Saving comes after the EXPANDED broadcast, so listeners hear of the expansion
               // first and then get PLAYLIST_SAVED or an error; the persisted status moves on to
               // SAVING and then SAVED or ERROR_SAVING.
               if (save) {
                  this.savePlaylist(expandedPlaylist, filename);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, playlistId);
            }
         } else if ("com.music.ShirleySetiaSongs.Audio502274.PlaylistManager.action.SAVE".equals(action)) {
            // With valid input savePlaylist sets SAVING again; with a null playlist or a null or
            // empty filename it moves straight to ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.music.ShirleySetiaSongs.PlaylistManager.extra.FILENAME"));
         } else if ("com.music.ShirleySetiaSongs.Audio502274.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread while the worker may be busy, so the flags set here reach the work
      // in progress instead of waiting in the queue.
      if(intent != null && "com.music.ShirleySetiaSongs.Audio502274.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.Storage.State.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         // stopSelf leads to onDestroy, which cancels whatever is still running.
         this.stopSelf();
      }

      // The CANCEL intent is still queued here and later reaches onHandleIntent, which ignores it.
      return super.onStartCommand(intent, flags, startId);
   }
}
