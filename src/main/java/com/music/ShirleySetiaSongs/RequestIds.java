/*
 * Hands out increasing ints starting at 1; the atomic counter keeps concurrent callers from ever
 * receiving the same value.
 */
package com.music.ShirleySetiaSongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes for PendingIntents, so two intents never share one.
 */
final class RequestIds {
    private static final AtomicInteger next = new AtomicInteger(1);

    private RequestIds() {
    }

    static int next() {
        return next.getAndIncrement();
    }
}
