/*
 * IntentService counterpart of AudioCacheLoader. write serialises a map into the JSON layout that
 * read parses, and each start goes to the foreground while the write runs on the worker thread.
 */
package com.VALREDEX.musicayletras.insurance;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the collection file of
 * that name in the app's files dir, off the main thread, in the foreground, and broadcasts SAVED
 * or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Writes the map as a JSON object of items by URL. */
    static void write(final Context context, final String fileName, final AudioCacheMap cache) throws IOException, JSONException {
        // JSONObject.put drops a key whose value is null, so an item without a file is stored with
        // no filePath.
        final JSONObject json = new JSONObject();
        // Iterating a ConcurrentHashMap never throws on concurrent updates, but an item changed
        // during the write may be saved with either its old or its new values.
        for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
            final CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                .put("status", item.status.name())
                .put("pinned", item.pinned)
                .put("filePath", item.filePath)
                .put("progress", item.progress));
        }
        // openFileOutput in MODE_PRIVATE replaces the whole file each time rather than appending.
        try (OutputStream out = context.openFileOutput(fileName, MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    /** The notification of a service started with startForegroundService, on AudioCacheService's channel. */
    static Notification notification(final Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // startForeground runs on every start, before the intent is queued, because a service
        // started with startForegroundService must call it promptly.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.VALREDEX.musicayletras.insurance.extra.FILENAME");
        String result = "SAVED";
        try {
            write(this, fileName, AudioCacheService.getCache(fileName));
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        // Unlike the loader's broadcasts, only FILENAME is passed on, not the other extras of the
        // start intent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent("com.VALREDEX.musicayletras.insurance.AudioCacheSaver.broadcast." + result)
                .putExtra("com.VALREDEX.musicayletras.insurance.extra.FILENAME", fileName));
    }
}
