package com.music.ShirleySetiaSongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of one of the app's asset tracks and reports them; the asset is closed after.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final Listener listener;

    AssetInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor asset = assets[0]) {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                    asset.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            // An asset that cannot be read still reports, with no tags.
            return new String[4];
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }

    @Override
    protected void onCancelled() {
        listener.onTrackInfoCancelled();
    }
}
