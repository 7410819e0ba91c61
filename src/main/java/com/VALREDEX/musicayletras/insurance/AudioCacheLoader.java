/*
 * IntentService that turns one collection file into an AudioCacheMap. read loads and parses the
 * JSON, and onHandleIntent registers the map and reports the outcome over LocalBroadcastManager.
 */
package com.VALREDEX.musicayletras.insurance;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads the collection file FILENAME (JSON, in the app's files dir) into a new AudioCacheMap off
 * the main thread, registers it with AudioCacheService.registerCache and then broadcasts LOADED;
 * FILE_NOT_FOUND or ERROR otherwise. Each broadcast carries the start intent's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Reads the map that AudioCacheSaver.write wrote: an object of items by URL. */
    static AudioCacheMap read(final Context context, final String fileName) throws IOException, JSONException {
        final ByteArrayOutputStream text = new ByteArrayOutputStream();
        // The whole file is read into memory in 8 KB chunks and decoded as UTF-8, the encoding
        // AudioCacheSaver.write uses.
        try (InputStream in = context.openFileInput(fileName)) {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) >= 0; )
                text.write(buffer, 0, n);
        }
        final JSONObject json = new JSONObject(text.toString("UTF-8"));
        // The map gets no DeleteListener, so it reports no deletions until one is set.
        final AudioCacheMap cache = new AudioCacheMap(null);
        for (Iterator<String> urls = json.keys(); urls.hasNext(); ) {
            final String url = urls.next();
            final JSONObject entry = json.getJSONObject(url);
            final CacheItem item = new CacheItem();
            // status, pinned and progress must be present or JSONException is thrown. Only
            // filePath may be missing, because the saver drops it when it is null, and it then
            // reads back as null.
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.pinned = entry.getBoolean("pinned");
            item.filePath = entry.optString("filePath", null);
            item.progress = entry.getInt("progress");
            cache.items.put(url, item);
        }
        return cache;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.VALREDEX.musicayletras.insurance.extra.FILENAME");
        String result = "LOADED";
        try {
            // The map is registered only when the whole file parsed; any failure leaves nothing
            // registered.
            AudioCacheService.registerCache(fileName, read(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent("com.VALREDEX.musicayletras.insurance.AudioCacheLoader.broadcast." + result).putExtras(intent));
    }
}
