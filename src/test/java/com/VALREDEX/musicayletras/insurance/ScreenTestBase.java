/*
 * Sets up each screen test around a real HttpServer that stands in for the media host. The default
 * ProxySelector is pointed at that server, so every HTTP request the app makes reaches it whatever
 * host the URL names. start builds the server, the proxy, the AppHost and a launched screen, in
 * that order. stop undoes them after the screen and host are gone. The helpers drive the screen
 * the way a listener would: rows, context menus, clicks and relaunches. Each gesture lets the host
 * run before the test checks the result.
 */
package com.VALREDEX.musicayletras.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;

/**
 * What the screen tests share: the screen started as the launcher starts it, with the host's part
 * (AppHost); the media host that the playlists name (localhost:8080) is the test's server, reached
 * through a proxy selector; and the listener's gestures on the screen.
 */
abstract class ScreenTestBase<S extends Activity> {

    /**
     * Served for /playlist.m3u: one three-second entry whose path, /tracks/track5.wav, comes back
     * to this same server.
     */
    static final String M3U = "#EXTM3U\n#EXTINF:3,Remote track 5\n/tracks/track5.wav\n";
    /**
     * Served for /7.html unless a test replaces status; tests count those requests in
     * statusRequests.
     */
    static final String STATUS = "<html><body>3,1,5,100,7,128,Song on air</body></html>";

    private final Class<S> type;
    /**
     * Taken when the object is built, before start replaces the default, so that stop can restore
     * the real selector.
     */
    private final ProxySelector proxySelector = ProxySelector.getDefault();
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads status and writes statusRequests while
     * the test thread reads and changes them.
     */
    volatile String status = STATUS;
    volatile int statusRequests;
    AppHost host;
    ActivityController<S> controller;
    S screen;

    ScreenTestBase(Class<S> type) {
        this.type = type;
    }

    @Before
    public void start() throws IOException {
        // Port 0 lets the system choose a free port; the proxy below takes the chosen one from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            statusRequests += path.equals("/7.html") ? 1 : 0;
            // Every path other than the status page and the playlist gets the body "audio". Only
            // paths ending in .wav are labelled audio/wav; all others are sent as text/html.
            byte[] body = (path.equals("/7.html") ? status : path.equals("/playlist.m3u") ? M3U : "audio").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".wav") ? "audio/wav" : "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Every connection now goes through the test server as its proxy, so playlist URLs for
        // localhost:8080 are answered here.
        ProxySelector.setDefault(ProxySelector.of(server.getAddress()));
        host = new AppHost();
        // Launched with MAIN and LAUNCHER as the home screen would do it; setup runs the screen
        // through to resumed.
        controller = Robolectric.buildActivity(type, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, type)).setup();
        screen = controller.get();
        host.settle();
    }

    @After
    public void stop() {
        // The screen and host go down before the proxy is restored and the server stops.
        controller.pause().stop().destroy();
        host.stop();
        ProxySelector.setDefault(proxySelector);
        server.stop(0);
        // Clears the cache registered under this name through a static call, so the next test does
        // not inherit it.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** Starts the screen anew from a launch that asks it to play a track ("AutoPlayTrack"). */
    void launchPlaying(int track) {
        // The running screen is destroyed before a new one is built, so only one instance is alive
        // at a time.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(type, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, type).putExtra("AutoPlayTrack", track)).setup();
        screen = controller.get();
        host.play(100);
    }

    /** The screen as Android makes it anew on a rotation. */
    void rotate() {
        controller.recreate();
        screen = controller.get();
        host.settle();
    }

    View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Without a measure and layout pass the list has no children, and
        // findViewHolderForAdapterPosition returns null. The 480x4000 size lets many rows be laid
        // out at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and finds the context menu entry with that title; null when it is not offered. */
    MenuItem contextItem(int position, int title) {
        View view = row(position);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Calls the row's own context-menu listener to fill the menu as a long press would.
        shadowOf(view).getOnCreateContextMenuListener().onCreateContextMenu(menu, view, null);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(screen.getString(title))) return menu.getItem(i);
        }
        return null;
    }

    void choose(int position, int title) {
        assertTrue(screen.onContextItemSelected(contextItem(position, title)));
        host.play(100);
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        host.play(100);
    }

    AudioService player() {
        return host.service(AudioService.class);
    }

    /** The system's answer to Settings.System.canWrite (23 is the write-settings app op). */
    void canWriteSettings(int mode) {
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(23, Process.myUid(), screen.getPackageName(), mode);
        // Confirms the shadowed mode is what canWrite now reports: true only for MODE_ALLOWED.
        assertEquals(mode == AppOpsManager.MODE_ALLOWED, Settings.System.canWrite(screen));
    }

    AlertDialog trackInfo(int position) {
        // Robolectric prepares a managed dialog only when it creates it; Android does on each show.
        screen.removeDialog(2);
        choose(position, R.string.audio_context_menu_track_info);
        // The dialog the track info choice just showed.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A track info text as shown, null when its section is hidden. */
    static String dialogText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // GONE and INVISIBLE both give null.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }
}
