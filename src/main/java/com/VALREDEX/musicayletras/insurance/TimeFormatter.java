/*
 * Turns a millisecond count into minutes and zero-padded seconds for the time labels.
 */
package com.VALREDEX.musicayletras.insurance;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss".
 */
public class TimeFormatter {

    static String format(int millis) {
        // Negative input clamps to 0:00 and partial seconds are dropped, so 119_999 ms gives 1:59;
        // minutes are not folded into hours, so 3_600_000 ms gives 60:00.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
