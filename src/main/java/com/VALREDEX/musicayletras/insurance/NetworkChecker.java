/*
 * Wraps ConnectivityManager queries behind static methods that read the shared context field, so
 * none of them works until that field has been set.
 */
package com.VALREDEX.musicayletras.insurance;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's connectivity (ConnectivityManager) whether the network can be used.
 * Its calls carry no Context: AudioCacheService sets the application context when it is created.
 */
public final class NetworkChecker {

    /** The application context; AudioCacheMap also finds the cache folder through it. */
    static Context context;

    private static ConnectivityManager manager() {
        // Looked up on each call rather than cached, so it always goes through the context set
        // now; a null context throws NullPointerException here.
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** True when a network is connected. */
    static boolean isAvailable() {
        final NetworkInfo info = manager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when the connected network is wifi. */
    static boolean isWifi() {
        final NetworkInfo info = manager().getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** True when a network is connected and not metered, so queued downloads may start. */
    static boolean canDownload() {
        // isAvailable runs first, so the metered check happens only when a network is connected.
        return isAvailable() && !manager().isActiveNetworkMetered();
    }
}
