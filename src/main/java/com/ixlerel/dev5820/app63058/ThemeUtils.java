/*
 * Reads screen size and theme values from a Context's resources and theme, and wraps a context in
 * another theme.
 */
package com.ixlerel.dev5820.app63058;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * Tablets are screens at least 600dp wide at their narrowest.
     */
    public static boolean isTablet(final Context context) {
        // smallestScreenWidthDp ignores orientation, so the answer does not change on rotation.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getScreenWidth(final Context context) {
        // Measured in pixels for the current orientation, so the value changes when the device
        // rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The resource a theme attribute points at, or 0 when the theme does not set it.
     */
    public static int getAttrResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // resolveRefs is true, so references are followed to their final resource. A literal
        // value, such as an inline colour, also leaves resourceId at 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The theme's primary text colour, the colour drawn over its background.
     */
    public static int getForegroundColor(final Context context) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            // recycle hands the TypedArray back for reuse and must run exactly once; the finally
            // runs it after the colour has been read.
            a.recycle();
        }
    }

    public static Context createThemedContext(final Context context, final int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }
}
