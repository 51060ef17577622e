/*
 * Feeds an asset track to the shared tag reader. setSource points the MediaMetadataRetriever at
 * the asset's byte range, and try-with-resources closes the descriptor whether setDataSource
 * succeeds or throws.
 */
package com.music.ShirleySetiaSongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of one of the app's asset tracks and reports them; the asset is closed after.
 */
final class AssetInfoTask extends TrackInfoTask.TagReader<AssetFileDescriptor> {
    AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) throws IOException {
        try (AssetFileDescriptor track = asset) {
            // The start offset and length are needed because an asset descriptor can point into
            // the packed app file rather than to a file of its own.
            retriever.setDataSource(track.getFileDescriptor(), track.getStartOffset(),
                    track.getLength());
        }
    }
}
