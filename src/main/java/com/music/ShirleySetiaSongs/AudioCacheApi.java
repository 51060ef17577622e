/*
 * Declares what the player can ask of the audio cache: whether a track is known or cached and
 * where its file is, starting or deleting a download, and recording its progress, status and merge
 * flag.
 */
package com.music.ShirleySetiaSongs;

/**
 * What a client of the audio cache can ask of it; the keys are track urls.
 */
public interface AudioCacheApi {
    boolean deleteCachedFile(String title);

    boolean download(String title);

    CacheItem getItem(String filename);

    boolean isReady(String filename);

    boolean isCached(String filename);

    void setProgress(String filename, int progress);

    void setStatus(String filename, CacheItem.CacheState status);

    void setMergeFlag(String filename, boolean isMerged);

    String getFilePath(String filename);
}
