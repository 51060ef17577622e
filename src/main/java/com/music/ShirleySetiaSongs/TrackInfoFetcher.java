package com.music.ShirleySetiaSongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its url and reports them.
 */
final class TrackInfoFetcher extends TrackInfoTask<String, String[]> {
    private final Listener listener;

    TrackInfoFetcher(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A file that cannot be read still reports, with no tags.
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
