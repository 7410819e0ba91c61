/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and stores a status name in private shared
 * preferences, which the static is* and getStatus helpers read back. A load reads a file through
 * Playlist.PlaylistFileIO and accepts it only within the requested age. An accepted playlist
 * becomes the static current playlist and is passed to AudioService. An expand builds a playlist
 * from string-array resources using the current playlist's id and metadata, replaces the current
 * playlist and may then save it. A cancel intent is handled on the main thread in onStartCommand,
 * so it can reach work already running on the worker thread.
 */
package com.VALREDEX.musicayletras.insurance;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading/expanding/saving playlists
 * asynchronously in a background thread.
 */
public class Audio491875_PlaylistManager extends IntentService {

	/**
	 * The ACTION_ constants below call this during class initialization. PACKAGE is a compile-time
	 * constant, so its value is already in place even though it is declared after this method.
	 */
	public static String getActionPrefix() {
		return PACKAGE + ".PlaylistManager.";
	}
    private final static String PACKAGE = "com.VALREDEX.musicayletras.insurance.Audio491875";
    private final static String EXTRA_PACKAGE = "com.VALREDEX.musicayletras.insurance";

    /**
     * onHandleIntent dispatches on these four actions. Only ACTION_LOAD has a factory method in
     * this class.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PACKAGE + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less disables the age check in loadPlaylist. When the extra is absent,
     * onHandleIntent uses ONE_DAY.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in the same
     * process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PACKAGE + ".PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = EXTRA_PACKAGE + ".PlaylistManager.extra.STATUS";

    /**
     * The status is stored under PREF_STATUS as the enum constant's name, and getStatus parses it
     * back with valueOf.
     */
    private static final String SHARED_PREF = PACKAGE + ".PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Default maximum playlist age: one day
    private static final long ONE_DAY = 86400000L;

    // Set when a cancel action is received
    private volatile boolean cancelled;

    /**
     * These are volatile because onStartCommand and onDestroy read them on the main thread while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistFileIO loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This is static, so it stays set after the service is destroyed, for as long as the process
     * lives. EXPAND and SAVE requests read it, and successful loads and expansions replace it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    public Audio491875_PlaylistManager() {
        super("Audio491875_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, so a playlist loaded through this intent is
     * accepted however old its file is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio491875_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, reader failure, staleness, a missing file or an I/O error.
     * Example: with maxAge ONE_DAY (86400000) and a timestamp two days old, age is 172800000 >
     * 86400000, so the status is STALE and null is returned. A timestamp in the future gives a
     * negative age, which is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistFileIO();

        if (loader != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                // The status is left at LOADING here. onHandleIntent then reports this case either
                // as cancelled or through the NOT_LOADED broadcast.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or failed
                } else {
                    // Successfully loaded
                    long ageInMilliseconds = now - loader.timestamp;
                    if (maxAgeInMilliseconds <= 0L ||
                        ageInMilliseconds >= 0L && ageInMilliseconds <= maxAgeInMilliseconds) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist before onHandleIntent sets it as
                        // current and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * This is static, so any component with a context can poll progress without binding to the
     * service. The stored name has to match a PlaylistStatus constant for valueOf to parse it.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Retrieve the playlist loading status from the saved shared preferences

        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF, MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips writing and goes straight to ERROR_SAVING.
     * On success it broadcasts SAVED with the filename and returns early. An IOException falls
     * through to the error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFileIO(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously on the worker thread, so a getStatus call made just after this
     * one already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Save the playlist loading status in saved shared preferences

        SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF, MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor prefEditor = sharedPref.edit();
            if (prefEditor != null) {
                prefEditor.putString(PREF_STATUS, status.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current field, so each caller sets its specific error
     * status before calling this. The filename and id extras are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This and the two checks below reflect the last status written to preferences, not whether a
     * worker thread is running at that moment.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loadingOrExpanding = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loadingOrExpanding = true;
        }
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean savingOrExpanding = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            savingOrExpanding = true;
        }
        return savingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here, before any onHandleIntent call, so every broadcast path can use it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save that is in progress is not interrupted, so the file write can finish. A load or
        // expansion is cancelled only if it has started or is running.
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isStarted() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFileIO.LoaderState.CANCELLED;
        }
        if (expander != null &&
            (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored before the filename is checked, so an empty filename still
                // moves through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents built by createLoadIntent always carry 0 here, so the ONE_DAY default
                // applies only to intents built elsewhere.
                long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);

                    // Cancellation takes precedence over the result: even a playlist that loaded
                    // successfully is discarded and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The current playlist is set before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new playlist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist originalPlaylist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String originalPlaylistId = originalPlaylist.id;
                    // The four ids default to 0 when missing, and getStringArray throws
                    // Resources.NotFoundException for an invalid id, so callers must supply all
                    // four.
                    int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the save. A null filename passes this check, but
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // This check runs before any resources are read, so a cancel that arrives
                    // before expansion starts avoids the expansion work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the original id and name, and the
                            // metadata below is copied over from the original.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesArrayResId);
                                String[] titles = resources.getStringArray(titlesArrayResId);
                                String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                                String[] trackTypes = resources.getStringArray(trackTypesArrayResId);

                                expander.version = originalPlaylist.version;
                                expander.format = originalPlaylist.format;
                                expander.source = originalPlaylist.source;
                                expander.options = originalPlaylist.options;
                                // files, titles, descriptions and trackTypes are passed in as four
                                // separate arrays.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }

                    // A cancelled expander is reported as CANCELLED_EXPANDING even if it produced
                    // a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify AudioService of the expansion

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Notify listeners that the playlist has been expanded

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // As with loading, the current playlist is replaced before the
                            // broadcast goes out.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so the status then moves
                        // from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {

                // SAVING is also set inside savePlaylist. The playlist saved is the static current
                // one, and if none is set the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread while the worker may be busy, so the volatile flag and the
     * loader and expander it cancels are visible to the running request. The cancel intent is
     * still passed to super, which queues it. onHandleIntent later receives it and does nothing
     * with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // On a cancel request, stop any loading or expanding and quit

        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFileIO.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
