/*
 * Exercises the app's track info dialog under Robolectric. Each test registers metadata with
 * ShadowMediaMetadataRetriever, or starts a local HTTP server that serves a station status page.
 * It then launches the app through AppHost, picks the context item on a playlist row and drains
 * pending work with settle before inspecting the newest dialog. The text helper reads a view only
 * after asserting that it is visible, and assertGone checks the hidden sections. Status page
 * parsing is also tested directly through ShoutcastInfo.parse.
 */
package com.music.ShirleySetiaSongs;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Asset track: the info dialog shows the asset's tags and the item's description,
     * hides the empty sections, and takes the item's title when the asset has none.
     */
    @Test
    public void assetTrackShowsItsTags() throws Exception {
        AppHost host = new AppHost();
        Activity activity = host.launch(null).get();
        // A descriptor's data source is named by its place in the package, so the test can name
        // the one the app opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor asset = activity.getAssets().openFd("tone_b.wav")) {
            // The transform set above receives only the descriptor and the offset, so this source
            // is keyed as "asset@" plus the start offset of tone_b.wav, the same key the app
            // builds from its own descriptor for that asset.
            DataSource source = DataSource.toDataSource(asset.getFileDescriptor(),
                    asset.getStartOffset(), asset.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "An Artist");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "An Album");
        }

        // Row 1 of the default playlist is the Tone B item, and no title tag was registered for
        // its asset, so the title at 62 comes from the item.
        trackInfo(host, activity, 1);

        Dialog dialog = infoDialog();
        assertEquals("Tone B", text(dialog, R.id.title_text));
        assertEquals("An Artist", text(dialog, R.id.artist_text));
        assertEquals("An Album", text(dialog, R.id.album_text));
        assertEquals("A one-second 554 Hz tone.", text(dialog, R.id.description_text));
        // No year was registered, and the station section stays hidden for an asset track.
        assertGone(dialog, R.id.year_heading, R.id.year_line, R.id.year_text,
                R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
    }

    /**
     * Remote file: its tags are read from its url, the title tag winning over the item's.
     */
    @Test
    public void remoteFileShowsItsTags() throws Exception {
        String url = "http://127.0.0.1:9/track.mp3";
        // Metadata is keyed by the url string and registered before launch. The title tag here
        // overrides the item's title "Live".
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_TITLE, "Tagged Title");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_YEAR, "1999");
        AppHost host = new AppHost();
        Activity activity = launchWith(host, url, "REMOTE");

        trackInfo(host, activity, 0);

        Dialog dialog = infoDialog();
        assertEquals("Tagged Title", text(dialog, R.id.title_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertGone(dialog, R.id.artist_text, R.id.album_text, R.id.shoutcast_text);
    }

    /**
     * Live stream: the station's status page at the stream's host and port fills the
     * station lines, and its icy-name joins the title.
     */
    @Test
    public void liveStreamShowsStationStatus() throws Exception {
        // The body fields are read in order as current 3, online 1, peak 10, max 100, unique 5 and
        // bitrate 128, which gives "Listeners: 3 (5 unique)" and "Bitrate: 128 kbps" at 106.
        HttpServer server = statusServer("<html><body>3,1,10,100,5,128,Song</body></html>",
                new AtomicInteger());
        try {
            AppHost host = new AppHost();
            // The server only answers "/7.html", so the status page must be requested at the
            // stream's host and port rather than at its path.
            Activity activity = launchWith(host, streamUrl(server), "LIVE");

            trackInfo(host, activity, 0);

            Dialog dialog = infoDialog();
            // The expected strings are joined with the platform line separator because the dialog
            // text uses it.
            String nl = System.getProperty("line.separator");
            // The item title and the icy-name header "Test FM" are separated by a blank line.
            assertEquals("Live" + nl + nl + "Test FM", text(dialog, R.id.title_text));
            assertEquals("Station is online" + nl + "Listeners: 3 (5 unique)" + nl
                            + "Peak listeners: 10" + nl + "Max listeners: 100" + nl
                            + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
            assertEquals("A stream", text(dialog, R.id.description_text));
        } finally {
            // The server is stopped in finally so that a failed assertion does not leave it
            // running.
            server.stop(0);
        }
    }

    /**
     * Live stream with an unreadable status page: the plain item info shows, and the next
     * request, even after the activity is recreated, shows it again without fetching the page.
     */
    @Test
    public void badStatusPageIsNotFetchedAgain() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer server = statusServer("<html><body>Not a status page</body></html>", hits);
        try {
            AppHost host = new AppHost();
            // The playlist is saved apart from launch so the controller can be kept and used to
            // recreate the activity.
            saveOneTrack(host, streamUrl(server), "LIVE");
            ActivityController<? extends Activity> controller = host.launch(null);
            for (int request = 1; request <= 2; request++) {
                trackInfo(host, controller.get(), 0);

                Dialog dialog = infoDialog();
                assertEquals("Live", text(dialog, R.id.title_text));
                assertGone(dialog, R.id.shoutcast_heading, R.id.shoutcast_text);
                // The count stays at 1 on both passes: the first request fetches the page and
                // fails to parse it, and the second reuses that result even on a new activity
                // instance.
                assertEquals(1, hits.get());
                // Cancelling closes the dialog before recreation, so on the next pass infoDialog
                // sees a newly shown dialog.
                dialog.cancel();
                controller.recreate();
                host.settle();
            }
        } finally {
            server.stop(0);
        }
    }

    /**
     * Cancelling the progress dialog cancels the fetch the activity holds, so no info
     * dialog follows and the dialog can be asked for again.
     */
    @Test
    public void cancellingProgressCancelsFetch() throws Exception {
        AppHost host = new AppHost();
        Activity activity = host.launch(null).get();
        List<Runnable> queued = new ArrayList<>();
        // Each AsyncTask's work is held in the list instead of running, which keeps the fetch
        // pending while the progress dialog shows.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);

        trackInfo(host, activity, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals(1, queued.size());
        progress.cancel();
        host.settle();
        queued.remove(0).run();
        host.settle();

        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
        // Tasks are run inline again, so the second request completes within settle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        trackInfo(host, activity, 0);
        // Row 0 of the default playlist is the Tone A item.
        assertEquals("Tone A", text(infoDialog(), R.id.title_text));
    }

    /**
     * The status page rules: the seven fields of a page's body (the song title may hold commas),
     * a missing station name taken as empty; a page of any other form gives null.
     */
    @Test
    public void statusPageParsing() {
        // The song field "A, B, C" holds commas yet still parses, and the null station name comes
        // back as "".
        ShoutcastInfo info = ShoutcastInfo.parse(
                "<html><head></head><body>7,0,9,50,6,64,A, B, C</body></html>", null);
        assertEquals(7, info.currentListeners);
        assertEquals(0, info.online);
        assertEquals(9, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(6, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("", info.getStationName());

        // The parse rejects a page with no body tags, one with no closing tag, one with six fields
        // and one with a non-numeric online field.
        assertNull(ShoutcastInfo.parse("7,0,9,50,6,64,Song", "FM"));
        assertNull(ShoutcastInfo.parse("<body>7,0,9,50,6,64,Song", "FM"));
        assertNull(ShoutcastInfo.parse("<body>7,0,9,50,6,Song</body>", "FM"));
        assertNull(ShoutcastInfo.parse("<body>7,on,9,50,6,64,Song</body>", "FM"));
    }

    /**
     * Saves a playlist of one track of that source, "Live" described "A stream", and launches the
     * app, which loads it.
     */
    private static Activity launchWith(AppHost host, String url, String source) throws Exception {
        saveOneTrack(host, url, source);
        return host.launch(null).get();
    }

    private static void saveOneTrack(AppHost host, String url, String source) throws Exception {
        host.savePlaylist(new AudioItem(url, "Live", "A stream", AudioItem.Source.valueOf(source)));
    }

    /**
     * A station server on this machine whose "/7.html" answers with the page, counting requests.
     */
    private static HttpServer statusServer(String page, AtomicInteger hits) throws Exception {
        // Port 0 lets the system pick a free port, which streamUrl reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // This header carries the station name that the dialog adds to the title.
            exchange.getResponseHeaders().add("icy-name", "Test FM");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static String streamUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /**
     * Long-presses the row and picks Track info, as the framework does.
     */
    private static void trackInfo(AppHost host, Activity activity, int row) {
        // Selecting the entry only starts the request. The settle call runs the fetch and shows
        // the resulting dialog.
        activity.onContextItemSelected(AppHost.rowEntry(activity, row, 6));
        host.settle();
    }

    private static Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The progress dialog is excluded, so the assertion fails if the fetch is still pending.
        assertTrue(dialog.isShowing() && !(dialog instanceof ProgressDialog));
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Visibility is asserted first, so the text of a hidden section is never taken as a
        // result.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private static void assertGone(Dialog dialog, int... ids) {
        for (int id : ids) {
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
    }
}
