/*
 * A static-only holder with a private constructor, so it is never instantiated; it serves the
 * player-type lookup.
 */
package com.music.ShirleySetiaSongs;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The player the audio service uses; STREAM is the only one.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
