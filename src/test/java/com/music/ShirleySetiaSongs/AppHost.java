/*
 * Builds a fresh host for each test: it clears static state left by earlier tests, makes
 * AsyncTasks synchronous and registers the cache and audio services for binding. Services are
 * built lazily, one per class, and kept in a map, so binding, started intents and test code all
 * reach the same instance. launch starts the launcher activity. settle drains the main and
 * background loopers, then delivers one started-service intent per round, repeating until none
 * remain.
 */
package com.music.ShirleySetiaSongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Does for the app under Robolectric what Android does on a device: one live instance of each
 * service, bound services handed to their clients, started intents delivered to onStartCommand,
 * and the media player answering every source with a one-second track. AsyncTasks run at once on
 * the thread that executes them.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, which is what a started intent's component carries.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Counts delivered start intents, so each onStartCommand gets a new, larger id, as on a
     * device.
     */
    private int startId;

    AppHost() throws Exception {
        // The app's static state outlives a test in Robolectric's class loader; a device starts
        // each run with none.
        for (Field field : new Field[]{LocalBroadcastManager.class.getDeclaredField("mInstance"),
                AudioCacheService.class.getDeclaredField("cacheMaps")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        Audio502274_PlaylistManager.setCurrentPlaylist(null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A one-second duration with no preparation delay, so prepare completes without the clock
        // moving.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // AudioService is registered under both its START and PLAY actions, so whichever one a
        // client binds with, it gets the same instance's binder.
        bind(AudioCacheService.class, "com.music.ShirleySetiaSongs.AudioCache.action.START");
        bind(AudioService.class, "com.music.ShirleySetiaSongs.audio.action.START");
        bind(AudioService.class, "com.music.ShirleySetiaSongs.audio.action.PLAY");
    }

    /**
     * Hands the service's binder to a client that binds with this action.
     */
    private void bind(Class<? extends Service> serviceClass, String action) {
        Intent intent = new Intent(action, null, app, serviceClass);
        // onBind runs once here, on the instance that service() keeps, so clients receive the
        // binder of the same service the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), service(serviceClass).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        // The cast holds because the entry stored under a class's name is always built from that
        // class.
        return (T) service(serviceClass.getName());
    }

    private Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                // create() runs onCreate, as the first start or bind would on a device.
                service = Robolectric.buildService(
                        Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                // A class name from an intent or the manifest that cannot be loaded fails the
                // test.
                throw new AssertionError(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /**
     * Starts the launcher activity the manifest names, as the launcher does, and lets its
     * services settle.
     */
    ActivityController<? extends Activity> launch(Intent extras) throws Exception {
        // Taken from the manifest, so the tests follow whichever activity the launcher would open.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup();
        // Lets the activity's bindings, and any services it starts, finish before the test looks.
        settle();
        return controller;
    }

    /**
     * Writes the playlist file the screen loads at its start, as an earlier run would: these
     * items under the screen's playlist id.
     */
    void savePlaylist(AudioItem... items) throws IOException {
        Playlist playlist = new Playlist();
        playlist.id = playlist.key = "Audio502274/playlist_940872_762574_502274";
        playlist.items.addAll(Arrays.asList(items));
        try (DataOutputStream out = new DataOutputStream(
                app.openFileOutput("Audio502274_playlist.json", 0))) {
            new Playlist.Storage(playlist).write(out);
        }
    }

    /**
     * The list's row at position, laid out on a phone's screen.
     */
    static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // An exact 720 by 1280 measure and layout makes the list create its child rows; before a
        // layout it has none.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        // A child's index matches its adapter position only while the list is unscrolled and the
        // row is on screen.
        return list.getChildAt(position);
    }

    /**
     * The row's context menu entry of that group, built through the row as a long press does;
     * null when the menu does not offer it.
     */
    static MenuItem rowEntry(Activity activity, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Goes through the row's context-menu listener, so the adapter's callback fills the menu
        // just as a long press would.
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // The first entry with that group id wins.
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Delivers started intents and runs the main and background loopers until all is quiet.
     */
    void settle() {
        // 200 rounds is the limit on a chain of starts, so an app that keeps starting services
        // fails the test instead of hanging it.
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Background handler threads are drained too, so work posted to them is done
                // within this round.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // A second main idle delivers the results that background loopers posted back while
            // they ran.
            shadowOf(Looper.getMainLooper()).idle();
            // Only one intent is delivered per round, so its effects are drained before the next
            // one arrives, keeping starts in order.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // The intent's component picks the service, which is built on first use.
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
        }
        throw new AssertionError("the app did not settle");
    }
}
