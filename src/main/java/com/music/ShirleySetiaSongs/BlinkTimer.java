/*
 * Repeats an action at a fixed interval on the thread whose looper the Handler was created on:
 * tick runs the action, then posts itself again after intervalMillis for as long as running stays
 * true.
 */
package com.music.ShirleySetiaSongs;

import android.os.Handler;

/**
 * Runs an action every intervalMillis while running. The owner posts tick to handler and sets
 * running to start it, and removes tick and clears running to stop it.
 */
final class BlinkTimer {
    final Handler handler = new Handler();
    final long intervalMillis = 500;
    boolean running;
    final Runnable tick;

    BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
