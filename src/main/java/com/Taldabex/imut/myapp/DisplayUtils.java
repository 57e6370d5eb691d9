/*
 * Reads the orientation and the pixel size from the context's resources.
 */
package com.Taldabex.imut.myapp;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The screen's width in portrait, in pixels, whatever the current orientation.
     */
    public static int getPortraitWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width and height swap on rotation, so the smaller one is the portrait width: 1920 by
        // 1080 in landscape gives 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
