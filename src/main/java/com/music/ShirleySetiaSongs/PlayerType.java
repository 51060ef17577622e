/*
 * Has a single constant, so STREAM is the only playback mode.
 */
package com.music.ShirleySetiaSongs;

/**
 * How the audio service plays: this app streams through Android's MediaPlayer.
 */
public enum PlayerType {
    STREAM
}
