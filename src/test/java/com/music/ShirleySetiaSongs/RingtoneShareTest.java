/*
 * Robolectric tests of a row's ringtone, notification, alarm and share entries and of the Share
 * menu item. A DeviceMediaStore registered under the "media" authority records the rows the app
 * inserts, while a local receiver collects the service's outcome broadcasts into outcomes. Each
 * test launches the activity, optionally with a saved playlist, then builds a row's context menu
 * and selects an entry by group. It settles so the service runs, and then checks the default sound
 * through RingtoneManager, the copied file, toasts and started intents. Storage, write-settings
 * and phone state are set through Robolectric shadows before or between steps.
 */
package com.music.ShirleySetiaSongs;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static android.os.Environment.DIRECTORY_ALARMS;
import static android.os.Environment.DIRECTORY_NOTIFICATIONS;
import static android.os.Environment.DIRECTORY_RINGTONES;
import static android.provider.MediaStore.Audio.AudioColumns.IS_ALARM;
import static android.provider.MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
import static android.provider.MediaStore.Audio.AudioColumns.IS_RINGTONE;
import static android.provider.MediaStore.MediaColumns.DATA;
import static android.provider.MediaStore.MediaColumns.MIME_TYPE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Setting a track as ringtone, notification sound or alarm and sharing a track.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    /**
     * Stands for the device's media store: keeps the rows the app adds, answers a row's MIME type
     * and opens its file.
     */
    static class DeviceMediaStore extends ContentProvider {
        /**
         * Rows keyed by the id handed out at insert; ids count up from 1 and are never reused
         * after a delete.
         */
        final Map<Long, ContentValues> rows = new HashMap<>();
        private long lastId;

        /**
         * The id is the URI's last path segment; returns null for an id never inserted or already
         * deleted.
         */
        ContentValues row(Uri uri) {
            return rows.get(ContentUris.parseId(uri));
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.put(++lastId, values);
            return ContentUris.withAppendedId(uri, lastId);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Ignores the URI and the selection and removes every row whose DATA equals args[0];
            // it returns 1 whether one or several go, and setting a track again relies on this to
            // replace its row.
            return rows.values().removeIf(row -> args[0].equals(row.getAsString(DATA))) ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            // The MIME type given at insert is returned for the row.
            return row(uri).getAsString(MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file path stored in DATA read-only, whatever mode is asked for.
            return ParcelFileDescriptor.open(new File(row(uri).getAsString(DATA)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private AppHost host;
    private Audio502274 activity;
    /**
     * Kept as a field so tests can inspect the rows the app inserted.
     */
    private final DeviceMediaStore media = new DeviceMediaStore();
    /** The service's broadcasts: action name and error message. */
    private final List<String> outcomes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Writing to the public directories needs mounted storage; the refusal test later switches
        // it to read-only.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MediaStore URIs use the "media" authority, so the app's inserts, type queries and file
        // opens reach this object.
        ShadowContentResolver.registerProviderInternal("media", media);
        IntentFilter filter = new IntentFilter("com.music.ShirleySetiaSongs.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.music.ShirleySetiaSongs.SetRingtoneService.ERROR");
        // IntentFilter matching requires every category of an intent to be in the filter, so
        // broadcasts carrying DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The regex drops everything up to the last dot, leaving RINGTONE_SET or ERROR,
                // followed by the message or "null" when there is none.
                outcomes.add(intent.getAction().replaceAll(".*\\.", "") + " "
                        + intent.getStringExtra("com.music.ShirleySetiaSongs.extra.ERROR_MESSAGE"));
            }
        }, filter);
    }

    /**
     * Launches the app; with items ("url|title|source|album|artist|year"), first writes them as
     * the saved playlist it loads.
     */
    private void launch(String... items) throws Exception {
        // With no items the app's own list is shown; the first test expects rows 0 to 2 to be the
        // assets tone_a.wav, tone_b.wav and tone_c.wav.
        if (items.length > 0) {
            AudioItem[] saved = new AudioItem[items.length];
            for (int i = 0; i < items.length; i++) {
                // The limit -1 keeps trailing empty parts, so "url|T|REMOTE|||" gives six parts;
                // without it, part[3] to part[5] would be out of bounds.
                String[] part = items[i].split("\\|", -1);
                // The source must be an AudioItem.Source name such as ASSET, REMOTE or LIVE, or
                // valueOf throws.
                saved[i] = new AudioItem(part[0], part[1], "", AudioItem.Source.valueOf(part[2]));
                saved[i].album = part[3];
                saved[i].artist = part[4];
                saved[i].year = part[5];
            }
            host.savePlaylist(saved);
        }
        activity = (Audio502274) host.launch(null).get();
    }

    private View row(int i) {
        return AppHost.row(activity, i);
    }

    /**
     * Builds the row's context menu as a long press does.
     */
    private Menu menu(int i) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Fills the menu through the listener registered for the row, which is the activity.
        row(i).createContextMenu(menu);
        return menu;
    }

    /**
     * Picks the menu's entry of that group as the framework does; false when there is none.
     */
    private boolean pick(Menu menu, int group) {
        // Takes the first item of the group; the tests use 1 for ringtone, 2 for notification, 3
        // for alarm and 4 for a row's Share.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                host.settle();
                return true;
            }
        }
        return false;
    }

    private void pick(int row, int group) {
        assertTrue(pick(menu(row), group));
    }

    /**
     * Asserts the device's default of that type is the file named so in the folder, holding
     * bytes (an asset's when null) and registered as that kind of sound.
     */
    private void assertDefault(int type, String folder, String flag, String name, byte[] bytes)
            throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        // The default URI is resolved to the row this store recorded; DATA must be the public
        // folder plus the name, and the flag must be true.
        ContentValues row = media.row(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        assertEquals(file.getAbsolutePath(), row.getAsString(DATA));
        assertTrue(row.getAsBoolean(flag));
        if (bytes == null) {
            // For an asset track the expected bytes are those of the asset with the same name.
            try (InputStream in = host.app.getAssets().open(name)) {
                bytes = in.readAllBytes();
            }
        }
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }

    private void setCanWriteSettings(boolean allowed) {
        // The errored mode is what the app sees as write-settings denied; allowed restores it.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Answers the storage permission request as the system's permission screen does.
     */
    private void answerPermissionRequest(int result) {
        // Robolectric records the permission request as an activity started for result; answering
        // it this way reaches the activity's permission result handling.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        host.settle();
    }

    private String sharedText() {
        // Expects the share to start ACTION_SEND itself, with no chooser around it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * With write-settings (Robolectric's default) and storage allowed, each row entry
     * makes its track the device's ringtone, notification sound or alarm; setting a track again
     * replaces its media entry.
     */
    @Test
    public void eachEntrySetsTheTrackAsThatDefault() throws Exception {
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        launch();
        // Rows 0, 1 and 2 get groups 1, 2 and 3, then row 0 is set as ringtone again.
        pick(0, 1);
        pick(1, 2);
        pick(2, 3);
        pick(0, 1);
        assertDefault(TYPE_RINGTONE, DIRECTORY_RINGTONES, IS_RINGTONE, "tone_a.wav", null);
        assertDefault(TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS, IS_NOTIFICATION, "tone_b.wav", null);
        assertDefault(TYPE_ALARM, DIRECTORY_ALARMS, IS_ALARM, "tone_c.wav", null);
        // Four sets but three rows: the repeat deletes the earlier row with the same path before
        // inserting.
        assertEquals(3, media.rows.size());
        assertEquals(List.of("RINGTONE_SET null", "RINGTONE_SET null", "RINGTONE_SET null",
                "RINGTONE_SET null"), outcomes);
    }

    /**
     * Without write-settings the confirm dialog opens the system screen (request 50), and
     * coming back with it allowed goes on to set the sound.
     */
    @Test
    public void withoutWriteSettingsTheSystemScreenComesFirst() throws Exception {
        setCanWriteSettings(false);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        launch();
        pick(2, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
        assertEquals(Uri.parse("package:com.music.ShirleySetiaSongs"), screen.intent.getData());
        assertEquals(50, screen.requestCode);
        // Nothing is written before the user comes back from the screen.
        assertTrue(media.rows.isEmpty());

        setCanWriteSettings(true);
        // The screen answers RESULT_CANCELED, so the app must go on from the permission it checks
        // again, not from the result code.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        host.settle();
        assertDefault(TYPE_ALARM, DIRECTORY_ALARMS, IS_ALARM, "tone_c.wav", null);
    }

    /**
     * Storage permission: an entry asks for it under request code 3 (alarm); a refusal sets
     * nothing, and a grant sets sound type 4.
     */
    @Test
    public void storagePermissionAnswerDecides() throws Exception {
        // No storage grant here, so the entry asks for it.
        launch();
        pick(2, 3);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertTrue(media.rows.isEmpty());

        // A second pick asks again after the refusal.
        pick(2, 3);
        // Granted in the shadow before answering, because the app checks the permission separately
        // from the reply's extras.
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertDefault(TYPE_ALARM, DIRECTORY_ALARMS, IS_ALARM, "tone_c.wav", null);
    }

    /**
     * The service downloads a remote track into the shared folder and sets it; one the server
     * lacks is broadcast as ERROR and sets nothing.
     */
    @Test
    public void remoteTrackIsDownloadedOrReportedAsError() throws Exception {
        byte[] tone = "RIFF remote tone".getBytes(StandardCharsets.US_ASCII);
        // Port 0 gets a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /r.wav is served; any other path gets the server's 404, and HttpURLConnection
        // throws FileNotFoundException for that.
        server.createContext("/r.wav", exchange -> {
            exchange.sendResponseHeaders(200, tone.length);
            exchange.getResponseBody().write(tone);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
            launch(base + "/r.wav|R|REMOTE|||", base + "/missing.wav|M|REMOTE|||");
            pick(0, 2);
            // The file is named after the URL's last path segment and holds the served bytes.
            assertDefault(TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS, IS_NOTIFICATION, "r.wav", tone);
            pick(1, 3);
            // The failed download leaves one row and no alarm default.
            assertEquals(1, media.rows.size());
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
            // The error message is the exception's toString, including the missing URL.
            assertEquals(List.of("RINGTONE_SET null",
                    "ERROR java.io.FileNotFoundException: " + base + "/missing.wav"), outcomes);
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop(0);
        }
    }

    /**
     * The refusals: a live stream, a ringtone without telephony (whose entry the menu then
     * leaves out) and storage not mounted read-write each show their message and set nothing.
     */
    @Test
    public void refusalsShowTheirMessage() throws Exception {
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        launch("tone_a.wav|Tone A|ASSET|||", "http://example.com/live|Radio|LIVE|||");
        // Row 1 is the LIVE item, refused as notification sound.
        pick(1, 2);
        assertEquals("A live stream cannot be set as notification sound",
                ShadowToast.getTextOfLatestToast());

        // The menu is built while the device still has telephony, so it still holds the ringtone
        // entry.
        Menu menu = menu(0);
        shadowOf(host.app.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertTrue(pick(menu, 1));
        assertEquals("This device has no phone, so it has no ringtone",
                ShadowToast.getTextOfLatestToast());
        // A menu built after the phone type is NONE leaves the ringtone entry out.
        assertFalse(pick(menu(0), 1));

        // Read-only storage is refused just like missing storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        pick(0, 3);
        assertEquals("Without external storage no alarm sound can be set",
                ShadowToast.getTextOfLatestToast());
        assertTrue(media.rows.isEmpty());
    }

    /**
     * The Share menu item sends the activity title before anything plays, what plays (with
     * a remote url) while it plays, and the current row once stopped (a row's Share: below).
     */
    @Test
    public void shareSendsWhatPlaysElseTheCurrentRowElseTheTitle() throws Exception {
        launch("http://example.com/s.mp3|S|REMOTE|Album||");
        // clickMenuItem returns true when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        assertEquals("Listening to Shirley Setia Songs", sharedText());

        row(0).performClick();
        host.settle();
        // Gives delayed main-thread work, such as the start of playback, 100 ms to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        host.settle();
        shadowOf(activity).clickMenuItem(R.id.share);
        // While playing, the text holds the title and URL but no album.
        assertEquals("Listening to S http://example.com/s.mp3", sharedText());

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        shadowOf(activity).clickMenuItem(R.id.share);
        // Once stopped, the current row's full text is used, album included.
        assertEquals("Listening to S (Album) http://example.com/s.mp3", sharedText());
    }

    /**
     * The row's Share and formatItemText: "title (album, artist, year)" from the parts present,
     * a remote item's url appended, and the url alone without a title.
     */
    @Test
    public void rowShareFormatsTheItemsParts() throws Exception {
        launch("tone_a.wav|A|ASSET|Album|Artist|2001", "tone_a.wav|B|ASSET|Album|Artist|",
                "tone_a.wav|C|ASSET|Album||2001", "tone_a.wav|D|ASSET||Artist|2001",
                "tone_a.wav|E|ASSET|Album||", "tone_a.wav|F|ASSET||Artist|",
                "http://example.com/g.mp3|G|REMOTE|||2001", "http://example.com/live|H|LIVE|||",
                "http://example.com/i.mp3||REMOTE|||");
        // Each expected text keeps the parts present in order, album, artist, year, separated by
        // commas; REMOTE and LIVE items add the URL, and an empty title leaves the URL alone.
        String[] expected = {"A (Album, Artist, 2001)", "B (Album, Artist)", "C (Album, 2001)",
                "D (Artist, 2001)", "E (Album)", "F (Artist)", "G (2001) http://example.com/g.mp3",
                "H http://example.com/live", "http://example.com/i.mp3"};
        for (int row = 0; row < expected.length; row++) {
            pick(row, 4);
            assertEquals("Listening to " + expected[row], sharedText());
        }
    }
}
