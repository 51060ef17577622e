/*
 * Supplies TagReader's data source as a network url; the empty header map means the request
 * carries no extra headers.
 */
package com.music.ShirleySetiaSongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its url and reports them.
 */
final class TrackInfoFetcher extends TrackInfoTask.TagReader<String> {
    TrackInfoFetcher(Listener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
