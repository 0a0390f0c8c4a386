package com.melrovo.sholawatremik.albumremikterpoular;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for the screens' tints: a theme attribute's resource or colour, a context
 * themed with a style, and that style's text colours.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme refers to, 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{attr});
        try {
            return typedArray.getResourceId(0, 0);
        } finally {
            typedArray.recycle();
        }
    }

    public static Context resolveTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context themedContext) {
        return getColor(themedContext, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The theme's secondary text colour, or activeColor when the theme has none.
     */
    public static int getInactiveColor(Context themedContext, int activeColor) {
        return getColor(themedContext, android.R.attr.textColorSecondary, activeColor);
    }

    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{attr});
        try {
            return typedArray.getColor(0, defaultColor);
        } finally {
            typedArray.recycle();
        }
    }
}
