/*
 * Robolectric tests that drive the app through AppHost: they launch the activity, tap views or
 * click menu items, then settle so queued main-thread and service work has run. They read the
 * results back from AudioService, from the screen's rows, and from Audio502274_PlaylistManager's
 * static current playlist and status. Storage is exercised by handing the manager a playlist with
 * setCurrentPlaylist and starting SAVE or LOAD intents that name FILE. The file is then read
 * directly as JSON or through Playlist.Storage. Helpers rewrite the file's timestamp or fields to
 * produce aged or unreadable saves, and each test builds its own AppHost.
 */
package com.music.ShirleySetiaSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The shuffle and repeat modes, the saved playlist and the playlist manager, from the app's
 * screen, then the play-order and storage rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Name of the manager's file in the app's private files; tests delete or rewrite it to make a
     * save missing, old or unreadable.
     */
    private static final String FILE = "Audio502274_playlist.json";
    private static final String ID = "Audio502274/playlist_940872_762574_502274";
    /**
     * The manager's action and extra names are these prefixes plus SAVE, LOAD, CANCEL, FILENAME or
     * MAX_AGE_MILLISECS; the two prefixes differ, and each must match what the manager reads.
     */
    private static final String ACTION = "com.music.ShirleySetiaSongs.Audio502274.PlaylistManager.action.";
    private static final String EXTRA = "com.music.ShirleySetiaSongs.PlaylistManager.extra.";
    /**
     * Titles the rebuilt list must show, in this order; tests compare both the visible rows and
     * the stored size against it.
     */
    private static final List<String> TRACKS = Arrays.asList("Tone A", "Tone B", "Tone C");

    /**
     * The shuffle button and the Shuffle submenu switch the mode of the service's
     * playlist, the button with its toast, and the mode outlives the activity.
     */
    @Test
    public void shuffleButtonAndSubmenuKeepTheMode() throws Exception {
        AppHost host = new AppHost();
        // The controller is kept so this activity can be destroyed later while the service keeps
        // its playlist.
        ActivityController<? extends Activity> controller = host.launch(null);
        // Fetched once and queried again after the activity is recreated, which shows the mode
        // lives in the service, not in the activity.
        AudioService service = host.service(AudioService.class);
        tap(host, controller.get(), R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylist().playlistMode);

        // After full teardown, the new activity can only show shuffle_mode_on by reading the mode
        // back from the service.
        controller.pause().stop().destroy();
        Activity activity = host.launch(null).get();
        assertEquals(R.id.shuffle_mode_on, checked(activity, R.id.shuffle_mode));
        tap(host, activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylist().playlistMode);

        // No settle follows the menu clicks, so the service mode is expected to change within the
        // click itself.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(R.id.shuffle_mode_on, checked(activity, R.id.shuffle_mode));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylist().playlistMode);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(R.id.shuffle_mode_off, checked(activity, R.id.shuffle_mode));
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylist().playlistMode);
    }

    /**
     * The repeat button cycles off, one, all with its toasts, and the Repeat submenu sets
     * each mode on the service and checks it.
     */
    @Test
    public void repeatButtonCyclesAndSubmenuSetsEachMode() throws Exception {
        AppHost host = new AppHost();
        Activity activity = host.launch(null).get();
        AudioService service = host.service(AudioService.class);
        // The arrays are aligned by index: from OFF after launch, tap 1 gives ONE_TRACK, tap 2
        // ALL_TRACKS and tap 3 OFF again.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            tap(host, activity, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
        }
        // Each item is aligned with modes: single to ONE_TRACK, all to ALL_TRACKS, off to OFF.
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < 3; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(items[i], checked(activity, R.id.repeat_mode));
            assertEquals(modes[i], service.getRepeatMode());
        }
    }

    /**
     * With a saved playlist the screen loads it and shows Refresh; Refresh shows its
     * progress bar while the manager rebuilds the list from the arrays, then saves it.
     */
    @Test
    public void savedPlaylistLoadsAndRefreshRebuildsIt() throws Exception {
        AppHost host = new AppHost();
        // The save runs before launch so the screen finds the file on start.
        save(host, saved());
        Activity activity = host.launch(null).get();
        // Only "Saved B", the one title of saved(), so the screen used the file rather than
        // rebuilding.
        assertEquals(Arrays.asList("Saved B"), rows(activity));
        // This MenuItem is fetched once so its action view can be checked before and after the
        // rebuild.
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Checked before settling: the rebuild has not finished yet, so the item is still expanded
        // with its progress bar.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        // Runs the rebuild on the manager and its reply to the screen, which collapses the item.
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(TRACKS, rows(activity));
        assertEquals(TRACKS.size(), host.service(AudioService.class).getPlaylist().size());
        // The status and stored() both read the saved result, showing the rebuild was written to
        // the file and not only kept in memory.
        assertEquals(PlaylistStatus.SAVED, Audio502274_PlaylistManager.getStatus(host.app));
        assertEquals(TRACKS.size(), stored(host.app).size());
    }

    /**
     * A saved playlist older than a day, and one gone when the screen comes back, are
     * rebuilt from the arrays and saved again.
     */
    @Test
    public void staleOrMissingSavedPlaylistIsRebuilt() throws Exception {
        AppHost host = new AppHost();
        save(host, saved());
        // Two days back puts the file past the one-day age the test expects a rebuild after.
        age(host.app);
        ActivityController<? extends Activity> controller = host.launch(null);
        assertEquals(TRACKS, rows(controller.get()));
        assertEquals(TRACKS.size(), stored(host.app).size());

        controller.pause().stop();
        // Settling here lets the save from the first rebuild finish; otherwise a pending write
        // could put the file back after the deletion.
        host.settle();
        host.app.deleteFile(FILE);
        // Coming back to the screen is what makes it check the saved file again.
        controller.restart().resume();
        host.settle();
        assertEquals(TRACKS, rows(controller.get()));
        assertEquals(TRACKS.size(), stored(host.app).size());
    }

    /**
     * A CANCEL reaching the manager before it handles a Refresh stops the rebuild: the
     * list and the saved file stay as they were and the progress bar goes.
     */
    @Test
    public void cancelStopsTheRebuild() throws Exception {
        AppHost host = new AppHost();
        save(host, saved());
        Activity activity = host.launch(null).get();
        Audio502274_PlaylistManager manager = host.service(Audio502274_PlaylistManager.class);
        Looper worker = null;
        // IntentService names its worker thread "IntentService[" plus the service name, so this
        // finds the manager's looper; if none matches, worker stays null and the pause fails.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("IntentService[Audio502274_PlaylistManager]")) {
                worker = looper;
            }
        }
        // The worker is busy: the Refresh waits in its queue while CANCEL reaches the manager.
        shadowOf(worker).pause();
        // Under Robolectric the click only records the start request; the next line delivers it by
        // hand with start id 100.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        manager.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 100);
        // CANCEL arrives after the Refresh is already queued, yet the test expects it to take
        // effect.
        manager.onStartCommand(new Intent(ACTION + "CANCEL", null, host.app,
                Audio502274_PlaylistManager.class), 0, 101);
        // Unpausing lets the worker run its queue, including the queued Refresh.
        shadowOf(worker).unPause();
        host.settle();
        assertEquals(Arrays.asList("Saved B"), rows(activity));
        // One stored track: the file still holds saved(), not the three TRACKS.
        assertEquals(1, stored(host.app).size());
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
    }

    /**
     * The play order: sequential or shuffled; at a track's end OFF stops after the last,
     * ONE_TRACK stays, ALL_TRACKS starts over; previous and a manual next always wrap.
     */
    @Test
    public void advanceAndPreviousFollowTheModes() {
        Playlist p = playlist("a", "b", "c");
        p.setCurrentIndex(2);
        // Repeat OFF by default: when the last track (index 2) completes, advance returns -1 and
        // leaves the current index at 2.
        assertEquals(-1, p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.currentIndex());
        // A manual next wraps 2 to 0 even with OFF, and previous from 0 wraps back to 2.
        assertEquals(0, p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.previous());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 2 on completion, but a manual next still moves on, to 0.
        assertEquals(2, p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.advance(Playlist.AdvanceReason.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps from the last track to 0 on completion.
        assertEquals(0, p.advance(Playlist.AdvanceReason.COMPLETED));
        p.setCurrentIndex(-1);
        // With no current track (-1), previous goes to the last index.
        assertEquals(2, p.previous());

        p.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.OFF;
        // In shuffle, advance walks this order: from -1 the first entry (2), then 0, then 1, then
        // -1 at the end with OFF.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        p.setCurrentIndex(-1);
        assertEquals(2, p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(-1, p.advance(Playlist.AdvanceReason.COMPLETED));
        // The current index stays 1 after the -1, so previous steps back one place in the order,
        // to 0.
        assertEquals(0, p.previous());
        // An order of one entry for three tracks no longer fits, so advance builds a new order
        // that is a permutation of 0, 1 and 2.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(0));
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(3, p.shuffleOrder.size());
        assertTrue(p.shuffleOrder.containsAll(Arrays.asList(0, 1, 2)));

        Playlist empty = playlist();
        // An empty list returns -1 for both moves.
        assertEquals(-1, empty.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(-1, empty.previous());
    }

    /**
     * The saved file through the manager: every field comes back and the list is sameAs the
     * one saved; the age check marks an old file STALE unless turned off; a missing file is
     * NOT_FOUND; a file naming an unknown mode loads nothing.
     */
    @Test
    public void savedFileRoundTripAndItsChecks() throws Exception {
        AppHost host = new AppHost();
        // Every field is given a non-default value, so any field dropped by save or load shows up
        // in the fields() comparison.
        Playlist original = new Playlist.PlaylistBuilder("list-1", "Name").setTracks(
                new String[]{"a.mp3", "http://h/b"}, new String[]{"A", "B"},
                new String[]{"a", "b"}, new String[]{"ASSET", "REMOTE"}).build();
        original.key = "key";
        original.folder = "music";
        original.expandMode = Playlist.ExpandMode.AUTOMATIC;
        original.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // Called after the mode is set so there is a shuffle order to compare.
        original.shuffle();
        original.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        original.activityClass = "Activity";
        original.currentIndex = 1;
        original.position = 500;
        // Album, artist and year are set on the second item only, so the items comparison covers
        // these fields.
        AudioItem item = original.items.get(1);
        item.album = "Album";
        item.artist = "Artist";
        item.year = "2020";
        save(host, original);

        load(host, 0);
        Playlist loaded = Audio502274_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistStatus.FRESH, Audio502274_PlaylistManager.getStatus(host.app));
        assertEquals(fields(original), fields(loaded));
        assertTrue(loaded.sameAs(original));
        // The same URLs are not enough for sameAs, and two default playlists are not the same
        // either.
        assertFalse(loaded.sameAs(playlist("a.mp3", "http://h/b")));
        assertFalse(new Playlist().sameAs(new Playlist()));

        age(host.app);
        // Cleared first, so the null below shows the STALE load set nothing.
        Audio502274_PlaylistManager.setCurrentPlaylist(null);
        // The file is now two days old against a one-day limit.
        load(host, DateUtils.DAY_IN_MILLIS);
        assertEquals(PlaylistStatus.STALE, Audio502274_PlaylistManager.getStatus(host.app));
        assertNull(Audio502274_PlaylistManager.getCurrentPlaylist());
        load(host, 0);
        assertEquals(PlaylistStatus.FRESH, Audio502274_PlaylistManager.getStatus(host.app));

        // The file is rewritten with a mode name the enum lacks.
        write(host.app, file(host.app).put("playlistMode", "RANDOM"));
        Audio502274_PlaylistManager.setCurrentPlaylist(null);
        load(host, 0);
        // Status stays LOADING and nothing is loaded, so an unknown mode loads nothing.
        assertEquals(PlaylistStatus.LOADING, Audio502274_PlaylistManager.getStatus(host.app));
        assertNull(Audio502274_PlaylistManager.getCurrentPlaylist());

        host.app.deleteFile(FILE);
        load(host, 0);
        assertEquals(PlaylistStatus.NOT_FOUND, Audio502274_PlaylistManager.getStatus(host.app));
    }

    /**
     * The list of the saved file: one track, under the id the screen builds its list with.
     */
    private static Playlist saved() {
        return new Playlist.PlaylistBuilder(ID, "Audio502274").setTracks(
                new String[]{"tone_b.wav"}, new String[]{"Saved B"}, new String[0],
                new String[0]).build();
    }

    /**
     * The titles repeat the URLs; the builder accepts the last two arrays empty.
     */
    private static Playlist playlist(String... urls) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("other", "Other");
        return builder.setTracks(urls, urls, new String[0], new String[0]).build();
    }

    /**
     * Hands the manager a playlist and has it SAVE, as the screen does.
     */
    private static void save(AppHost host, Playlist playlist) {
        Audio502274_PlaylistManager.setCurrentPlaylist(playlist);
        host.app.startService(new Intent(ACTION + "SAVE", null, host.app,
                Audio502274_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE));
        // Settles so the file is written before the caller continues.
        host.settle();
    }

    /**
     * maxAgeMillis is sent as MAX_AGE_MILLISECS; tests pass 0 to skip the age check or a day to
     * apply it.
     */
    private static void load(AppHost host, long maxAgeMillis) {
        host.app.startService(new Intent(ACTION + "LOAD", null, host.app,
                Audio502274_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis));
        host.settle();
    }

    /**
     * The fields are compared as a list, so each pair is matched by position and compared with its
     * own equals.
     */
    private static List<Object> fields(Playlist p) {
        return Arrays.asList(p.key, p.id, p.name, p.source, p.folder, p.playlistMode, p.expandMode,
                p.repeatMode, p.activityClass, p.items, p.shuffleOrder, p.currentIndex, p.position);
    }

    /**
     * Reads the file apart from the manager's static playlist, so assertions see only what is on
     * disk.
     */
    private static Playlist stored(Context context) throws Exception {
        Playlist.Storage storage = new Playlist.Storage();
        storage.load(context, FILE);
        return new Playlist(storage, context);
    }

    private static JSONObject file(Context context) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(context.getFileStreamPath(FILE).toPath()),
                StandardCharsets.UTF_8));
    }

    /**
     * MODE_PRIVATE replaces the whole file, not appends to it.
     */
    private static void write(Context context, JSONObject json) throws Exception {
        try (FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Makes the saved file two days old.
     */
    private static void age(Context context) throws Exception {
        JSONObject json = file(context);
        // Only the timestamp changes, moved back by 2 * DAY_IN_MILLIS; all other fields are kept.
        write(context, json.put("timestamp", json.getLong("timestamp") - 2 * DateUtils.DAY_IN_MILLIS));
    }

    private static void tap(AppHost host, Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /**
     * The item of the submenu that shows checked once the menu is prepared for showing.
     */
    private static int checked(Activity activity, int submenuId) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Prepared first because the activity sets the checks there; without it the menu could
        // show an outdated mode.
        activity.onPrepareOptionsMenu(menu);
        SubMenu submenu = menu.findItem(submenuId).getSubMenu();
        for (int i = 0; i < submenu.size(); i++) {
            if (submenu.getItem(i).isChecked()) {
                return submenu.getItem(i).getItemId();
            }
        }
        // 0 when no item of the submenu is checked.
        return 0;
    }

    private static List<String> rows(Activity activity) {
        // The RecyclerView is found as the parent of row 0, so at least one row must exist; only
        // children laid out are read.
        RecyclerView list = (RecyclerView) AppHost.row(activity, 0).getParent();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }
}
