/*
 * Static helpers resolve attributes against a context's theme, follow references to colour
 * resources, wrap a context in another theme, and derive a second colour that is sure to differ
 * from a given one.
 */
package com.VALREDEX.musicayletras.insurance;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a context's theme.
 */
public class ThemeUtils {

    static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // An attribute that points at a colour resource is read through ContextCompat; an inline
        // colour has resourceId 0 and its ARGB value in data, and an attribute that does not
        // resolve yields 0.
        return (value.resourceId != 0) ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /**
     * The resource an attribute points at, 0 for none.
     */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveAttribute returns false when the theme lacks the attribute, which gives 0 here.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context createThemeWrapper(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour.
     */
    static int getForegroundColor(Context context) {
        return getThemeColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, or the colour at half strength where the two agree.
     */
    static int getContrastColor(Context context, int color) {
        int secondary = getThemeColor(context, android.R.attr.textColorSecondary);
        // When the theme's secondary colour equals the given one, the RGB bits are kept and alpha
        // is set to 0x80, so 0xFF202020 becomes 0x80202020.
        return (secondary != color) ? secondary : (color & 0x00ffffff) | 0x80000000;
    }
}
