package com.mivorio.dev455392.app978224;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources out of the current theme, or out of a theme overlay such as the
 * toolbar's.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id a theme attribute points at, or 0 when the theme does not set it. */
    static int getThemeAttrResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are resolved to the final value; resourceId can still be 0 when the attribute
        // holds a literal rather than a resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        // The overlay is applied on top of the base context's theme, not in place of it.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** A colour attribute of the theme; 0 when it is missing. */
    static int getThemeColor(Context context, int attr) {
        // Index 0 of the result is the one attribute asked for. recycle in finally returns the
        // array even when getColor throws on a value that is not a colour.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The theme's primary text colour, the colour drawn over its background; white if unset. */
    static int getForegroundColor(Context themedContext) {
        // A colour state list here resolves to its default colour.
        TypedArray a = themedContext.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, Color.WHITE);
        } finally {
            a.recycle();
        }
    }

    /**
     * The theme's secondary text colour, used for controls that are switched off; the given
     * foreground colour when the theme has none.
     */
    static int getTintColor(Context themedContext, int foregroundColor) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        try {
            return a.getColor(0, foregroundColor);
        } finally {
            a.recycle();
        }
    }
}
