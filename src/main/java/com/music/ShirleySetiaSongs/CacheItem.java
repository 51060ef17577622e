/*
 * Holds one track's cache and playback state in public fields with starting values, so other code
 * reads and changes them in place; empty() gives a fresh item in NONE with no file.
 */
package com.music.ShirleySetiaSongs;

/**
 * The cache state of one track: its download and play state, the name of its file in the cache
 * directory, whether that file is known to be there (merged) and the play progress.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public String filePath = "";
    public boolean merged;
    public int progress;

    /**
     * A new item in state NONE, for a key the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
