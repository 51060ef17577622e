/*
 * A plain mutable holder; any of its three strings may be left unset.
 */
package com.music.ShirleySetiaSongs;

/**
 * A track's artist, album and year tags.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
