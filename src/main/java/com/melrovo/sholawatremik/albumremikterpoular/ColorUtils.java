package com.melrovo.sholawatremik.albumremikterpoular;

import android.content.Context;

/**
 * The colour a screen starts from and the name its share text falls back to.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /**
     * The theme's primary colour.
     */
    public static int getDefaultColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }

    /**
     * The name shared as "listening to" when a track gives no text: the app's display name,
     * whatever the colour.
     */
    public static String getDisplayName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
