/*
 * Drives the real screen and AudioService inside AppHost. Taps, clicks and menu items go through
 * the views, and each helper settles the host so intents, bindings and background tasks finish
 * before any assertion. run advances the main looper's clock, which moves playback on and fires
 * track ends. A media-info provider installed for each test records every data source. It returns
 * either a plain track of the current duration or a shared info object that can carry scheduled
 * errors. The screen's three tracks are Tone A, Tone B and Tone C.
 */
package com.music.ShirleySetiaSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Playback through the app as it joins the screen and AudioService, then the rules it
 * rest on: the advance at a track's end, player errors, the track's source and a PLAY for a
 * playlist the service does not hold.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private AppHost host;
    private AudioService service;
    private Activity activity;
    /** Every source the media player was given, in order. */
    private final List<DataSource> sources = new ArrayList<>();
    /**
     * The duration in ms of every plain track the provider reports; set it before launch, as
     * seekBarDragSeeks does with 200000.
     */
    private int duration = 1000;
    /**
     * When set, this is returned for every source in place of a plain track, so a test can
     * schedule errors on it.
     */
    private ShadowMediaPlayer.MediaInfo info;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        service = host.service(AudioService.class);
        // Replaces the provider AppHost installed, keeping its zero preparation delay, and records
        // each source as it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return info != null ? info : new ShadowMediaPlayer.MediaInfo(duration, 0);
        });
    }

    private void launch(Intent extras) throws Exception {
        activity = host.launch(extras).get();
    }

    private void tapRow(int i) {
        AppHost.row(activity, i).performClick();
        host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /** Lets the player run for that long. */
    private void run(long millis) {
        // Advancing the clock by a full track length fires the track's end, and with it the
        // advance the service makes at that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void assertPlaying(String title) {
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(title, service.getCurrentItem().title);
    }

    /** A tapped row plays; title, total time, seek bar and pause button follow. */
    @Test
    public void tapRowPlaysTrack() throws Exception {
        launch(null);
        // Row 1 is the second track, Tone B; its 1000 ms shows as 0:01 and becomes the seek bar's
        // max.
        tapRow(1);
        assertPlaying("Tone B");
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(1000, seekBar.getMax());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // While it plays the service is in the foreground; its notification opens the screen.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio502274.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    /** Pause, Play and the Stop menu item; the current time blinks while paused. */
    @Test
    public void pausePlayStop() throws Exception {
        launch(null);
        tapRow(0);
        // After 200 ms of play, the paused position must be at least 200.
        run(200);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        int pausedAt = service.getPosition();
        assertTrue(pausedAt >= 200);
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // Half a second into the pause, the blink has the current time hidden.
        run(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertPlaying("Tone A");
        // It resumes where it was paused.
        assertTrue(service.getPosition() >= pausedAt);
        assertTrue(shown(R.id.time_current));
        assertTrue(shown(R.id.pause));
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // Once stopped, the service reports -1 for both position and duration, and the screen
        // shows 0:00.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** Previous and Next move the service on this playlist, else only the marked row. */
    @Test
    public void previousAndNext() throws Exception {
        launch(null);
        tapRow(0);
        // Next from Tone A gives Tone B. Two Previous steps then go from B to A, and from A wrap
        // to the last track, Tone C.
        click(R.id.next);
        assertPlaying("Tone B");
        assertEquals("Tone B", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying("Tone C");

        Playlist other = new Playlist();
        other.id = "other";
        other.items.add(new AudioItem("x.wav", "X", "", AudioItem.Source.ASSET));
        // The service now holds another playlist, so Next and Previous no longer reach it and only
        // move the screen's marked row.
        service.setPlaylist(other);
        Playlist shown = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler))
                .getAdapter()).playlist;
        click(R.id.next);
        // From Tone C at index 2, Next wraps to 0 and Previous wraps back to 2. Meanwhile the
        // service's playlist stays at -1 and its current item stays Tone C.
        assertEquals(0, shown.currentIndex());
        click(R.id.prev);
        assertEquals(2, shown.currentIndex());
        assertEquals(-1, other.currentIndex());
        assertEquals("Tone C", service.getCurrentItem().title);
    }

    /** Dragging the seek bar seeks the track and shows the new time. */
    @Test
    public void seekBarDragSeeks() throws Exception {
        duration = 200000;
        launch(null);
        tapRow(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag; 90000 ms is 90 s, shown as 1:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90000, true);
        host.settle();
        assertEquals(90000, service.getPosition());
        assertEquals(90000, seekBar.getProgress());
        assertEquals("1:30", text(R.id.time_current));
    }

    /** With shuffle on, a track's end, Next and Previous follow the shuffled order. */
    @Test
    public void shufflePlaysInShuffledOrder() throws Exception {
        launch(null);
        click(R.id.indicator_shuffle);
        // A fixed order of C, B, A replaces the random one. Tapping C and letting it end plays B,
        // Next plays A, and two Previous steps go back through B to C.
        service.getPlaylist().shuffleOrder = new ArrayList<>(Arrays.asList(2, 1, 0));
        tapRow(2);
        run(1000);
        assertPlaying("Tone B");
        click(R.id.next);
        assertPlaying("Tone A");
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying("Tone C");
    }

    /**
     * Repeat and the rule at a track's end: repeat one replays it, repeat all goes from the last
     * to the first, repeat off moves on and stops after the last.
     */
    @Test
    public void repeatAtTrackEnd() throws Exception {
        launch(null);
        // Each click moves repeat on: the first click gives repeat one, the second repeat all, the
        // third off.
        click(R.id.indicator_repeat);
        tapRow(0);
        run(1000);
        assertPlaying("Tone A");
        // Two sources: the first play of Tone A and its replay at the end.
        assertEquals(2, sources.size());

        click(R.id.indicator_repeat);
        tapRow(2);
        run(1000);
        // Under repeat all, the end of Tone C leads back to Tone A.
        assertPlaying("Tone A");

        click(R.id.indicator_repeat);
        run(1000);
        assertPlaying("Tone B");
        run(1000);
        assertPlaying("Tone C");
        run(1000);
        // With repeat off, the end of the last track stops playback instead of wrapping.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertTrue(shown(R.id.play));
    }

    /** A launch with the AutoPlayTrack extra plays that track once bound. */
    @Test
    public void autoPlayTrackOnLaunch() throws Exception {
        // Index 2 is the third track.
        launch(new Intent().putExtra("AutoPlayTrack", 2));
        assertPlaying("Tone C");
        assertEquals("Tone C", text(R.id.track_title));
    }

    /**
     * A PLAY for a playlist the service does not hold sends the load intent and plays
     * the track once the playlist manager has loaded it; for the playlist it holds it plays
     * at once.
     */
    @Test
    public void playForPlaylistNotHeld() throws Exception {
        Playlist saved = new Playlist();
        saved.id = "saved";
        saved.items.add(new AudioItem("tone_a.wav", "Saved A", "", AudioItem.Source.ASSET));
        saved.items.add(new AudioItem("tone_b.wav", "Saved B", "", AudioItem.Source.ASSET));
        // Written to the file the load intent reads, so loading the saved playlist finds these two
        // tracks.
        try (DataOutputStream out = new DataOutputStream(
                host.app.openFileOutput("Audio502274_playlist.json", 0))) {
            new Playlist.Storage(saved).write(out);
        }
        Playlist held = new Playlist();
        held.id = "held";
        held.items.add(new AudioItem("tone_c.wav", "Held C", "", AudioItem.Source.ASSET));
        // The service holds a different playlist, so a PLAY for saved must go through its load
        // intent.
        service.setPlaylist(held);

        host.app.startService(playIntent("saved", 1));
        host.settle();
        assertPlaying("Saved B");
        assertEquals("saved", service.getPlaylist().id);

        // Held now, so it plays without loading the file again.
        host.app.deleteFile("Audio502274_playlist.json");
        host.app.startService(playIntent("saved", 0));
        host.settle();
        assertPlaying("Saved A");
    }

    /**
     * A PLAY waiting for the screen's playlist, whose saved file lacks the track, plays
     * it once Refresh has rebuilt the playlist from the arrays.
     */
    @Test
    public void waitingPlayPlaysAfterRefresh() throws Exception {
        // The saved file has a single track, so track index 2 does not exist in it.
        host.savePlaylist(new AudioItem("tone_b.wav", "Saved B", "", AudioItem.Source.ASSET));
        launch(null);
        Playlist held = new Playlist();
        held.id = "held";
        service.setPlaylist(held);
        host.app.startService(playIntent("Audio502274/playlist_940872_762574_502274", 2));
        host.settle();
        // Nothing plays yet, because the request waits while the loaded playlist lacks track 2.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        // Refresh rebuilds the three tones from the arrays, and the waiting PLAY then plays the
        // third.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.settle();
        assertPlaying("Tone C");
    }

    private Intent playIntent(String playlistId, int track) {
        // The load intent for the playlist file is wrapped in a PendingIntent that the service can
        // send when it lacks the named playlist; the track index doubles as the request code.
        Intent load = Audio502274_PlaylistManager.createLoadIntent(host.app,
                "Audio502274_playlist.json");
        return new Intent("com.music.ShirleySetiaSongs.audio.action.PLAY", null, host.app,
                AudioService.class)
                .putExtra("com.music.ShirleySetiaSongs.extra.TRACK_INDEX", track)
                .putExtra("com.music.ShirleySetiaSongs.extra.PLAYLIST_ID", playlistId)
                .putExtra("com.music.ShirleySetiaSongs.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(host.app, track, load, 0));
    }

    /**
     * An error from the player, while it plays or when it is given its source, stops playback and
     * the screen shows the message.
     */
    @Test
    public void playerErrorStopsAndShows() throws Exception {
        info = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // An error with the pair 1, -1004 fires 300 ms into every track, and the screen shows that
        // pair in its message.
        info.scheduleErrorAtOffset(300, 1, -1004);
        launch(null);
        tapRow(0);
        run(300);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("Unable to play Tone A: (1, -1004)", text(R.id.track_title));
        assertTrue(shown(R.id.play));

        List<String> errors = new ArrayList<>();
        // CATEGORY_DEFAULT is added so that a broadcast carrying that category still matches.
        IntentFilter filter = new IntentFilter("com.music.ShirleySetiaSongs.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.music.ShirleySetiaSongs.extra.ERROR_MESSAGE"));
            }
        }, filter);
        String url = "http://127.0.0.1:9/missing.mp3";
        // The shadow player throws this IOException when given the url, so playback fails at
        // setting the source, with no network involved.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("refused"));
        Playlist remote = new Playlist();
        remote.items.add(new AudioItem(url, "Remote", "", AudioItem.Source.REMOTE));
        service.setPlaylist(remote);
        // A PLAY with no extras plays the playlist the service holds.
        host.app.startService(new Intent(service.getPlayAction(), null, host.app,
                AudioService.class));
        host.settle();
        // Exactly one broadcast, naming the track and the exception's message.
        assertEquals(Arrays.asList("Unable to play Remote: refused"), errors);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    /** Remote tracks stream from their url; a downloaded track plays from its cached file. */
    @Test
    public void remoteTrackSource() throws Exception {
        String streamed = "http://127.0.0.1:9/a.mp3";
        String cached = "http://127.0.0.1:9/b.mp3";
        AudioCacheService cache = host.service(AudioCacheService.class);
        File file = new File(cache.mCacheMap.getDirectory(), "b.mp3");
        file.getParentFile().mkdirs();
        file.createNewFile();
        // Marks b.mp3 as downloaded in the cache map, so the service finds a cached file for the
        // second url but none for the first.
        cache.mCacheMap.setPath(cached, file.getPath());
        cache.setMergeFlag(cached, true);
        cache.setStatus(cached, CacheItem.CacheState.DOWNLOADED);
        Playlist playlist = new Playlist();
        playlist.items.add(new AudioItem(streamed, "A", "", AudioItem.Source.REMOTE));
        playlist.items.add(new AudioItem(cached, "B", "", AudioItem.Source.REMOTE));
        service.setPlaylist(playlist);

        host.app.startService(new Intent(service.getPlayAction(), null, host.app,
                AudioService.class));
        host.settle();
        assertPlaying("A");
        assertTrue(service.isStreaming());
        host.app.startService(new Intent(service.getNextAction(), null, host.app,
                AudioService.class));
        host.settle();
        assertPlaying("B");
        // Streaming is false for a track played from its cached file.
        assertFalse(service.isStreaming());
        // The player got the first url itself, then the cached file's path for the second, in that
        // order.
        assertEquals(Arrays.asList(DataSource.toDataSource(streamed),
                DataSource.toDataSource(file.getPath())), sources);
    }
}
