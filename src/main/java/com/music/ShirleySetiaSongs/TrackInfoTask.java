package com.music.ShirleySetiaSongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background fetch of one track's details, held by the activity while its progress dialog
 * shows and cancelled with it. The tag readers share the reading of a track's title, album,
 * artist and year from a MediaMetadataRetriever.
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
     * The title, album, artist and year tags of the retriever's track, each null when missing.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
