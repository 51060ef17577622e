/*
 * Runs playback as a started and bound service. PLAY, PAUSE, STOP, PREV and NEXT arrive through
 * onStartCommand. A PLAY for a playlist not yet held sends the load intent and waits; a loaded or
 * expanded playlist notice then plays it. startTrack swaps the MediaPlayer, picks the source and
 * prepares asynchronously. onPrepared starts the sound, and onCompletion asks the playlist for the
 * next index. Each state change is copied into the playlist and broadcast.
 */
package com.music.ShirleySetiaSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with Android's MediaPlayer: an asset from the app's assets, a downloaded track
 * from its cached file, a remote track or live stream from its url. It reports its state, the
 * now-playing text, the position and errors as local broadcasts, and at a track's end moves on
 * by the playlist's repeat and shuffle rules.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, which the playlist manager's notices reach.
     */
    private static volatile AudioService running;

    /**
     * The track PLAY starts when it names none and the playlist has no current track.
     */
    int startIndex;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and the next release; it guards every call that needs a
     * prepared player.
     */
    private boolean prepared;
    private boolean restart;
    private boolean streaming;
    private AudioItem currentItem;
    private String title = "";
    private String pendingPlaylistId;
    /**
     * Together with pendingPlaylistId, this describes a PLAY waiting for its playlist to load;
     * null and -1 mean nothing waits.
     */
    private int pendingTrack = -1;
    private Handler handler;
    private LocalBroadcastManager broadcaster;
    private AudioCacheApi cacheApi;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is reached through the binder's serviceRef; until this runs,
            // cacheApi is null.
            cacheApi = (AudioCacheApi) ((ServiceBinder) service).serviceRef.get();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheApi = null;
        }
    };

    /**
     * The manager has loaded a playlist: a PLAY that waits for it plays now.
     */
    static void notifyPlaylistLoaded(Playlist playlist) {
        notifyPlaylist(playlist);
    }

    /**
     * The manager has expanded a playlist: a PLAY that waits for it plays now.
     */
    static void notifyPlaylistExpanded(Playlist playlist) {
        notifyPlaylist(playlist);
    }

    private static void notifyPlaylist(final Playlist playlist) {
        // The volatile field is read once, so the null check and the post use the same instance.
        final AudioService service = running;
        if (service != null && playlist != null) {
            // Posting to the handler made in onCreate runs playPending on the service's thread,
            // whatever thread the manager calls from.
            service.handler.post(new Runnable() {
                public void run() {
                    service.playPending(playlist);
                }
            });
        }
    }

    private void playPending(Playlist loaded) {
        // Only the awaited playlist, with an index valid in it, is played. A notice for another
        // playlist leaves the request waiting.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id) &&
                loaded.isValidIndex(pendingTrack)) {
            int track = pendingTrack;
            // The pending fields are cleared before playing, so a second notice for the same
            // playlist does not start the track again.
            pendingPlaylistId = null;
            pendingTrack = -1;
            setPlaylist(loaded);
            play(track);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        handler = new Handler();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // BIND_AUTO_CREATE starts the cache service if needed. Until it connects, startTrack
        // streams remote tracks from their url.
        bindService(new Intent("com.music.ShirleySetiaSongs.AudioCache.action.START", null,
                this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The player is released before unbinding, and running is cleared last so notices stop
        // reaching this instance.
        releasePlayer();
        unbindService(cacheConnection);
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that holds this service, through which clients reach the
        // package-private methods below.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so nothing changes.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // A missing index gives -1, which play treats as the current track or startIndex.
            int index = intent.getIntExtra("com.music.ShirleySetiaSongs.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.PLAYLIST_ID");
            PendingIntent loadIntent =
                    intent.getParcelableExtra("com.music.ShirleySetiaSongs.extra.PLAYLIST_LOAD_INTENT");
            // A PLAY for a playlist this service does not hold waits until the manager has
            // loaded it.
            if (playlistId != null && loadIntent != null &&
                    (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrack = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the request instead of leaving it pending.
                    pendingPlaylistId = null;
                    pendingTrack = -1;
                }
            } else {
                // A PLAY without a playlist id or load intent, or for the playlist already held,
                // plays from the current playlist, if there is one.
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Only a playing track pauses; a PAUSE while preparing, paused or stopped is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                // startTrack stops playback when itemAt gives no item for the index returned.
                startTrack(playlist.previous());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                startTrack(playlist.advance(Playlist.AdvanceReason.MANUAL));
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index, or the current track (else startIndex) for -1. The track already
     * in the player resumes or plays on, unless restart is set.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // With current index 4, play(-1) works on track 4. With no current track (-1) it uses
        // startIndex.
        if (index < 0) {
            index = playlist.currentIndex() != -1 ? playlist.currentIndex() : startIndex;
        }
        // The loaded track is kept only when restart is off, the player is prepared, the index is
        // already current and the same url is loaded. Then a paused track resumes and a playing
        // one plays on.
        if (!restart && prepared && playlist.isCurrentIndex(index) &&
                AudioItem.same(playlist.itemAt(index), currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(index);
    }

    private void startTrack(int index) {
        AudioItem item = playlist.itemAt(index);
        if (item == null) {
            stop();
            return;
        }
        // The old player is released first, so only one MediaPlayer exists and the old one's
        // callbacks stop.
        releasePlayer();
        // The index becomes current before any source opens, so a failed open still leaves the
        // playlist on this track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        // An item with no title shows its url instead, in the broadcasts, the error text and the
        // notification.
        title = item.title != null && item.title.length() > 0 ? item.title : item.url;
        Intent changed = new Intent("com.music.ShirleySetiaSongs.broadcast.TRACK_CHANGED");
        changed.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(changed);
        broadcastText(title);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        // The source is chosen in order: an asset first, then the cached file. The cached file is
        // used when the cache service is bound, marks the url cached, and the file still exists on
        // storage. Otherwise the url itself is used and streaming is set.
        try {
            if (item.isAsset()) {
                // Assets may sit in the playlist's folder: folder "tracks" and url "a.mp3" open
                // "tracks/a.mp3".
                String path = playlist.folder != null && !"".equals(playlist.folder) ?
                        playlist.folder + "/" + item.url : item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player no longer needs the descriptor once setDataSource returns, so it is
                // closed at once.
                afd.close();
            } else if (cacheApi != null && cacheApi.isCached(item.url) &&
                    new File(cacheApi.getFilePath(item.url)).exists()) {
                player.setDataSource(cacheApi.getFilePath(item.url));
            } else {
                streaming = true;
                player.setDataSource(item.url);
            }
            setState(PlaybackState.Preparing);
            // startForeground is called on every track start with the same id, so the notification
            // is replaced with the new title.
            startForeground(NOTIFICATION_ID, buildNotification());
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure to open or set the source, checked or runtime, stops playback and
            // broadcasts ERROR with the exception's message.
            fail(e.getMessage());
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Passing true removes the playback notification as well.
        stopForeground(true);
    }

    private void fail(String message) {
        stop();
        Intent intent = new Intent("com.music.ShirleySetiaSongs.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A message "(1, 2)" from onError gives the unable_to_play text for the title followed by
        // ": (1, 2)". A null or empty message adds nothing.
        intent.putExtra("com.music.ShirleySetiaSongs.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play, title) +
                        (message != null && message.length() > 0 ? ": " + message : ""));
        broadcaster.sendBroadcast(intent);
    }

    private void releasePlayer() {
        // prepared is cleared even with no player, so getPosition, getDuration and seekTo never
        // touch a released player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only from here do position, duration and seek act on the player.
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * A track played to its end: the playlist's repeat and shuffle rules pick the next, or stop.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A missing playlist counts as no next track and stops playback.
        int next = playlist != null ? playlist.advance(Playlist.AdvanceReason.COMPLETED) : -1;
        if (next == -1) {
            stop();
        } else {
            startTrack(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("(" + what + ", " + extra + ")");
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps the last state too, so code reading the playlist sees what was
            // broadcast.
            playlist.playerState = newState;
        }
        Intent intent = new Intent("com.music.ShirleySetiaSongs.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ShirleySetiaSongs.extra.STATE", newState.name());
        intent.putExtra("com.music.ShirleySetiaSongs.extra.PLAYER_TYPE", 0);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastText(String text) {
        Intent intent = new Intent("com.music.ShirleySetiaSongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.ShirleySetiaSongs.extra.NOW_PLAYING_TEXT", text);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Shows what plays; a tap opens the playlist's activity.
     */
    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an existing channel again leaves it as it is, so this is called before
            // every notification.
            manager.createNotificationChannel(new NotificationChannel("audio_service",
                    getString(R.string.audio_service_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent();
        // Only startTrack calls this, where playlist is non-null. A playlist without an activity
        // class opens Audio502274.
        open.setClassName(this, playlist.activityClass != null ? playlist.activityClass :
                Audio502274.class.getName());
        open.putExtra("fromNotification", true);
        // SINGLE_TOP reuses the activity when it is already on top instead of stacking a copy.
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, "audio_service")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    int getPosition() {
        // Returns -1 until the player is prepared, and again after it is released.
        return prepared ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            Intent intent = new Intent("com.music.ShirleySetiaSongs.broadcast.POSITION_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The broadcast carries the requested millis, not the position the player lands on.
            intent.putExtra("com.music.ShirleySetiaSongs.extra.SEEK_POSITION", millis);
            broadcaster.sendBroadcast(intent);
        }
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isPrepared() {
        return prepared;
    }

    /**
     * True while a remote track plays from its url rather than from the cache.
     */
    boolean isStreaming() {
        return streaming;
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    String getTitle() {
        return title;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * With restart set, play starts the current track over instead of resuming it. The flag stays
     * until it is set again.
     */
    void setRestart(boolean restart) {
        this.restart = restart;
    }

    void setRepeat(Playlist.RepeatMode repeatMode) {
        // Repeat mode lives on the playlist. With no playlist this does nothing, and getRepeatMode
        // reports OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /**
     * onStartCommand compares the intent's action with these strings, so senders must use the same
     * ones.
     */
    String getPlayAction() {
        return "com.music.ShirleySetiaSongs.audio.action.PLAY";
    }

    String getPauseAction() {
        return "com.music.ShirleySetiaSongs.audio.action.PAUSE";
    }

    String getStopAction() {
        return "com.music.ShirleySetiaSongs.audio.action.STOP";
    }

    String getPrevAction() {
        return "com.music.ShirleySetiaSongs.audio.action.PREV";
    }

    String getNextAction() {
        return "com.music.ShirleySetiaSongs.audio.action.NEXT";
    }
}
