/*
 * Stand-in for the ad service's configuration check, which this project does not rebuild: there
 * is no ad configuration.
 */
package com.music.ShirleySetiaSongs;

import android.content.Context;

final class AdChecker {
    private AdChecker() {
    }

    static Object getAdConfig(Context context) {
        return null;
    }
}
