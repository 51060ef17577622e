package com.music.ShirleySetiaSongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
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
    private final Map<String, Service> services = new HashMap<>();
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
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        bind(AudioCacheService.class, "com.music.ShirleySetiaSongs.AudioCache.action.START");
        bind(AudioService.class, "com.music.ShirleySetiaSongs.audio.action.START");
        bind(AudioService.class, "com.music.ShirleySetiaSongs.audio.action.PLAY");
    }

    /**
     * Hands the service's binder to a client that binds with this action.
     */
    private void bind(Class<? extends Service> serviceClass, String action) {
        Intent intent = new Intent(action, null, app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), service(serviceClass).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        return (T) service(serviceClass.getName());
    }

    private Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(
                        Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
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
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup();
        settle();
        return controller;
    }

    /**
     * Delivers started intents and runs the main and background loopers until all is quiet.
     */
    void settle() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
        }
        throw new AssertionError("the app did not settle");
    }
}
