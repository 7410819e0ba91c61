/*
 * Handles each start intent in turn on the IntentService worker thread. onHandleIntent picks the
 * byte source, either a bundled asset or the cached download of a remote track, and hands it to
 * setSound, which copies it, registers the copy with the MediaStore and makes it the default for
 * the requested type. Both the success path and the caught failures end in one local broadcast.
 * The cache lookup goes through AudioCacheService's static getCache, and the copy is read from the
 * file path that cache reports.
 */
package com.VALREDEX.musicayletras.insurance;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the default sound of a RingtoneManager type (RINGTONE_TYPE), off the main thread:
 * the bundled asset AUDIO_FOLDER/uri, or the cached file of a remote track, is copied to the shared
 * folder of that type, added to the MediaStore as that kind of sound and set as the default.
 * Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE, through LocalBroadcastManager.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix for every extra key and broadcast action, so senders and receivers must build their
     * keys with this same prefix; the tests use AppHost.P + "SetRingtoneService.".
     */
    private static final String PREFIX = "com.VALREDEX.musicayletras.insurance.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        // An intent without a type falls back to TYPE_RINGTONE.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays null on success; any non-null value switches the reply to the ERROR action and
        // becomes its message.
        String error = null;
        try {
            // the collection the screens keep their downloads in
            final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            // A bundled track is opened from the asset folder the caller sent: folder F and uri u
            // open the asset F/u, and u's last segment also names the copied file.
            if (item.isAsset())
                setSound(item, type, item.uri, getAssets().open(intent.getStringExtra(PREFIX + "AUDIO_FOLDER") + "/" + item.uri));
            else if (item.isCacheable() && cache != null && cache.isCached(item.uri))
                setSound(item, type, cache.getFilePath(item.uri), new FileInputStream(cache.getFilePath(item.uri)));
            else
                error = getString(R.string.error_track_not_cached, item.title);
        } catch (IOException | SecurityException e) {
            // Read, write, MediaStore and settings failures all end in the same message naming the
            // track.
            error = getString(R.string.unable_to_set_sound, item.title);
        }
        // The reply action is PREFIX + RINGTONE_SET or PREFIX + ERROR, and the default category
        // lets filters that declare it match.
        final Intent reply = new Intent(PREFIX + (error == null ? "RINGTONE_SET" : "ERROR"));
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        if (error != null)
            reply.putExtra(PREFIX + "ERROR_MESSAGE", error);
        // Only receivers registered with LocalBroadcastManager in this process get the reply.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** Copies the track to the type's shared folder under the name of its path, then registers it and makes it the default. */
    private void setSound(final AudioItem item, final int type, final String path, final InputStream source) throws IOException {
        // The ringtone folder and flag are the defaults, so any type other than notification or
        // alarm is handled as a ringtone.
        String folder = Environment.DIRECTORY_RINGTONES;
        String column = MediaStore.Audio.Media.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            folder = Environment.DIRECTORY_NOTIFICATIONS;
            column = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            folder = Environment.DIRECTORY_ALARMS;
            column = MediaStore.Audio.Media.IS_ALARM;
        }
        final File dir = Environment.getExternalStoragePublicDirectory(folder);
        // The result of mkdirs is not checked; if the folder is missing, the FileOutputStream
        // below throws and onHandleIntent reports the error.
        dir.mkdirs();
        // Only the last path segment names the copy, so tracks with the same file name in
        // different folders share one copy in the shared folder.
        final String name = new File(path).getName();
        final File file = new File(dir, name);
        // try-with-resources also closes the caller's stream, even when the copy fails, so
        // setSound owns source once it is called.
        try (InputStream in = source; OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream; any other count, 0 included, is written
            // and the loop reads again.
            for (int n; (n = in.read(buffer)) >= 0; )
                out.write(buffer, 0, n);
        }

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.Media.ARTIST, item.artist);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)));
        // Only the flag for the chosen type is put; the other two flags are left unset.
        values.put(column, true);
        // the file's earlier entry, when the track was set before, would block the new one
        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
        // insert returns the content URI of the new row, and that URI is what the system setting
        // stores.
        final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null)
            throw new IOException("MediaStore refused " + file);
        // Writing the default needs the app to be allowed to change system settings; a refusal
        // throws SecurityException, which onHandleIntent turns into the error broadcast.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
