/*
 * Gives every screen the same creation sequence. onCreate inflates the subclass's view, then loads
 * ads only when the subclass reports having them. onPostCreate runs after the subclass's own
 * onCreate; it reads the toolbar theme colours and hands them to applyToolbarColors. Subclasses
 * supply the content view, the colour handling, the ad flag, and their class list, type and title.
 */
package com.music.ShirleySetiaSongs;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: a subclass names its content view, takes the toolbar's colours
 * and says whether it shows ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Whether ads were checked for, and whether they are on; a subclass keeps one per class.
     */
    static class AdState {
        /**
         * Nothing in this class reads or writes these flags; they are left to the subclass that
         * keeps the state.
         */
        boolean checked;
        boolean enabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is built before hasAds and loadAds run, so a subclass's ad code always
        // finds its layout in place.
        inflateContentView();
        if (hasAds()) {
            loadAds();
        }
    }

    /**
     * Once the subclass has built its views, they take the background and foreground colours of
     * the toolbar theme (-1 each without one).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int backgroundColor = -1;
        int foregroundColor = -1;
        // With a theme id of 0 both colours stay -1, and applyToolbarColors is called with -1, -1.
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            backgroundColor = ThemeUtils.getThemeColor(this, themeResId);
            // The foreground colour is derived from the background colour alone, so text colour
            // follows the toolbar colour.
            foregroundColor = ThemeUtils.getForegroundColor(backgroundColor);
        }
        applyToolbarColors(backgroundColor, foregroundColor);
    }

    /**
     * The options menu items that every screen shares: none beyond the activity's own.
     */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        // The inflater is not used; the result is whatever the base activity returns for the menu.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called from onCreate when hasAds is true; a subclass shows its ads through AdManager.
     */
    public void loadAds() {
    }

    protected abstract void inflateContentView();

    protected abstract void applyToolbarColors(int backgroundColor, int foregroundColor);

    protected abstract boolean hasAds();

    public abstract String[] getActivityClasses();

    protected abstract String getActivityType();

    protected abstract String getActivityTitle();
}
