/*
 * Static helpers that read colours and resource ids from the current theme, and derive contrasting
 * or dimmed colours from a background colour.
 */
package com.music.ShirleySetiaSongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource that a theme attribute names, such as the toolbar's theme; 0 when unset.
     */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references through to the final value; an unresolved attribute
        // gives 0, which is never a valid resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The primary (background) colour of the theme themeResId.
     */
    static int getThemeColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
        // Dark grey when the theme sets no colorPrimary.
        int color = a.getColor(0, Color.DKGRAY);
        // TypedArrays are pooled, so each one must be recycled once it has been read.
        a.recycle();
        return color;
    }

    /**
     * A colour of the context's theme attribute.
     */
    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, Color.DKGRAY);
        a.recycle();
        return color;
    }

    /**
     * White on a dark background, black on a light one.
     */
    static int getForegroundColor(int backgroundColor) {
        // The weights 0.299, 0.587 and 0.114 sum to 1, so luminance runs from 0 to 1. Mid grey
        // (128, 128, 128) gives 128/255 ≈ 0.502, which is above 0.5, so it gets black.
        double luminance = (0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor)
                + 0.114 * Color.blue(backgroundColor)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The active colour halfway towards the background, for controls that are off.
     */
    static int getInactiveColor(int backgroundColor, int activeColor) {
        // Each channel is averaged with integer division and alpha is dropped, so white with black
        // gives (127, 127, 127).
        return Color.rgb((Color.red(backgroundColor) + Color.red(activeColor)) / 2,
                (Color.green(backgroundColor) + Color.green(activeColor)) / 2,
                (Color.blue(backgroundColor) + Color.blue(activeColor)) / 2);
    }
}
