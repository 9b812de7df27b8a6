/*
 * Stateless helpers that read the context's current configuration and display metrics on each
 * call.
 */
package com.torvalin.djrelademicinta;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The private constructor allows no instances, leaving only the static methods.
 */
final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * The UI mode type is television.
     */
    static boolean isTvDevice(Context context) {
        // uiMode packs the mode type and the night mode into one int; the mask keeps only the type
        // bits.
        int modeType = context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_TYPE_MASK;
        return modeType == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * The display's width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
