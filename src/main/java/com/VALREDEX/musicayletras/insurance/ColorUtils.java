/*
 * Reads the theme's accent colour and prints colours as hex.
 */
package com.VALREDEX.musicayletras.insurance;

import android.content.Context;

import java.util.Locale;

/**
 * The app's accent colour and a printable name for a colour.
 */
public class ColorUtils {

    static int getDefaultAccent(Context context) {
        return ThemeUtils.getThemeColor(context, R.attr.colorAccent);
    }

    /**
     * The colour as #RRGGBB.
     */
    static String getColorName(Context context, int color) {
        // The mask drops alpha: 0x80FF8800 prints as #FF8800.
        return String.format(Locale.US, "#%06X", color & 0xffffff);
    }
}
