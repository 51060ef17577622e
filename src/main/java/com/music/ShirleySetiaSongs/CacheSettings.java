/*
 * Reports whether track caching is on, which here it always is.
 */
package com.music.ShirleySetiaSongs;

final class CacheSettings {
    private CacheSettings() {
    }

    /**
     * Caching of downloaded tracks is on in this app.
     */
    static boolean isEnabled() {
        return true;
    }
}
