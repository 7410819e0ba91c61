/*
 * Runs SetRingtoneService against a fake MediaStore provider and checks which local broadcast it
 * answers with. On success it also checks the default sound, the MediaStore row and the copied
 * file. The set helper starts the service with the same extras the screens send. It then idles the
 * main looper until the reply arrives. Media keeps rows in memory by id and refuses a second row
 * with the same _data path. That makes repeat runs show whether the service clears its earlier
 * row. Cache registrations and the receiver are undone after each test.
 */
package com.VALREDEX.musicayletras.insurance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix of the service's action and extra names, used both to build the request and to match
     * the replies.
     */
    private static final String P = "com.VALREDEX.musicayletras.insurance.SetRingtoneService.";
    /**
     * Both the asset subfolder holding the bundled track and the folder the service is told to
     * use.
     */
    private static final String FOLDER = "Audio458242/playlist_885310_714959_458242";
    /**
     * The remote tests depend on the registered cache for this address, not on a download.
     */
    private static final String URL = "http://127.0.0.1:9/song.wav";

    /** MediaStore's part as the host plays it: rows by id, one per file (_data is unique), and their MIME type. */
    public static class Media extends ContentProvider {
        /**
         * Insertion order is kept, so the first row from values() is the first one inserted.
         */
        final Map<Long, ContentValues> rows = new LinkedHashMap<>();
        long lastId;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A second insert with an existing _data returns null instead of a uri, as a unique
            // column would refuse it.
            for (ContentValues row : rows.values())
                if (row.get(MediaStore.MediaColumns.DATA).equals(values.get(MediaStore.MediaColumns.DATA)))
                    return null;
            // Ids start at 1 and only increase, so a deleted row's id is never given out again.
            rows.put(++lastId, values);
            return ContentUris.withAppendedId(uri, lastId);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            final int size = rows.size();
            // Only the exact selection "_data=?" removes anything, and only the rows whose path
            // equals args[0]. The return value is how many rows went.
            rows.values().removeIf(row -> (MediaStore.MediaColumns.DATA + "=?").equals(selection) && args[0].equals(row.get(MediaStore.MediaColumns.DATA)));
            return size - rows.size();
        }
    }

    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    private Application app;
    private Media media;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        NetworkChecker.context = app;
        // Registered under MediaStore's authority, so the service's MediaStore inserts, deletes
        // and type lookups land in this map.
        media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        final IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // An intent matches a filter only if the filter has every category the intent carries, so
        // this filter also hears replies that carry DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        AudioCacheService.registerCache("audio_cache.dat", null);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Starts the service with the intent the screens send and waits for its answer. */
    private Intent set(AudioItem item, int type) throws Exception {
        // Emptied first so the loop below waits for this call's reply and not an earlier one.
        heard.clear();
        final Intent intent = new Intent(app, SetRingtoneService.class)
            .putExtra(P + "AUDIO_ITEM", item)
            .putExtra(P + "AUDIO_FOLDER", FOLDER)
            .putExtra(P + "RINGTONE_TYPE", type);
        final ServiceController<SetRingtoneService> controller =
            Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Polls for up to ten seconds. LocalBroadcastManager delivers through a handler on the
        // main looper, so each pass idles that looper to let the reply arrive.
        final long end = System.currentTimeMillis() + 10000;
        while (heard.isEmpty()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Destroyed only once a reply is in; the first broadcast heard is the answer.
        controller.destroy();
        return heard.get(0);
    }

    private static AudioItem item(String uri, AudioItem.StreamType stream) {
        final AudioItem item = new AudioItem("Song", "", uri, stream);
        item.artist = "Band";
        return item;
    }

    /** Checks the default of the type, its MediaStore row (flag, title, artist) and the copied bytes. */
    private void assertDefault(int type, String folder, String flag, byte[] bytes) throws Exception {
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        final ContentValues row = media.rows.get(ContentUris.parseId(uri));
        // The default must be a row under the external audio uri, not an internal or file uri.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(uri));
        // Exactly one row, so a repeat run must not leave its earlier row behind.
        assertEquals(1, media.rows.size());
        assertEquals(true, row.getAsBoolean(flag));
        assertEquals("Song", row.get(MediaStore.MediaColumns.TITLE));
        assertEquals("Band", row.get(MediaStore.Audio.Media.ARTIST));
        final File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The copy lies directly in the public directory for the sound type, with no subfolder.
        assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void bundledTrackBecomesTheRingtoneAgainAndAgain() throws Exception {
        final byte[] asset;
        try (InputStream in = app.getAssets().open(FOLDER + "/track1.wav")) {
            asset = in.readAllBytes();
        }
        // On the second pass the same path already exists. Since Media refuses a duplicate _data,
        // success shows the service clears the old row before inserting.
        for (int i = 0; i < 2; i++) {
            assertEquals(P + "RINGTONE_SET", set(item("track1.wav", AudioItem.StreamType.ASSET), RingtoneManager.TYPE_RINGTONE).getAction());
            assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE, asset);
        }
        assertEquals("audio/x-wav", media.rows.values().iterator().next().get(MediaStore.MediaColumns.MIME_TYPE));
    }

    @Test
    public void cachedRemoteTrackBecomesTheNotificationOrTheAlarm() throws Exception {
        final AudioCacheMap cache = new AudioCacheMap(null);
        // The cache maps the URL to a file name and marks it cached. The file is then written at
        // the path the cache reports, under the name tearDown clears.
        cache.setFileName(URL, "1_song.wav");
        cache.setCached(URL, true);
        final File cached = new File(cache.getFilePath(URL));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[] { 1, 2, 3 });
        AudioCacheService.registerCache("audio_cache.dat", cache);

        assertEquals(P + "RINGTONE_SET", set(item(URL, AudioItem.StreamType.REMOTE), RingtoneManager.TYPE_NOTIFICATION).getAction());
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.Media.IS_NOTIFICATION, new byte[] { 1, 2, 3 });
        // Emptied so the alarm run's one-row check counts only its own row; the alarm copy goes to
        // a different folder anyway.
        media.rows.clear();
        assertEquals(P + "RINGTONE_SET", set(item(URL, AudioItem.StreamType.REMOTE), RingtoneManager.TYPE_ALARM).getAction());
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM, new byte[] { 1, 2, 3 });
    }

    @Test
    public void missingAssetOrUncachedTrackIsAnError() throws Exception {
        final AudioCacheMap cache = new AudioCacheMap(null);
        // A track still downloading counts as not cached, so the service refuses it.
        cache.setStatus(URL, CacheItem.Status.DOWNLOADING);
        AudioCacheService.registerCache("audio_cache.dat", cache);

        Intent reply = set(item("nothing.wav", AudioItem.StreamType.ASSET), RingtoneManager.TYPE_RINGTONE);
        assertEquals(P + "ERROR", reply.getAction());
        assertEquals(app.getString(R.string.unable_to_set_sound, "Song"), reply.getStringExtra(P + "ERROR_MESSAGE"));
        reply = set(item(URL, AudioItem.StreamType.REMOTE), RingtoneManager.TYPE_RINGTONE);
        assertEquals(P + "ERROR", reply.getAction());
        assertEquals(app.getString(R.string.error_track_not_cached, "Song"), reply.getStringExtra(P + "ERROR_MESSAGE"));
        // Neither failure leaves a MediaStore row or changes the default ringtone.
        assertTrue(media.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
