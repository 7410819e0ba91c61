package com.VALREDEX.musicayletras.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTasksTest {

    private HttpServer server;
    private volatile String page;
    private volatile String requestPath;
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile boolean holdResponse;

    /** Records every callback, in order, with the thread it came on. */
    private static class Recorder implements HtmlMetadataTask.LoadCallback, TrackInfoCallback {
        final List<String> calls = new ArrayList<>();
        TrackMetadata metadata;
        TrackInfo trackInfo;
        boolean offMainThread;

        private void record(String call) {
            offMainThread |= Looper.myLooper() != Looper.getMainLooper();
            calls.add(call);
        }

        @Override
        public void onMetadataLoaded(TrackMetadata metadata) {
            this.metadata = metadata;
            record("loaded");
        }

        @Override
        public void onLoadError(String badHtml, int errorType) {
            record("error " + errorType + " " + badHtml);
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            this.trackInfo = trackInfo;
            record("info");
        }
    }

    @After
    public void stopServer() {
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    private String startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requestPath = exchange.getRequestURI().getPath();
            if (holdResponse) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Runs the main looper until the task has finished and its result or cancel has been delivered. */
    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (task.getStatus() != AsyncTask.Status.FINISHED) {
            assertTrue("task did not finish", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Recorder fetchStatus(String uri) throws InterruptedException {
        Recorder recorder = new Recorder();
        HtmlMetadataTask task = new HtmlMetadataTask(recorder);
        task.execute(new String[] {uri});
        finish(task);
        return recorder;
    }

    @Test
    public void statusPageOfAnOnlineAndAnOfflineStream() throws Exception {
        String uri = startServer();
        page = "<html><head></head><body>12,1,40,100,33,128,Artist - Song, live</body></html>";
        Recorder online = fetchStatus(uri);
        assertEquals("/7.html", requestPath);
        assertEquals(List.of("loaded"), online.calls);
        TrackMetadata status = online.metadata;
        assertEquals(12, status.currentListeners);
        assertEquals(1, status.online);
        assertEquals(40, status.peakListeners);
        assertEquals(100, status.maxListeners);
        assertEquals(33, status.totalListeners);
        assertEquals(128, status.bitrate);
        assertEquals("Artist - Song, live", status.getStreamTitle());
        assertFalse(online.offMainThread);

        page = "<HTML><BODY>0,0,40,100,33,0,</BODY></HTML>";
        Recorder offline = fetchStatus(uri);
        assertEquals(0, offline.metadata.online);
        assertEquals(40, offline.metadata.peakListeners);
        assertEquals("", offline.metadata.getStreamTitle());
    }

    @Test
    public void tagsOfAnAsset() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 1000);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 1000);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Recorder recorder = new Recorder();
        AssetMetadataTask task = new AssetMetadataTask(recorder);
        task.execute(new AssetFileDescriptor[] {asset});
        finish(task);
        assertEquals("Artist", recorder.trackInfo.artist);
        assertEquals("Album", recorder.trackInfo.album);
        assertEquals("1999", recorder.trackInfo.year);
        assertFalse(recorder.offMainThread);
    }

    @Test
    public void tagsOfARemoteFileAndNullForOneThatCannotBeRead() throws Exception {
        String url = "http://127.0.0.1/track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Recorder recorder = new Recorder();
        StreamMetadataTask task = new StreamMetadataTask(recorder);
        task.execute(new String[] {url});
        finish(task);
        assertEquals("Artist", recorder.trackInfo.artist);
        assertNull(recorder.trackInfo.album);
        assertEquals("2001", recorder.trackInfo.year);
        assertFalse(recorder.offMainThread);

        String broken = "http://127.0.0.1/broken.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
                new IllegalArgumentException("unreadable"));
        Recorder failed = new Recorder();
        StreamMetadataTask failing = new StreamMetadataTask(failed);
        failing.execute(new String[] {broken});
        finish(failing);
        assertEquals(List.of("info"), failed.calls);
        assertNull(failed.trackInfo);
    }

    @Test
    public void unreachableServerAndHttpErrorReportCodeMinus3ThenEmpty() throws Exception {
        String uri = startServer();
        server.removeContext("/7.html");
        Recorder notFound = fetchStatus(uri);
        assertEquals(List.of("error -3 " + uri, "loaded"), notFound.calls);
        assertSame(TrackMetadata.empty(), notFound.metadata);

        server.stop(0);
        server = null;
        Recorder unreachable = fetchStatus(uri);
        assertEquals(List.of("error -3 " + uri, "loaded"), unreachable.calls);
        assertSame(TrackMetadata.empty(), unreachable.metadata);
    }

    @Test
    public void pageThatIsNotAStatusPageReportsCodeMinus1ThenEmpty() throws Exception {
        String uri = startServer();
        page = "<html><body>Welcome, listener</body></html>";
        Recorder recorder = fetchStatus(uri);
        assertEquals(List.of("error -1 " + uri, "loaded"), recorder.calls);
        assertSame(TrackMetadata.empty(), recorder.metadata);
    }

    @Test
    public void cancelledTaskCallsBackNothing() throws Exception {
        String uri = startServer();
        page = "<html><body>1,1,1,1,1,64,Song</body></html>";
        holdResponse = true;
        Recorder recorder = new Recorder();
        HtmlMetadataTask task = new HtmlMetadataTask(recorder);
        task.execute(new String[] {uri});
        long deadline = System.currentTimeMillis() + 10000;
        while (requestPath == null) {
            assertTrue("no request", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        task.cancel(true);
        release.countDown();
        finish(task);
        assertEquals(List.of(), recorder.calls);
    }
}
