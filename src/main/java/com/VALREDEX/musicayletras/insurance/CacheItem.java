/*
 * A plain record of one URL's cache state, with package-private fields set directly. A new one
 * starts at NONE, unpinned, with no file and progress 0.
 */
package com.VALREDEX.musicayletras.insurance;

/**
 * What the audio cache holds for one URL: its status, whether its downloaded file is kept
 * (pinned), the file's name in the cache folder and a stored progress.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    Status status = Status.NONE;
    boolean pinned;
    String filePath;
    int progress;

    /** A fresh item, as an untracked URL has. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
