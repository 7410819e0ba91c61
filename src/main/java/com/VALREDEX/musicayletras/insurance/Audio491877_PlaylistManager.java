/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND rebuilds the last playlist from four string-array resources, and SAVE
 * writes the last playlist to a file. Every status change is stored in a volatile field and also
 * committed to shared preferences, so the static helpers can query the state from any
 * ContextWrapper. The static lastPlaylist links the intents: successful loads and expansions
 * replace it, while EXPAND and SAVE read it. Results go out as local broadcasts, and CANCEL is
 * handled on the main thread in onStartCommand by flagging the loader and expander.
 */
package com.VALREDEX.musicayletras.insurance;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A {@link IntentService} subclass that loads, expands and saves a {@link Playlist} in the background and reports the
 * outcome through local broadcasts. The last status is persisted in the shared preferences.
 */
public class Audio491877_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance: a later EXPAND or SAVE intent works on
     * whatever the last successful LOAD, EXPAND or setLastPlaylist call left here.
     */
    private static Playlist lastPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onHandleIntent writes it on the worker thread, while onDestroy reads it on
     * the main thread to decide whether to cancel the loader.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and on every successful save setup. onStartCommand and onDestroy
     * cancel through this reference by setting its state directly.
     */
    private volatile Playlist.PlaylistFileIO loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never cleared, so once set, the rest of this instance's LOAD
     * and EXPAND intents end as cancelled.
     */
    private volatile boolean cancelled;

    public Audio491877_PlaylistManager() {
        super("Audio491877_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which switches off the expiry check in loadPlaylist. Without this
     * extra, onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent (Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio491877_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns the playlist only when the read was neither cancelled nor failed and the file is
     * fresh enough. On a stale file, a missing file or an I/O error it returns null and sets
     * STALE, NOT_FOUND or ERROR_LOADING. On a failed or cancelled read it returns null and leaves
     * the status unchanged.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistFileIO();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before the read, so the age is measured from when the request
                // began, not from when reading finished.
                final long startTime = System.currentTimeMillis();
                loader.read(this, filePath);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long fileCreationTime = loader.timestamp;
                    // Example: with a one-day maximum of 86,400,000 ms, a start time of
                    // 100,000,000 and a file timestamp of 10,000,000, the age is 90,000,000, which
                    // exceeds the limit, so the playlist is STALE. A timestamp later than the
                    // start time gives a negative age, which also counts as stale.
                    long age = startTime - fileCreationTime;
                    if (maxAgeMillisecs > 0) {
                        // if playlist expiration enabled and file is too old, return (without setting playlist)
                        if (age < 0 || age > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }

                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, before the caller stores it in
                    // lastPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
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
     * Reads the status that setStatus last persisted and returns UNKNOWN when nothing has been
     * stored yet. Enum valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // retrieve the persisted state of the service
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    /**
     * Intent extra keys shared by the request intents and the outgoing broadcasts.
     */
    public final static String EXTRA_FILENAME = "com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_FILES_RES_ID = "com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_STATUS = "com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.STATUS";
    public final static String EXTRA_PLAYLIST_ID = "com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Common prefix for the action and broadcast names, so receivers must build their filters from
     * these constants.
     */
    public static String getPrefix() {
    	return "com.VALREDEX.musicayletras.insurance.Audio491877.PlaylistManager.";
    }
    /**
     * The preferences file and key under which setStatus persists the status name.
     */
    private final static String PREFS_NAME = "com.VALREDEX.musicayletras.insurance.Audio491877.PlaylistManager";
    private final static String PREFS_STATUS = "STATUS";

    static void setLastPlaylist(Playlist lastPlaylist) {
        Audio491877_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    /**
     * Action to load a playlist file.
     */
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";

    /**
     * Action to save the playlist.
     */
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    
    /**
     * Action to expand the last playlist from resource arrays.
     */
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    
    /**
     * Action to cancel the running load or expansion and stop the service.
     */
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    
    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING. Otherwise the
     * write runs through a new loader, and on success SAVED is set and BROADCAST_PLAYLIST_SAVED
     * carries the filename. An IOException falls through to the same error path as the
     * invalid-input case.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the loader is replaced, so onDestroy sees SAVING and leaves this
        // write uncancelled.
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistFileIO(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // send broadcast message
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Updates the in-memory field first, because broadcastError reads it, and then commits
     * synchronously. The persisted value is therefore written before the next step runs and before
     * any static helper reads it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // persist the state of the service
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREFS_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Carries the current status name, so every caller sets the error status before calling this.
     * The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String lastPlaylistId) {
        // send broadcast message
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (lastPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, lastPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Every broadcast goes through this manager, so it must exist before any intent is handled.
     * onCreate runs before onHandleIntent, which guarantees that.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called once per queued intent on the worker thread. An unknown or null action leaves the
     * status untouched.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the intent lacks the extra; an explicit
                // 0 from createLoadIntent disables the expiry check.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
                // A null or empty filename skips loading and ends with ERROR_LOADING and an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Checked after loading: any cancellation, including a cancelled expander left
                    // from an earlier EXPAND in this instance, overrides the load outcome with
                    // CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            // send broadcast message
                            Intent notification = new Intent();
                            notification.setAction(BROADCAST_PLAYLIST_LOADED);
                            notification.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is replaced only on a successful load, so a failed load
                            // keeps the previous playlist available for EXPAND and SAVE.
                            Audio491877_PlaylistManager.lastPlaylist = loadedPlaylist;
                            notification.putExtra(EXTRA_FILENAME, filename);
                            notification.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(notification);
                        }
                        else {
                            // send broadcast message if load failed
                            Intent notification = new Intent();
                            notification.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notification.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here explains the failure: STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING when the loader reported a failure
                            // without throwing.
                            notification.putExtra(EXTRA_STATUS, status.name());
                            notification.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notification);
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND depends on a prior load or setLastPlaylist; with no source playlist it
                // fails immediately with no filename or id in the broadcast.
                final Playlist sourcePlaylist = lastPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String lastPlaylistId = sourcePlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename still honours the flag, and
                // savePlaylist then reports ERROR_SAVING.
                boolean toSave = "".equals(filename) ? false : intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                // A cancel that arrived before expansion began ends the intent without touching
                // resources.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else if (sourcePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander takes the source's id and name and copies its version,
                        // format, source and options, so the expanded playlist keeps the
                        // original's identity and metadata.
                        this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.version = sourcePlaylist.version;
                            expander.format = sourcePlaylist.format;
                            expander.source = sourcePlaylist.source;
                            expander.options = sourcePlaylist.options;
                            playlist = expander.expand(files,
                                                           titles,
                                                           descriptions,
                                                           trackTypes).toPlaylist();
                        }
                    }
                }
                // A cancellation during expansion wins even if expand returned a result, so the
                // result is neither kept nor broadcast.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, lastPlaylistId);
                    return;
                }
                if (playlist != null) {

                    // Order after a successful expansion: set the status, hand the playlist to
                    // AudioService, replace lastPlaylist and broadcast it, then optionally save.
                    // The save sends its own SAVED or ERROR broadcast.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        // send broadcast message
                        Intent notification = new Intent();
                        notification.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        notification.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio491877_PlaylistManager.lastPlaylist = playlist;
                        notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(notification);
                    }

                    if (toSave) {
                        // broadcasts a saved-message
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, lastPlaylistId);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever lastPlaylist holds. When it is null, savePlaylist turns this into
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // broadcasts a saved-message
                savePlaylist(lastPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * The loader is flagged as cancelled only when it is not saving, so a write in progress is not
     * marked cancelled. An expander that is still active is cancelled.
     */
    @Override
    public void onDestroy() {
        // cancel a load still in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning() )) {
            loader.state = Playlist.PlaylistFileIO.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a cancel takes effect while an
     * earlier intent is still running. The intent is then queued as usual, and onHandleIntent
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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
    
    /**
     * Each helper reads the persisted status rather than the instance field, so it can be called
     * from any context without a running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Broadcast action: playlist expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action: playlist loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action: playlist not loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action: playlist saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    
    /**
     * Broadcast action: error.
     */
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
}
