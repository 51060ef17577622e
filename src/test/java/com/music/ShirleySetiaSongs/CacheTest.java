/*
 * Drives the audio cache end to end under Robolectric, against an HTTP server on a free loopback
 * port that answers every path with the same short audio body. Paths starting with /page instead
 * get an HTML page, and paths starting with /slow are held until the test opens a latch. Each test
 * saves a playlist of remote tracks through launch, then picks row context-menu entries or sends
 * service intents and downloader broadcasts. It then checks item states, files on disk and the
 * saved cache map. host.settle follows each step so that started services and queued main-thread
 * work finish before the asserts read anything.
 */
package com.music.ShirleySetiaSongs;

import static com.music.ShirleySetiaSongs.CacheItem.CacheState.CANCELLED;
import static com.music.ShirleySetiaSongs.CacheItem.CacheState.DOWNLOADED;
import static com.music.ShirleySetiaSongs.CacheItem.CacheState.DOWNLOADING;
import static com.music.ShirleySetiaSongs.CacheItem.CacheState.ERROR;
import static com.music.ShirleySetiaSongs.CacheItem.CacheState.READY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Downloads and the audio cache: the row menu, AudioCacheService,
 * FileDownloader and the cache map's loader, saver and updater, with tracks on a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of every action, broadcast and extra name built by launch, send and event.
     */
    private static final String P = "com.music.ShirleySetiaSongs.";
    /**
     * Body of every non-page response; comparing a cached file's length to it shows the download
     * wrote every byte.
     */
    private static final byte[] TRACK = "ID3 not really an mp3".getBytes();
    /**
     * Counted down by the server thread when a /slow request arrives, so the test knows the
     * download is blocked mid-request.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * The /slow handler waits on this for up to 20 seconds before answering; the cancel test and
     * stopServer open it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Error broadcasts caught by the receiver that launch registers, in arrival order; tests read
     * the first or the last.
     */
    private final List<Intent> heard = new ArrayList<>();
    private HttpServer server;
    /**
     * URL prefix with the chosen port and a trailing slash; every track URL and cache key is base
     * plus the track name.
     */
    private String base;
    private AppHost host;
    private ActivityController<? extends Activity> controller;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when building base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/slow")) {
                requested.countDown();
                try {
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            boolean html = path.startsWith("/page");
            byte[] body = html ? "<html></html>".getBytes() : TRACK;
            exchange.getResponseHeaders().set("Content-Type",
                    html ? "Text/HTML; charset=utf-8" : "audio/mpeg");
            // The length is fixed from the body, so the response is sent with a known
            // Content-Length rather than chunked.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A thread pool lets other requests be served while a /slow handler is blocked on the
        // latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        // Opening the latch first lets any waiting /slow handler return at once instead of holding
        // its thread for up to 20 seconds.
        release.countDown();
        server.stop(0);
    }

    /** Saves a playlist of the named remote tracks, as an earlier run would, and starts the app. */
    private Activity launch(String... names) throws Exception {
        AudioItem[] items = new AudioItem[names.length];
        for (int i = 0; i < names.length; i++) {
            items[i] = new AudioItem(base + names[i], names[i], "", AudioItem.Source.REMOTE);
        }
        host = new AppHost();
        // Saved before launch so that the activity starts up with exactly these rows.
        host.savePlaylist(items);
        // Registered before launch so that errors reported during start-up are caught;
        // missingCacheFiles reads the first of them.
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        // Kept so that entry, pick and the lifecycle calls in the tests all reach the same
        // activity.
        controller = host.launch(null);
        return controller.get();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /** The row's context menu entry of that group, built through the row as Android does. */
    private MenuItem entry(int row, int group) {
        // Null means the row's menu does not offer that group, which the tests use to check which
        // entries are shown.
        return AppHost.rowEntry(controller.get(), row, group);
    }

    private void pick(int row, int group) {
        MenuItem item = entry(row, group);
        assertNotNull("menu group " + group, item);
        controller.get().onContextItemSelected(item);
        // Settling after the selection lets the service started by the entry finish its work
        // before the caller asserts.
        host.settle();
    }

    private CacheItem.CacheState state(String name) {
        return cache().getItem(base + name).state;
    }

    private File cached(String name) {
        return new File(cache().getFilePath(base + name));
    }

    /** Download fetches the track into the cache, then Delete removes it. */
    @Test
    public void downloadThenDelete() throws Exception {
        launch("a.mp3");
        // No file is cached yet, so the Delete entry is not offered.
        assertNull(entry(0, 19));
        pick(0, 12);
        assertEquals(DOWNLOADED, state("a.mp3"));
        assertEquals(TRACK.length, cached("a.mp3").length());
        pick(0, 19);
        assertFalse(cached("a.mp3").exists());
        // Deleting returns the item to READY rather than removing it, and the Delete entry
        // disappears again.
        assertEquals(READY, state("a.mp3"));
        assertNull(entry(0, 19));

        // A deletion that ends after the service is gone is still recorded in its map.
        pick(0, 12);
        // onDestroy runs before settle lets the deletion finish, so the check goes through the
        // static getCacheMap with the shared file name instead of the destroyed service.
        cache().deleteCachedFile(base + "a.mp3");
        cache().onDestroy();
        host.settle();
        assertFalse(AudioCacheService.getCacheMap("audio_cache.dat").isCached(base + "a.mp3"));
    }

    /** Download and play plays the track from the cache once it is downloaded. */
    @Test
    public void downloadAndPlayPlaysFromCache() throws Exception {
        launch("a.mp3", "b.mp3");
        pick(1, 11);
        // Advancing the main looper's clock by 100 ms runs the work that is posted with a delay
        // between the download ending and playback starting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        host.settle();
        AudioService audio = host.service(AudioService.class);
        assertTrue(cached("b.mp3").exists());
        assertTrue(audio.isPlaying());
        assertEquals(base + "b.mp3", audio.getCurrentItem().url);
        // Not streaming shows that playback reads the cached file rather than the URL.
        assertFalse(audio.isStreaming());
    }

    /** Cancel download stops a download that is running and leaves no file. */
    @Test
    public void cancelStopsRunningDownload() throws Exception {
        launch("slow.mp3");
        assertNull(entry(0, 13));
        // Selected without settling, so the download's start intent stays queued and is passed on
        // by hand.
        controller.get().onContextItemSelected(entry(0, 12));
        // The download blocks in the server, so the downloader's requests are handed over here.
        FileDownloader downloader = host.service(FileDownloader.class);
        // The start ids 1 and 2 are given in the order the two requests were made.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // Waiting until the server holds the request guarantees the download is in progress; the
        // test fails if that takes more than 10 seconds.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // Idling the main looper delivers the downloading broadcast that moves the item to
        // DOWNLOADING.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DOWNLOADING, state("slow.mp3"));
        controller.get().onContextItemSelected(entry(0, 13));
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        // Released only after the cancel has been handed over, so the response completes after the
        // download was cancelled.
        release.countDown();
        host.settle();
        assertEquals(CANCELLED, state("slow.mp3"));
        assertFalse(cached("slow.mp3").exists());
        // Once cancelled, neither Cancel nor Delete is offered.
        assertNull(entry(0, 13));
        assertNull(entry(0, 19));
    }

    /**
     * The cache state is saved and loaded on the next start; the activity's own cache
     * file is merged into the shared one, whose entries win, and deleted.
     */
    @Test
    public void cacheSurvivesRestartAndActivityFileIsMerged() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setState(base + "a.mp3", CANCELLED);
        shared.write(app, "audio_cache.dat");
        AudioCacheMap own = new AudioCacheMap(null);
        // The activity's own map lists a as merged and gives b a path whose file is created below,
        // so after the merge b has a file to delete while a keeps the shared CANCELLED state.
        own.setMerged(base + "a.mp3", true);
        own.setMerged(base + "b.mp3", true);
        own.setPath(base + "b.mp3", "b.mp3");
        new File(own.getDirectory()).mkdirs();
        new File(own.getFilePath("b.mp3")).createNewFile();
        own.write(app, "Audio502274_cache.dat");
        launch("a.mp3", "b.mp3");
        // The shared entry for a wins over the own map's entry.
        assertEquals(CANCELLED, state("a.mp3"));
        assertNull(entry(0, 19));
        assertNotNull(entry(1, 19));
        assertFalse(app.getFileStreamPath("Audio502274_cache.dat").exists());
        pick(0, 12);
        // A full teardown, so the second launch has to rebuild its state from the saved map.
        controller.pause().stop().destroy();

        launch("a.mp3", "b.mp3");
        // The download made before the teardown was saved and is loaded again.
        assertEquals(DOWNLOADED, state("a.mp3"));
        assertNotNull(entry(0, 19));
        assertNotNull(entry(1, 19));
        // With the activity's own file deleted by the first start, the second start records it as
        // not found.
        assertTrue(AudioCacheService.isNotFound(app, "Audio502274_cache.dat"));
    }

    /** The row entries Play, Pause, Reset and Stop drive the audio service. */
    @Test
    public void rowPlaybackEntries() throws Exception {
        launch("a.mp3", "b.mp3");
        AudioService audio = host.service(AudioService.class);
        // Nothing is playing, so no row offers Pause.
        assertNull(entry(1, 16));
        pick(1, 14);
        // Advancing the clock by 300 ms lets delayed playback work run before settling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        host.settle();
        assertTrue(audio.isPlaying());
        assertEquals(base + "b.mp3", audio.getCurrentItem().url);
        // Pause is offered only on the row that is playing.
        assertNull(entry(0, 16));
        pick(1, 16);
        assertTrue(audio.isPaused());
        // A nonzero progress is set so that Reset visibly zeroes both the position and the item's
        // progress.
        cache().setProgress(base + "b.mp3", 40);
        pick(1, 18);
        assertEquals(0, audio.getPosition());
        assertEquals(0, cache().getItem(base + "b.mp3").progress);
        pick(1, 17);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
    }

    /**
     * Builds an explicit intent to AudioCacheService, adds the optional extra, starts it and
     * settles.
     */
    private void send(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null,
                host.app, AudioCacheService.class);
        if (extra != null) {
            intent.putExtra(P + "extra." + extra, value);
        }
        host.app.startService(intent);
        host.settle();
    }

    /** AudioCacheService's intents DOWNLOAD, DELETE, SAVE_CACHE and LOAD_CACHE. */
    @Test
    public void cacheServiceIntents() throws Exception {
        launch("a.mp3");
        Context app = host.app;
        String a = base + "a.mp3";
        send("DOWNLOAD", "FROM_URI", a);
        assertTrue(cached("a.mp3").exists());
        // A finished download is written to the shared map file at once.
        assertTrue(AudioCacheMap.read(app, "audio_cache.dat").isCached(a));
        // A track already in the cache starts no download and leaves no notification up.
        send("DOWNLOAD", "FROM_URI", a);
        // Starting no download must still leave the foreground state, or the notification would
        // stay up.
        assertTrue(shadowOf(cache()).isForegroundStopped());
        send("DELETE", "FROM_URI", a);
        assertFalse(cached("a.mp3").exists());
        // DELETE removes the file, but the saved map still lists the track until SAVE_CACHE writes
        // it out.
        assertTrue(AudioCacheMap.read(app, "audio_cache.dat").isCached(a));
        send("SAVE_CACHE", null, null);
        assertFalse(AudioCacheMap.read(app, "audio_cache.dat").isCached(a));
        // The saved file is edited directly, so LOAD_CACHE must replace the service's map with it:
        // c becomes ready, and a stays READY because its file is gone.
        AudioCacheMap other = AudioCacheMap.read(app, "audio_cache.dat");
        other.setState(base + "c.mp3", DOWNLOADED);
        other.write(app, "audio_cache.dat");
        send("LOAD_CACHE", null, null);
        assertTrue(cache().isReady(base + "c.mp3"));
        assertEquals(READY, state("a.mp3"));
    }

    /**
     * Stands in for the downloader's broadcast; the target path is never opened, and only its last
     * name part ends up in the map.
     */
    private void event(String action, String url, String cacheFile) {
        Intent intent = new Intent(P + "FileDownloader.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(P + "extra.FROM_URI", base + url);
        intent.putExtra(P + "extra.TO_PATH", "/x/" + url);
        intent.putExtra(P + "extra.AUDIO_CACHE_FILENAME", cacheFile);
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(intent);
        host.settle();
    }

    /**
     * The downloader receiver: an event for another cache file is acted on only for a track this
     * cache holds, a finished one goes to that file through the updater. Each download counts
     * once; the last end saves and drops the notification; a stray end does not carry over.
     */
    @Test
    public void downloaderEventGuardsAndActiveCount() throws Exception {
        launch("a.mp3");
        AudioCacheService service = cache();
        // x is not in this service's cache, so events aimed at another cache file change nothing
        // here.
        event("DOWNLOADING", "x.mp3", "other.dat");
        assertFalse(service.isReady(base + "x.mp3"));
        event("DOWNLOADED", "x.mp3", "other.dat");
        assertFalse(service.isReady(base + "x.mp3"));
        // The finished download is written into other.dat, with its path placed under that map's
        // directory.
        AudioCacheMap other = AudioCacheMap.read(host.app, "other.dat");
        assertTrue(other.isCached(base + "x.mp3"));
        assertEquals(other.getDirectory() + "/x.mp3", other.getFilePath(base + "x.mp3"));

        // b is requested twice, yet the checks below show it is counted once: after a ends one
        // download is still active, and b's end is the last.
        service.download(base + "a.mp3");
        service.download(base + "b.mp3");
        service.download(base + "b.mp3");
        // The downloads never run; their ends are sent here.
        shadowOf(host.app).clearStartedServices();
        event("DOWNLOADED", "a.mp3", "audio_cache.dat");
        assertFalse(shadowOf(service).isForegroundStopped());
        // While a download is still active the map is not saved yet.
        assertFalse(host.app.getFileStreamPath("audio_cache.dat").exists());
        event("ERROR", "b.mp3", "audio_cache.dat");
        // The last end stops the foreground state and saves the map, which now holds a.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(AudioCacheMap.read(host.app, "audio_cache.dat").isCached(base + "a.mp3"));
        // A stray end for b after it already ended; c and d then show that it did not lower the
        // count, since c's end still leaves d active.
        event("CANCELLED", "b.mp3", "audio_cache.dat");
        service.download(base + "c.mp3");
        service.download(base + "d.mp3");
        shadowOf(host.app).clearStartedServices();
        event("DOWNLOADED", "c.mp3", "audio_cache.dat");
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    /** A track served as an HTML page is refused: an error, no file, the download ended. */
    @Test
    public void refusesHtml() throws Exception {
        launch("page.mp3");
        pick(0, 12);
        assertEquals(ERROR, state("page.mp3"));
        assertFalse(cached("page.mp3").exists());
        // The last error heard carries the response's content type in its FILE extra.
        assertTrue(heard.get(heard.size() - 1).getStringExtra(
                P + "extra.FILE").contains("Text/HTML"));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    /**
     * Missing cache files: a first start reports the shared one and marks the activity's one
     * not found; a downloaded track whose file is gone is no longer offered for deletion once the
     * activity is back, and streams.
     */
    @Test
    public void missingCacheFiles() throws Exception {
        launch("a.mp3");
        // The first error heard is the one reported for the shared file at start-up.
        assertEquals("", heard.get(0).getStringExtra(P + "extra.FILE"));
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio502274_cache.dat"));
        pick(0, 12);
        // The file is removed behind the service's back, so the map still lists the track as
        // downloaded.
        assertTrue(cached("a.mp3").delete());
        // Stopping and restarting keeps the same activity, and coming back makes it check the
        // cached files again.
        controller.pause().stop();
        controller.restart().resume();
        host.settle();
        assertNull(entry(0, 19));
        pick(0, 14);
        // With no file left, Play streams the track from its URL.
        assertTrue(host.service(AudioService.class).isStreaming());
    }
}
