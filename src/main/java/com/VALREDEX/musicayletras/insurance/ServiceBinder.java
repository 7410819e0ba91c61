/*
 * Lets a client reach the bound service without the binder keeping it alive.
 */
package com.VALREDEX.musicayletras.insurance;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The Binder a bound service returns: it holds the service weakly, so a client reaches it through
 * serviceRef.get().
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service has been garbage-collected, so clients check for null
     * before using it.
     */
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
