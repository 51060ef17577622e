/*
 * Finds the title of a screen by its index. The index picks a class name from the
 * activity_000_classes array. That name is joined to the package name to read the activity's
 * manifest label, and any lookup that fails falls back to the application's label.
 */
package com.music.ShirleySetiaSongs;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The label of the activity at index in activity_000_classes, or the app's label for an
     * index that names none.
     */
    static String get(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // An index of -1 or past the array's end skips the lookup. For example, index 3 in a
        // two-entry array returns the app label.
        if (index >= 0 && index < classes.length) {
            try {
                return pm.getActivityInfo(new ComponentName(context,
                        context.getPackageName() + "." + classes[index]), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // A class name with no matching declared activity is logged, then falls through to
                // the app label below.
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
