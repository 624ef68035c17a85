/*
 * Static helpers that read the current configuration and display metrics from a Context's
 * resources.
 */
package com.Ralronix.djahhmantap.deyanggatalgatal;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Readings of the device's screen.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * True for a screen of size large or more.
     */
    public static boolean isTablet(Context context) {
        // screenLayout packs several fields. The mask keeps only the size, where small to xlarge
        // run 1 to 4, so large and xlarge pass and undefined (0) does not.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The display's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
