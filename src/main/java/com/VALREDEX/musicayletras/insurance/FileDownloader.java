/*
 * Downloads each queued start intent's URL to its path, one at a time on IntentService's worker
 * thread. It checks a shared map of cancel times before the request and after each read.
 * onStartCommand records CANCEL times on the main thread, and onHandleIntent turns download's
 * outcome into one final broadcast. The partial file is deleted on cancel or error, and the
 * connection is disconnected however download ends.
 */
package com.VALREDEX.musicayletras.insurance;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one start intent after another off the main thread,
 * refusing the UNACCEPTABLE_MIME_TYPES. It reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
 * ERROR through LocalBroadcastManager, each with the start intent's extras. A CANCEL intent stops
 * the downloads of its URL that started before it, running or queued.
 */
public class FileDownloader extends IntentService {

    private static final String CANCEL = "com.VALREDEX.musicayletras.insurance.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.VALREDEX.musicayletras.insurance.extra.";

    // URL -> TIMESTAMP of its last CANCEL
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A ConcurrentHashMap lets this main-thread write reach reads on the worker thread. Each URL
     * keeps only its latest cancel time, and the CANCEL intent itself is still queued, then
     * skipped.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Noted here, on the main thread, so that it reaches a download that is running.
        if (CANCEL.equals(intent.getAction()))
            this.cancelled.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0L));
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(final Intent intent) {
        final Long time = this.cancelled.get(intent.getStringExtra(EXTRA + "FROM_URI"));
        // A CANCEL stamped at or after the download's own TIMESTAMP stops it. A download stamped
        // 1000 stops for a cancel stamped 1000 or 1200, but one queued later at 1500 runs. Without
        // a TIMESTAMP, both sides count as 0.
        return time != null && time >= intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
    }

    private void send(final Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private Intent reply(final Intent intent, final String name) {
        // putExtras copies all the start intent's extras, so receivers match a reply by FROM_URI,
        // TO_PATH or their own extras.
        return new Intent("com.VALREDEX.musicayletras.insurance.FileDownloader.broadcast." + name).putExtras(intent);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (CANCEL.equals(intent.getAction()))
            return;
        final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        try {
            if (download(intent, file)) {
                send(reply(intent, "DOWNLOADED"));
                return;
            }
            // A cancel after writing began leaves a partial file, which is removed before
            // CANCELLED goes out.
            file.delete();
            send(reply(intent, "CANCELLED"));
        } catch (IOException e) {
            file.delete();
            send(reply(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
    }

    /** Copies the answer's body to the file; false when cancelled first. A refused answer throws. */
    private boolean download(final Intent intent, final File file) throws IOException {
        if (isCancelled(intent))
            return false;
        final HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
        try {
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            final int code = connection.getResponseCode();
            // Any status but 200 throws, and onHandleIntent sends that message with ERROR.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            final String type = connection.getContentType();
            final ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lower-cased and without parameters: text/HTML;
            // charset=utf-8 is checked as text/html, so the list must hold lower-case types.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("Unacceptable content type " + type);

            send(reply(intent, "DOWNLOADING"));
            // -1 when the server gives no length; that -1 is sent as TOTAL_BYTES.
            final long total = connection.getContentLength();
            long progress = 0;
            // Starting at 0 makes the first chunk always report. After a report at time T, a chunk
            // at T+300 sends nothing and one at T+600 reports. The last bytes may go unreported
            // before DOWNLOADED.
            long reported = 0;
            final byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // Checked before each write, so a cancel stops the download within one
                    // 8192-byte buffer.
                    if (isCancelled(intent))
                        return false;
                    out.write(buffer, 0, n);
                    progress += n;
                    // at most two PROGRESS broadcasts a second
                    if (System.currentTimeMillis() - reported >= 500) {
                        reported = System.currentTimeMillis();
                        send(reply(intent, "PROGRESS")
                            .putExtra(EXTRA + "PROGRESS_BYTES", progress)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }
}
