/*
 * A one-method callback interface whose implementations must accept a null argument.
 */
package com.music.ShirleySetiaSongs;

/**
 * Receives the tags read for a track, or null when none could be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
