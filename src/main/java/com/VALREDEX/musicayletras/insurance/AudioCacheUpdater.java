/*
 * Records a finished download in an audio cache map and saves it. onStartCommand puts the service
 * in the foreground before each intent is queued. onHandleIntent then runs on the worker thread:
 * it updates the map, writes the whole map back and broadcasts the outcome.
 */
package com.VALREDEX.musicayletras.insurance;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Marks the URL in KEY downloaded, with its file at PATH, in the collection AUDIO_CACHE_FILENAME
 * (its registered map, else its file) and writes that collection's file, off the main thread, in
 * the foreground. Broadcasts SAVED or ERROR with the start intent's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.VALREDEX.musicayletras.insurance.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String url = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            // A map already registered with AudioCacheService is changed itself, so other holders
            // of that object see the new entry. Only without one is the file read, or an empty map
            // begun if no file exists.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null)
                cache = getFileStreamPath(fileName).exists() ? AudioCacheLoader.read(this, fileName) : new AudioCacheMap(null);
            // Only the name is stored: a PATH of /x/cache/song.mp3 stores song.mp3.
            cache.setFileName(url, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
            cache.setCached(url, true);
            cache.setStatus(url, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, cache);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        // The reply says SAVED unless reading or writing threw.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent("com.VALREDEX.musicayletras.insurance.AudioCacheUpdater.broadcast." + result).putExtras(intent));
    }
}
