/*
 * Repeats a Runnable on the main looper: tick runs it and posts itself again 500 ms later. start
 * first removes any pending tick, so repeated starts never run two chains.
 */
package com.VALREDEX.musicayletras.insurance;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable on the main thread every half second from start() until stop().
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        stop();
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
