/*
 * Declares only the listener type; implementations report each item's new CacheItem.Status keyed
 * by its URL.
 */
package com.VALREDEX.musicayletras.insurance;

/**
 * Something that loads audio in the background; its StatusListener hears each status change of
 * an item, by URL.
 */
public interface PendingLoader {

    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status newStatus);
    }
}
