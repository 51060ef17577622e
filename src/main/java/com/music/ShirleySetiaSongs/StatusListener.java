/*
 * A callback interface that pairs a track title with its new cache state.
 */
package com.music.ShirleySetiaSongs;

/**
 * Told when the cache state of a track changes.
 */
public interface StatusListener {
    void onStatusChanged(String title, CacheItem.CacheState state);
}
