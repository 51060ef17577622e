/*
 * A base for background track-detail jobs, typed by parameter P and result R. TagReader fixes the
 * result to four tag strings. Its doInBackground points a retriever at the track through the
 * subclass's setSource, reads the tags in the Listener's parameter order and releases the
 * retriever. onPostExecute then hands the tags over on the main thread. A cancelled task reaches
 * onTrackInfoCancelled instead of onTrackInfo.
 */
package com.music.ShirleySetiaSongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background fetch of one track's details, held by the activity while its progress dialog
 * shows and cancelled with it.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    /**
     * Receives a tag reader's result on the main thread, or its cancellation.
     */
    interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);

        void onTrackInfoCancelled();
    }

    /**
     * Reads the title, album, artist and year tags of a track through a MediaMetadataRetriever
     * and reports them, each null when missing; a track that cannot be read still reports, with
     * no tags.
     */
    abstract static class TagReader<P> extends TrackInfoTask<P, String[]> {
        private final Listener listener;

        TagReader(Listener listener) {
            this.listener = listener;
        }

        /**
         * Points the retriever at the track.
         */
        abstract void setSource(MediaMetadataRetriever retriever, P track) throws IOException;

        @Override
        protected String[] doInBackground(P... tracks) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setSource(retriever, tracks[0]);
                return new String[]{
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
                };
            } catch (IOException | RuntimeException e) {
                // Returns four nulls, so onPostExecute still reports and the listener gets a track
                // with no tags instead of no answer at all.
                return new String[4];
            } finally {
                try {
                    // Released whatever happened, so the retriever is freed even after a failed
                    // read; an IOException from release is only printed.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(String[] tags) {
            listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls onCancelled in place of onPostExecute once the task has been
            // cancelled, so the listener hears exactly one of the two.
            listener.onTrackInfoCancelled();
        }
    }
}
