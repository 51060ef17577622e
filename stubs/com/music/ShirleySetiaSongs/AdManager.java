/*
 * Stand-in for the ad service, which this project does not rebuild: it shows no ads, and the
 * ad layout stays empty.
 */
package com.music.ShirleySetiaSongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdManager {
    private AdManager() {
    }

    static void show(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void resume() {
    }
}
