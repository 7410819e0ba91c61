/*
 * Keeps one playlist and one PlayerControl and moves between Stopped, Preparing, Playing and
 * Paused as start intents, player callbacks and audio-focus changes arrive. onStartCommand maps
 * each action to handlePlayIntent, pause, stop, skip and the rest. play and the track-end path
 * both reach prepareCurrentTrack, which resets the player, picks an asset, a cached copy or the
 * URL and prepares it asynchronously; onPrepared then starts playback and the foreground
 * notification. Every state change passes through setState, which copies it into the playlist and
 * broadcasts it. The static instance lets playlist managers hand loaded playlists to the live
 * service.
 */
package com.VALREDEX.musicayletras.insurance;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current playlist of a screen with a MediaPlayer: asset tracks from the playlist's
 * folder, remote ones by URL or from their downloaded copy in the app's cache. The screens bind it (action audio.action.START), drive it with start
 * intents and follow it through local broadcasts (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED, ERROR). An ongoing notification shows while a track plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {Playing, Preparing, Paused, Stopped}

    enum FocusState {Focused, NoFocus}

    private static final String PREFIX = "com.VALREDEX.musicayletras.insurance.";
    private static final String ACTION = PREFIX + "audio.action.";
    private static final String BROADCAST = PREFIX + "broadcast.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Set in onCreate and cleared in onDestroy only while it is still this object, so an older
     * instance being destroyed never clears a newer one. The static callbacks do nothing while it
     * is null.
     */
    private static AudioService instance;

    PlaybackState playbackState = PlaybackState.Stopped;
    PlayerControl player;
    /**
     * Focused only after a granted request; requestAudioFocus and abandonAudioFocus check it so
     * focus is neither requested twice nor abandoned when not held.
     */
    FocusState focusState = FocusState.NoFocus;
    FocusListener focusListener;
    /**
     * The track that a playlist still to be loaded starts at, when auto-start is on.
     */
    int startIndex = 0;

    private boolean autoStart = false;
    /**
     * The id handlePlayIntent asked a manager to load; only a loaded playlist with this id
     * auto-starts.
     */
    private String pendingPlaylistId;
    private Playlist playlist;
    private AudioItem loadedItem;
    /**
     * True from startPlayback until the next prepare or stop. Position, duration, seeking and
     * isStreaming touch the player only while it is true.
     */
    private boolean trackLoaded = false;
    /**
     * Whether the current source is the remote URL rather than an asset or a downloaded copy.
     */
    private boolean streaming = false;
    /**
     * Set when a passing focus loss paused a playing track; only then does a regained focus resume
     * it.
     */
    private boolean pausedByFocusLoss = false;
    /**
     * Built once and reused, since on API 26 and up abandoning focus takes the same request that
     * was granted.
     */
    private AudioFocusRequest audioFocusRequest;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusListener = new FocusListener((AudioManager) getSystemService(AUDIO_SERVICE));
    }

    @Override
    public void onDestroy() {
        // The player exists only after the first prepare. Nulling it lets a later prepare build a
        // fresh one.
        if (player != null) {
            player.release();
            player = null;
            onPlayerReleased();
        }
        abandonAudioFocus();
        stopForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null and unknown intents are ignored. START_NOT_STICKY keeps the system from recreating
        // the service after it is killed.
        if (intent != null) {
            String action = intent.getAction();
            // Matching goes through the getters, so a subclass overriding them answers to its own
            // actions. URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED stay fixed.
            if (getPlayAction().equals(action)) {
                handlePlayIntent(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPrevAction().equals(action)) {
                previous();
            } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ((ACTION + "URL").equals(action)) {
                playUrl(intent);
            } else if ((ACTION + "PAUSE_IF_PLAYING").equals(action)) {
                pauseIfPlaying();
            } else if ((ACTION + "PLAY_IF_PAUSED").equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    /**
     * The PLAYER_TYPE the state broadcasts carry.
     */
    int getPlaybackType() {
        return 0;
    }

    /**
     * The kind of service: 0 here, 2 for the soundboard. Playback does not read it: each track plays
     * from where its item says, a bundled asset or a URL (as the URL action sends).
     */
    int getSourceType() {
        return 0;
    }

    /**
     * PLAY: the track at TRACK_INDEX, or else the current one; the track in the player resumes when
     * paused and, without an index, is left playing when it plays. A track of another
     * playlist (PLAYLIST_ID) waits until its manager, started by PLAYLIST_LOAD_INTENT, has loaded it.
     */
    void handlePlayIntent(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // An id that differs from the held playlist, together with a load intent, defers playback:
        // the manager loads it and onPlaylistLoaded plays it at startIndex. Without a load intent
        // the request falls through to the playlist already held.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                startIndex = index;
                autoStart = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent cannot start the manager, so the screen gets an
                    // error instead.
                    broadcastError(getString(R.string.error_no_playlist));
                }
                return;
            }
        }
        // Without an index, the track in the player counts as the one asked for. With index 3 it
        // counts only if item 3 equals loadedItem. So, paused on item 3, a request for 3 resumes,
        // while a request for 4 prepares item 4 from its start.
        boolean loadedTrack = (index == -1) || ((playlist != null) && AudioItem.isSameTrack(loadedItem, playlist.getItem(index)));
        if (loadedTrack && (playbackState == PlaybackState.Paused)) {
            resume();
            return;
        }
        // With no index, a playing track is left alone. Otherwise the current index is played, or
        // 0 when it is -1 or there is no playlist.
        if (index == -1) {
            if (playbackState == PlaybackState.Playing) {
                return;
            }
            index = (playlist != null) ? Math.max(playlist.getCurrentIndex(), 0) : 0;
        }
        play(index);
    }

    /**
     * Called by a playlist manager with a playlist it loaded: a playlist waiting to auto-start
     * plays; a new copy of the playlist this service holds replaces it on the same track.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = instance;
        if ((service == null) || (loaded == null)) {
            return;
        }
        // The id check keeps a playlist loaded for another request from auto-starting. Clearing
        // autoStart and the pending id first means a later copy of the same playlist is not
        // started again from startIndex.
        if (service.autoStart && (loaded.id != null) && loaded.id.equals(service.pendingPlaylistId)) {
            service.autoStart = false;
            service.pendingPlaylistId = null;
            service.setPlaylist(loaded);
            service.play(service.startIndex);
        } else if (loaded.matches(service.playlist)) {
            AudioItem current = service.getCurrentItem();
            loaded.setCurrentIndex((current != null) ? loaded.indexOf(current.uri) : -1);
            loaded.playbackState = service.playbackState;
            service.playlist = loaded;
        }
    }

    /**
     * Called by a playlist manager with the playlist it has just expanded, taken as a loaded copy.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    void play(int index) {
        // A missing or empty playlist, or an index outside it, only broadcasts an error and leaves
        // the player as it was.
        if ((playlist == null) || (playlist.size() == 0)) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.hasIndex(index)) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // Stored first because prepareCurrentTrack reads the current item back from the playlist.
        playlist.setCurrentIndex(index);
        prepareCurrentTrack();
    }

    private void prepareCurrentTrack() {
        AudioItem item = playlist.getCurrentItem();
        // Remembers what the player holds, so handlePlayIntent can tell whether a requested track
        // is already loaded.
        loadedItem = item;
        if (player == null) {
            player = new PlayerControl();
            player.setAudioAttributes(getAudioAttributes());
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            // reset returns a reused player to the idle state, where a new data source may be set.
            player.reset();
        }
        // Cleared before preparing, so position and seek calls leave the player alone until
        // onPrepared.
        trackLoaded = false;
        setState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder in the assets: folder songs and
                // uri a.mp3 open songs/a.mp3. The descriptor is closed as soon as setDataSource
                // returns.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                streaming = false;
            } else {
                // A remote file that the app's cache holds plays from its downloaded copy.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                String copy = (item.isCacheable() && (cache != null) && cache.isCached(item.uri)) ? cache.getFilePath(item.uri) : null;
                // The URL is chosen when no copy is recorded or the recorded file is gone, so a
                // deleted download falls back to streaming.
                streaming = (copy == null) || !new File(copy).exists();
                player.setDataSource(streaming ? item.uri : copy);
            }
        } catch (IOException | RuntimeException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        // The hook and TRACK_CHANGED go out once the source is set and before preparing ends;
        // onPrepared follows asynchronously.
        onSourceChanged(item.uri);
        broadcastManager.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setState(PlaybackState.Playing);
        // The notification goes up before the player starts, so the service is in the foreground
        // whenever it plays.
        updateNotification(getCurrentTitle());
        startPlayback();
    }

    void startPlayback() {
        trackLoaded = true;
        // Focus is requested at each start but skipped when already held; the player starts even
        // if the request is refused.
        requestAudioFocus();
        player.start();
        broadcastManager.sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", getCurrentTitle()));
        broadcastPosition(0);
    }

    /**
     * At the end of a track the playlist moves on as its repeat mode and order say.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A current index of -1 after the step means the playlist has ended, which stops playback.
        playlist.moveToNext(Playlist.AdvanceType.AUTOMATIC);
        if (playlist.getCurrentIndex() == -1) {
            stop();
        } else {
            prepareCurrentTrack();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        broadcastError(getString(R.string.unable_to_play_track, getCurrentTitle()));
        // Returning true tells MediaPlayer the error is handled, so onCompletion does not follow
        // it.
        stop();
        return true;
    }

    /**
     * releaseFocus gives the audio focus back; a pause for a focus loss keeps the focus state.
     */
    void pause(boolean releaseFocus) {
        // Only a playing track pauses; a preparing one is left alone.
        if (playbackState != PlaybackState.Playing) {
            return;
        }
        player.pause();
        setState(PlaybackState.Paused);
        // The ongoing notification is dropped while paused; resume shows it again.
        stopForeground(true);
        if (releaseFocus) {
            abandonAudioFocus();
        }
        onPlaybackPaused();
    }

    private void resume() {
        // Any resume clears the mark, so a track the user pauses later is not resumed by a focus
        // gain.
        pausedByFocusLoss = false;
        requestAudioFocus();
        player.start();
        setState(PlaybackState.Playing);
        updateNotification(getCurrentTitle());
        onPlaybackResumed();
    }

    void stop() {
        // Reset rather than released, so the next prepare reuses the player.
        if (player != null) {
            player.reset();
        }
        trackLoaded = false;
        setState(PlaybackState.Stopped);
        stopForeground(true);
        abandonAudioFocus();
        onPlaybackStopped();
    }

    /**
     * Goes on to the next track in play order.
     */
    void skip() {
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        playlist.moveToNext(Playlist.AdvanceType.MANUAL);
        // A current index of -1 after the playlist's step stops playback, just as at a track end.
        if (playlist.getCurrentIndex() == -1) {
            stop();
        } else {
            prepareCurrentTrack();
        }
    }

    private void previous() {
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        playlist.moveToPrevious();
        // play checks the index the playlist picked and broadcasts an error for an invalid one.
        play(playlist.getCurrentIndex());
    }

    /**
     * Starts the current track again from its beginning.
     */
    void rewind() {
        // A prepared track seeks to 0 in place. One not loaded, such as after stop or an error, is
        // prepared again from the current index.
        if (trackLoaded) {
            seekTo(0);
        } else if (playlist != null) {
            play(playlist.getCurrentIndex());
        }
    }

    /**
     * URL: plays the intent's data URI as a playlist of its own.
     */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        // The data URI serves as the playlist id and as the item's title and uri.
        Playlist single = new Playlist();
        single.id = url;
        single.items.add(new AudioItem(url, null, url, AudioItem.StreamType.REMOTE));
        setPlaylist(single);
        play(0);
    }

    void pauseIfPlaying() {
        // Pauses but keeps the audio focus, unlike the PAUSE action.
        if (isPlaying()) {
            pause(false);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            // Only a paused service takes the request, so PLAY_IF_PAUSED never restarts a stopped
            // or playing one.
            handlePlayIntent(intent);
        }
    }

    public void seekTo(int position) {
        // Ignored until the track is prepared. The broadcast carries the requested position, not
        // one read back.
        if (trackLoaded) {
            player.seekTo(position);
            broadcastPosition(position);
        }
    }

    void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        broadcastManager.sendBroadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", getPlaybackType()));
        // The hook gets 0 when no track is loaded, since getPosition returns -1 then.
        onStatusUpdate(state.name(), Math.max(getPosition(), 0));
    }

    void updateNotification(String text) {
        // Channels exist only from API 26. The channel is created on every call, and the same id
        // always names that one channel.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.audio_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        // Reusing NOTIFICATION_ID replaces the notification's text for each new track.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build());
    }

    private void broadcastPosition(int position) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED")
                .putExtra(EXTRA + "SEEK_POSITION", position));
    }

    private void broadcastError(String message) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST + "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    // Playback hooks for subclasses, called when their names say.

    protected void onStatusUpdate(String status, long elapsed) {
    }

    protected void onSourceChanged(String source) {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackResumed() {
    }

    protected void onPlayerReleased() {
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return audioFocusRequest;
    }

    void requestAudioFocus() {
        if (Build.VERSION.SDK_INT < 26) {
            // Asks only when focus is not held. The older call passes this listener and the music
            // stream; the newer one passes the cached request.
            if (focusState != FocusState.Focused && focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
                focusState = FocusState.Focused;
            }
        } else if (focusState != FocusState.Focused && focusListener.requestFocus(getAudioFocusRequest())) {
            focusState = FocusState.Focused;
        }
    }

    /**
     * Abandons the audio focus, so the app that had it before can regain it.
     */
    void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT < 26) {
            // The state returns to NoFocus only when the manager reports success, so a failed
            // abandon is tried again next time.
            if (focusState == FocusState.Focused && focusListener.abandonFocus()) {
                focusState = FocusState.NoFocus;
            }
        } else if (focusState == FocusState.Focused && focusListener.abandonFocus(getAudioFocusRequest())) {
            focusState = FocusState.NoFocus;
        }
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public int getPosition() {
        // -1 when nothing is prepared, so callers can tell that apart from position 0.
        return trackLoaded ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return trackLoaded ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isTrackLoaded() {
        return trackLoaded;
    }

    public boolean isStreaming() {
        // Reports streaming only for a prepared track, since the flag keeps its last value after
        // stop.
        return trackLoaded && streaming;
    }

    public AudioItem getCurrentItem() {
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    public String getCurrentTitle() {
        AudioItem item = getCurrentItem();
        // Never null, so notifications and error messages always get a string.
        return ((item != null) && (item.title != null)) ? item.title : "";
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Falls back to OFF, and SEQUENTIAL order below, when no playlist is held.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return (playlist != null) ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    /**
     * Asks AudioManager for the focus and follows its changes: a loss pauses the track, and a
     * passing loss resumes it when the focus comes back.
     */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {

        private final AudioManager audioManager;

        FocusListener(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        boolean requestFocus(int durationHint) {
            // The pre-26 form: focus for the music stream, true only when granted at once.
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // A gain resumes only a track that a passing loss paused; a track the user paused
            // stays paused.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (pausedByFocusLoss && isPaused()) {
                    resume();
                }
            } else if (focusChange < 0) {
                boolean wasPlaying = isPlaying();
                pause(false);
                // After a permanent loss the focus is gone, so the state is cleared and the next
                // start asks again. A passing loss keeps Focused and records whether it cut into
                // playback.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    focusState = FocusState.NoFocus;
                } else {
                    pausedByFocusLoss = wasPlaying;
                }
            }
        }
    }
}
