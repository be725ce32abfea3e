/*
 * Reads orientation and pixel width from the context's current resources, so both answers change
 * after the device rotates.
 */
package com.garsario.singervaali.audiosongs;

import android.content.Context;
import android.content.res.Configuration;

public final class DisplayUtils {

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The display's width in pixels, in its current orientation.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
