/*
 * Tests AudioCacheService against a real HTTP server on a free local port. setUp fills a
 * 50,000-byte pattern and serves it as a file, an HTML page under an audio name, and a slow
 * endless stream. It also records every local broadcast the service sends and reaches the service
 * through its binder. Downloads run in services the code starts, so await starts each pending
 * service intent in one instance per class, idles the main looper and polls a condition until it
 * holds or ten seconds pass. Assertions then read the broadcasts in heard, the files on disk and
 * the service's item records, and tearDown destroys every service and stops the server.
 */
package com.VALREDEX.musicayletras.insurance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * P prefixes every action and extra name, and X = P + "extra." prefixes the extras.
     */
    private static final String P = "com.VALREDEX.musicayletras.insurance.";
    private static final String X = P + "extra.";
    /**
     * AUDIO is filled in setUp with (byte) i, so the values cycle 0 to 255 and byte 256 is 0
     * again. That lets assertArrayEquals spot shifted or missing chunks.
     */
    private static final byte[] AUDIO = new byte[50000];

    /**
     * Holds every broadcast in the order it arrived; heard(name) filters it.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    /**
     * Keeps one controller per service class, so repeated starts reach the same instance, and
     * tearDown can destroy them all.
     */
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> hosts = new HashMap<>();
    private Application app;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte) i;
        // Port 0 lets the system pick a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", e -> answer(e, "audio/mpeg", AUDIO));
        server.createContext("/page.mp3", e -> answer(e, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/slow.mp3", e -> {
            e.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 means a chunked body of unknown length. 3,000 chunks of 1,000 bytes
            // with 10 ms pauses take about 30 s, so the cancel test always finds the download
            // still running.
            e.sendResponseHeaders(200, 0);
            try (OutputStream out = e.getResponseBody()) {
                for (int i = 0; i < 3000; i++) {
                    out.write(AUDIO, 0, 1000);
                    out.flush();
                    Thread.sleep(10);
                }
            } catch (IOException | InterruptedException gone) {
                // the client hung up
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        app = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        // Listens for progress and for each AudioCache broadcast by its full action name.
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"})
            filter.addAction(P + "AudioCache.broadcast." + name);
        // A filter matches only when it holds every category of the intent, so DEFAULT is added
        // for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = startService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        for (ServiceController<? extends Service> host : hosts.values())
            host.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Sends the exact body length, so the service sees a known total size.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Creates the service and reaches it as the screens do, through the binder of onBind. */
    @SuppressWarnings("unchecked")
    private ServiceController<AudioCacheService> startService() {
        final ServiceController<AudioCacheService> started = Robolectric.buildService(AudioCacheService.class).create();
        // Takes the service from the ServiceBinder's serviceRef, so the tests call its methods
        // directly as a bound client would.
        service = ((ServiceBinder<AudioCacheService>) started.get().onBind(new Intent())).serviceRef.get();
        return started;
    }

    /** Starts, as the host does, each service the code asked for (one instance per class), and runs the main looper until done. */
    private void await(BooleanSupplier done) throws Exception {
        // Sets a deadline of ten seconds after the wait starts.
        final long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Drains the whole queue each round, because running the looper can make a service
            // start another.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // computeIfAbsent creates each service class once; startCommand then delivers the
                // intent to it.
                hosts.computeIfAbsent(type, c -> Robolectric.buildService(c).create()).withIntent(intent).startCommand(0, 1);
            }
            // Runs posted main-thread work so that callbacks and broadcasts land before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            // Fails the test once the deadline has passed and the condition still does not hold.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private List<Intent> heard(String name) {
        final List<Intent> found = new ArrayList<>();
        for (Intent intent : heard)
            if (intent.getAction().endsWith("broadcast." + name))
                found.add(intent);
        return found;
    }

    private Intent intent(String action, String url) {
        // The action name is built under AudioCache.action, and the URL goes in the FROM_URI
        // extra.
        return new Intent(P + "AudioCache.action." + action).putExtra(X + "FROM_URI", url);
    }

    private void download(String url) throws Exception {
        // downloadFile returns true when the request is accepted. download then waits until the
        // item reaches DOWNLOADED.
        assertTrue(service.downloadFile(url));
        await(() -> service.getItem(url).status == CacheItem.Status.DOWNLOADED);
    }

    @Test
    public void downloadByIntentLandsInTheCacheFolderAndAutoplays() throws Exception {
        final String url = base + "/song.mp3";
        // With AUTOPLAY set, the service sends this immutable pending intent when done, so it must
        // be the first broadcast on record.
        final PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        controller.withIntent(intent("DOWNLOAD", url).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay))
            .startCommand(0, 1);
        await(() -> !heard("DOWNLOADED").isEmpty());

        final File file = new File(service.getFilePath(url));
        // The file lands in cacheDir/audio and holds AUDIO byte for byte, and the DOWNLOADED
        // broadcast carries its path in TO_PATH.
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), heard("DOWNLOADED").get(0).getStringExtra(X + "TO_PATH"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertTrue(service.isCached(url));
        assertEquals(1, heard("DOWNLOADING").size());
        // TOTAL_BYTES equals 50,000, which is the Content-Length the server sent.
        assertEquals(AUDIO.length, heard("PROGRESS").get(0).getLongExtra(X + "TOTAL_BYTES", 0));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // No foreground notification is left after the download finishes.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aCachedUrlIsFetchedAgainOnlyWhenForcedAndNoEarlyReturnKeepsTheNotification() throws Exception {
        final String url = base + "/song.mp3";
        download(url);
        final String first = service.getFilePath(url);

        // A plain request for a cached URL is accepted but starts no service. It is answered with
        // ALREADY_IN_CACHE.
        assertTrue(service.downloadFile(url));
        assertNull(shadowOf(app).peekNextStartedService());
        await(() -> heard("ALREADY_IN_CACHE").size() == 1);
        assertNull(shadowOf(service).getLastForegroundNotification());

        // forced: a new file, and the old one is deleted
        assertTrue(service.startDownload(url, true, false, null));
        // Waits for both the second DOWNLOADED and the DELETED of the old file, which arrive in no
        // fixed order.
        await(() -> heard("DOWNLOADED").size() == 2 && heard("DELETED").size() == 1);
        assertEquals(first, heard("DELETED").get(0).getStringExtra(X + "TO_PATH"));
        assertFalse(new File(first).exists());
        assertNotEquals(first, service.getFilePath(url));
        assertTrue(new File(service.getFilePath(url)).exists());

        // offline nothing is queued
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.downloadFile(base + "/other.mp3"));
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteByIntentRemovesTheFileEvenOffline() throws Exception {
        final String url = base + "/song.mp3";
        download(url);
        final File file = new File(service.getFilePath(url));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Delete needs no network. It removes the file, and the item goes back to READY.
        controller.withIntent(intent("DELETE", url)).startCommand(0, 2);
        await(() -> !heard("DELETED").isEmpty());
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
    }

    @Test
    public void htmlAndA404AreErrorsWithTheirMessageAndUrl() throws Exception {
        final String page = base + "/page.mp3";
        final String missing = base + "/missing.mp3";
        assertTrue(service.downloadFile(page));
        assertTrue(service.downloadFile(missing));
        // Both requests are accepted, and each ends in one ERROR broadcast. The page's error comes
        // first and names its content type; the missing file's error names the 404.
        await(() -> heard("ERROR").size() == 2);

        assertTrue(heard("ERROR").get(0).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(heard("ERROR").get(1).getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertEquals(page, heard("ERROR").get(0).getStringExtra(X + "FILE"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
        assertFalse(new File(service.getFilePath(page)).exists());
        // Neither request gets as far as DOWNLOADING, and no file is left behind.
        assertTrue(heard("DOWNLOADING").isEmpty());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        final String url = base + "/slow.mp3";
        assertTrue(service.downloadFile(url));
        // Waits for the first PROGRESS so the download is mid-stream. Cancelling then sets
        // CANCELLED and leaves no partial file.
        await(() -> !heard("PROGRESS").isEmpty());
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(url).status);

        service.cancelDownload(url);
        await(() -> service.getItem(url).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getFilePath(url)).exists());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aCollectionSavedByIntentIsLoadedBackByIntent() throws Exception {
        final String url = base + "/song.mp3";
        // Switching to a file that does not exist yet sends one ERROR. The collection still
        // becomes current, and SAVE_CACHE then writes it.
        service.switchTo("kept.dat");
        await(() -> heard("ERROR").size() == 1); // no such file yet
        service.setStatus(url, CacheItem.Status.STOPPED);
        service.setPinned(url, true);
        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")).startCommand(0, 2);
        await(() -> !heard("SAVED").isEmpty());

        // a later run: nothing registered, a fresh service
        controller.destroy();
        // Clears the static registration, so the fresh service must read the collection back from
        // disk through LOAD_CACHE.
        AudioCacheService.registerCache("kept.dat", null);
        controller = startService();
        controller.withIntent(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(X + "FILENAME", "kept.dat")).startCommand(0, 1);
        await(() -> AudioCacheService.getCache("kept.dat") != null);
        service.switchTo("kept.dat");
        assertEquals(CacheItem.Status.STOPPED, service.getItem(url).status);
        assertTrue(service.getItem(url).pinned);
    }

    @Test
    public void itemsGatheredBeforeTheFirstCollectionJoinIt() throws Exception {
        // Writes a collection holding b before the service is pointed at any file. The item a is
        // set while no collection is current.
        final AudioCacheMap saved = new AudioCacheMap(null);
        saved.setStatus("b", CacheItem.Status.DOWNLOADED);
        AudioCacheSaver.write(app, "first.dat", saved);
        service.setStatus("a", CacheItem.Status.STOPPED);

        service.switchTo("first.dat");
        await(() -> !heard("LOADED").isEmpty());
        // After the switch, the current collection holds both the earlier item a and the loaded
        // item b.
        assertEquals(CacheItem.Status.STOPPED, service.getItem("a").status);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("b").status);
    }

    @Test
    public void loadAndMergeFoldsAnotherCollectionInAndDeletesItsFile() throws Exception {
        final AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("b", CacheItem.Status.DOWNLOADED);
        AudioCacheSaver.write(app, "other.dat", other);
        service.switchTo("main.dat");
        await(() -> heard("ERROR").size() == 1); // no such file yet
        service.setStatus("a", CacheItem.Status.STOPPED);

        // Folds other.dat into the current main.dat. LOADED names the file merged in, the file is
        // then deleted, and no collection is registered under that name.
        service.loadAndMerge("other.dat");
        await(() -> !heard("LOADED").isEmpty() && !app.getFileStreamPath("other.dat").exists());
        assertEquals("other.dat", heard("LOADED").get(0).getStringExtra(X + "FILENAME"));
        assertTrue(service.isTracked("a"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("b").status);
        assertTrue(AudioCacheService.getCache("main.dat").contains("b"));
        assertNull(AudioCacheService.getCache("other.dat"));

        service.loadAndMerge("other.dat"); // flagged as gone: not asked for again
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void switchingKeepsEachCollectionsItemsAndADownloadLandsInItsOwn() throws Exception {
        final String url = base + "/song.mp3";
        service.switchTo("a.dat");
        await(() -> heard("ERROR").size() == 1); // no such file yet
        // Starts a download in a.dat and then switches away. The finished download must still be
        // recorded in a.dat, not in b.dat.
        assertTrue(service.downloadFile(url));
        service.switchTo("b.dat");
        await(() -> !heard("DOWNLOADED").isEmpty());
        assertFalse(service.isTracked(url));
        assertNull(shadowOf(service).getLastForegroundNotification());

        service.switchTo("a.dat");
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertTrue(new File(service.getFilePath(url)).exists());
        // Reading a.dat from disk shows the item as DOWNLOADED, so the finished download was also
        // saved to its own file.
        assertEquals(CacheItem.Status.DOWNLOADED, AudioCacheLoader.read(app, "a.dat").getStatus(url));
    }
}
