package com.VALREDEX.musicayletras.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    static final String P = "com.VALREDEX.musicayletras.insurance.";
    static final String URL = "http://127.0.0.1:9/track";

    final List<Intent> broadcasts = new ArrayList<>();

    /** Registers a playable remote track of the given length, as the host names a source's length. */
    static void addTrack(int i, int lengthMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + i),
                new ShadowMediaPlayer.MediaInfo(lengthMs, 10));
    }

    static Playlist playlist(int size) {
        Playlist playlist = new Playlist();
        playlist.id = "test";
        for (int i = 0; i < size; i++) {
            addTrack(i, 10_000);
            playlist.items.add(new AudioItem("Track " + i, "", URL + i, AudioItem.StreamType.REMOTE));
        }
        return playlist;
    }

    /** Creates and binds the service as the screens do. */
    static <T extends AudioService> T bind(Class<T> cls) {
        Intent bindIntent = new Intent(P + "audio.action.START", null, RuntimeEnvironment.getApplication(), cls);
        T service = Robolectric.buildService(cls, bindIntent).create().get();
        @SuppressWarnings("unchecked")
        ServiceBinder<T> binder = (ServiceBinder<T>) service.onBind(bindIntent);
        return binder.serviceRef.get();
    }

    static void send(AudioService service, String action, int index) {
        Intent intent = new Intent(action);
        if (index >= 0) intent.putExtra(P + "extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        idle(20);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void forgetCache() {
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast." + name)) found = intent;
        }
        return found;
    }

    @Test
    public void playsPausesResumesAndStopsATrack() {
        AudioService service = bind(AudioService.class);
        service.setPlaylist(playlist(3));
        send(service, service.getPlayAction(), 1);

        assertTrue(service.isPlaying());
        assertEquals("Playing", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        assertEquals("Track 1", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertNotNull(last("TRACK_CHANGED"));
        assertEquals("Track 1", service.getCurrentTitle());
        assertEquals(10_000, service.getDuration());
        idle(2_000);
        assertTrue(service.getPosition() >= 1_900);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        send(service, service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        int pausedAt = service.getPosition();
        idle(1_000);
        assertEquals(pausedAt, service.getPosition());

        send(service, service.getPlayAction(), 1);     // as the screens resume: the current index
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= pausedAt);

        service.seekTo(5_000);
        idle(1);
        assertEquals(5_000, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));

        send(service, service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void cachedRemoteTrackPlaysFromItsDownloadedCopy() throws IOException {
        Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setFileName(URL + 1, "copy.wav");
        cache.setCached(URL + 1, true);
        File copy = new File(cache.getFilePath(URL + 1));
        copy.getParentFile().mkdirs();
        copy.createNewFile();
        AudioCacheService.registerCache("audio_cache.dat", cache);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo(5_000, 10));

        AudioService service = bind(AudioService.class);
        service.setPlaylist(playlist(2));
        send(service, service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(5_000, service.getDuration());
        send(service, service.getPlayAction(), 0);
        assertTrue(service.isStreaming());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        AudioService service = bind(AudioService.class);
        service.setPlaylist(playlist(3));
        send(service, service.getPlayAction(), 0);
        send(service, service.getNextAction(), -1);
        assertEquals("Track 1", service.getCurrentTitle());
        assertTrue(service.isPlaying());
        send(service, service.getPrevAction(), -1);
        assertEquals("Track 0", service.getCurrentTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        AudioService service = bind(AudioService.class);
        Playlist playlist = playlist(2);
        service.setPlaylist(playlist);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service, service.getPlayAction(), 1);
        idle(10_100);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(10_100);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(10_100);
        assertEquals(1, playlist.getCurrentIndex());
        idle(10_100);
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffledPlaylistPlaysEachTrackOnce() {
        AudioService service = bind(AudioService.class);
        Playlist playlist = playlist(6);
        playlist.order = Playlist.PlaylistOrder.SHUFFLE;
        service.setPlaylist(playlist);
        send(service, service.getPlayAction(), 2);
        List<Integer> played = new ArrayList<>();
        while (service.isPlaying()) {
            played.add(playlist.getCurrentIndex());
            idle(10_100);
        }
        assertEquals(6, played.size());
        assertEquals(2, (int) played.get(0));
        for (int i = 0; i < 6; i++) assertTrue(played.contains(i));
    }

    @Test
    public void soundboardPlayWhilePlayingStartsAgainFromZero() {
        // the soundboard plays bundled sounds; the host names their length
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 10));
        SoundboardService service = bind(SoundboardService.class);
        Playlist playlist = new Playlist();
        playlist.folder = "Audio458242/playlist_885310_714959_458242";
        playlist.items.add(new AudioItem("Sound", "", "track1.wav", AudioItem.StreamType.ASSET));
        service.setPlaylist(playlist);
        send(service, service.getPlayAction(), 0);
        idle(3_000);
        assertTrue(service.getPosition() >= 2_900);
        send(service, service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() < 100);
    }

    @Test
    public void soundboardUrlActionPlaysTheUrl() {
        addTrack(4, 10_000);
        SoundboardService service = bind(SoundboardService.class);
        Intent url = new Intent(P + "soundboard.action.URL", Uri.parse(URL + 4)).setPackage(service.getPackageName());
        // the manifest hands the URL action with its data to the soundboard
        assertEquals(SoundboardService.class.getName(),
                service.getPackageManager().resolveService(url, 0).serviceInfo.name);
        service.onStartCommand(url, 0, 1);
        idle(1_000);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= 900);
    }

    @Test
    public void trackOfAnotherPlaylistPlaysOnceItsManagerLoadedIt() {
        AudioService service = bind(AudioService.class);
        Context app = RuntimeEnvironment.getApplication();
        Intent load = new Intent("load", null, app, AudioService.class);
        Intent play = new Intent(service.getPlayAction())
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "test")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        idle(20);
        assertEquals("load", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        AudioService.onPlaylistLoaded(playlist(2));
        idle(20);
        assertTrue(service.isPlaying());
        assertEquals("Track 1", service.getCurrentTitle());
    }

    @Test
    public void badIndexEmptyPlaylistAndBrokenSourceBroadcastErrors() {
        AudioService service = bind(AudioService.class);
        service.setPlaylist(playlist(2));
        send(service, service.getPlayAction(), 5);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_could_not_get_selected_item),
                last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());

        broadcasts.clear();
        service.setPlaylist(new Playlist());
        send(service, service.getPlayAction(), 0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_no_playlist),
                last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

        broadcasts.clear();
        Playlist broken = playlist(1);
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL + 0), new IOException("unreadable"));
        service.setPlaylist(broken);
        send(service, service.getPlayAction(), 0);
        assertNotNull(last("ERROR"));
        assertTrue(service.isStopped());
        assertFalse(service.isTrackLoaded());
    }
}
