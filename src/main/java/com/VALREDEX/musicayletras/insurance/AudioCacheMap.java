/*
 * Per-URL cache state for one collection, kept in a concurrent map. Setters create an item on
 * first use while getters fall back to an empty item, so reading never adds a URL. File names are
 * built from the time and the URL and resolved against the cache folder; replacing a URL's file
 * deletes the old one through a FileDeleteTask.
 */
package com.VALREDEX.musicayletras.insurance;

import android.net.Uri;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache of one collection: a CacheItem per URL, whose file is named in the cache folder
 * (getRootPath). Each status change goes to statusListener; a file the map drops, when a URL gets
 * a new file, is deleted and reported to deleteListener.
 */
public class AudioCacheMap {

    /** A shared empty map, which gets no listeners. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    interface DeleteListener {
        /**
         * result is the outcome FileDeleteTask reports for path.
         */
        void onFileDeleted(String url, String path, boolean result);
    }

    /**
     * ConcurrentHashMap rejects null keys, so a null URL throws NullPointerException in every
     * lookup and update.
     */
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    PendingLoader.StatusListener statusListener;
    DeleteListener deleteListener;

    AudioCacheMap(final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The item of the URL, made when the URL is not tracked yet. */
    private CacheItem track(final String url) {
        CacheItem item = this.items.get(url);
        if (item == null) {
            item = new CacheItem();
            this.items.put(url, item);
        }
        return item;
    }

    /** Copies the other map's items into this one; they replace this map's items of the same URLs. */
    void merge(final AudioCacheMap other) {
        // Both maps then hold the same CacheItem objects, so later changes through one show in the
        // other; no listener is told.
        this.items.putAll(other.items);
    }

    boolean contains(final String url) {
        return this.items.containsKey(url);
    }

    /** The URL's item, or an empty item when the URL is not tracked. */
    CacheItem getItem(final String url) {
        final CacheItem item = this.items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.Status getStatus(final String url) {
        return getItem(url).status;
    }

    void setStatus(final String url, final CacheItem.Status status) {
        final CacheItem item = track(url);
        // Listeners hear only real changes: setting the same status twice reports once.
        if (item.status != status) {
            item.status = status;
            if (this.statusListener != null)
                this.statusListener.onStatusChanged(url, status);
        }
    }

    void setProgress(final String url, final int progress) {
        // Progress and pinning change the item silently; only status changes are reported.
        track(url).progress = progress;
    }

    void setCached(final String url, final boolean cached) {
        track(url).pinned = cached;
    }

    boolean isCached(final String url) {
        return getItem(url).pinned;
    }

    /** The cache folder, in the app's cache dir. */
    String getRootPath() {
        return new File(NetworkChecker.context.getCacheDir(), "audio").getPath();
    }

    /** A new file name for the URL: a time stamp and the URL's last path segment. */
    String createFileName(final String url) {
        // A URL whose path ends in /music/song.mp3, at time 12345 ms, gives 12345_song.mp3; a URL
        // with no path segment gives 12345_audio.
        final String segment = Uri.parse(url).getLastPathSegment();
        return System.currentTimeMillis() + "_" + (segment != null ? segment : "audio");
    }

    /** Names the URL's file; a different file the URL had before is deleted. */
    void setFileName(final String url, final String fileName) {
        final CacheItem item = track(url);
        final String oldName = item.filePath;
        item.filePath = fileName;
        // Nothing is deleted for a first name or when the same name is set again, and the item
        // already points at the new name before the old file goes.
        if (oldName != null && !oldName.equals(fileName)) {
            final String oldPath = new File(getRootPath(), oldName).getPath();
            if (new File(oldPath).exists()) {
                new FileDeleteTask(new FileDeleteTask.Listener() {
                    @Override
                    public final void onComplete(boolean bResult) {
                        // deleteListener is read when the delete completes, so a listener set
                        // after the call still hears of it.
                        if (AudioCacheMap.this.deleteListener != null)
                            AudioCacheMap.this.deleteListener.onFileDeleted(url, oldPath, bResult);
                    }
                }).execute(oldPath);
            }
        }
    }

    /**
     * The path of the URL's file, or null when it has none. A key that is no tracked URL is taken
     * as a file name in the cache folder (callers also pass an item's filePath).
     */
    String getFilePath(final String key) {
        final CacheItem item = this.items.get(key);
        // A tracked URL with no file gives null, while an untracked key such as 12345_song.mp3
        // resolves to that name inside the cache folder.
        final String name = item != null ? item.filePath : key;
        return name != null ? new File(getRootPath(), name).getPath() : null;
    }
}
