/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action in onHandleIntent, and reports each outcome as a local broadcast.
 * Each action records its progress as a PlaylistStatus, both in the status field and in shared
 * preferences. This lets the static helpers readStatus, isBusyLoading, isExpanding and isSaving
 * query progress from any Context without a service instance. The latest loaded or expanded
 * Playlist is kept in the static currentPlaylist, which expansion reads as its input and a save
 * action writes out. A cancel intent is handled on the main thread in onStartCommand by flagging
 * the running loader or expander, and onHandleIntent checks those flags once the work returns.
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

public class Audio458242_PlaylistManager
        extends IntentService {

    private static final String ACTION_PREFIX = "com.VALREDEX.musicayletras.insurance.Audio458242.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.VALREDEX.musicayletras.insurance.PlaylistManager.";
    /**
     * Name of the private preferences file that setStatus writes and readStatus reads. Both must
     * use the same name for status queries to work.
     */
    private static final String PREFS_NAME = "com.VALREDEX.musicayletras.insurance.Audio458242.PlaylistManager";
    /**
     * Actions of the broadcasts sent through {@link LocalBroadcastManager}.
     */
    private static final String ACTION_LIST_LOADED = ACTION_PREFIX +
            "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_LIST_EXPANDED = ACTION_PREFIX +
            "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_LIST_SAVED = ACTION_PREFIX +
            "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_LOAD_LIST_FAILED = ACTION_PREFIX +
            "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = ACTION_PREFIX +
            "broadcast.ERROR";

    /**
     * Actions handled by this {@link IntentService}.
     */
    private static final String ACTION_LOAD_LIST = ACTION_PREFIX +
            "action.LOAD";
    private static final String ACTION_EXPAND_LIST = ACTION_PREFIX +
            "action.EXPAND";
    private static final String ACTION_SAVE_LIST = ACTION_PREFIX +
            "action.SAVE";
    /**
     * Used with {@link #onStartCommand(Intent, int, int)} to cancel a running
     * load, save or expansion.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX +
            "action.CANCEL";
    /**
     * Extras for the loading intent.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX +
            "extra.FILENAME";
    /**
     * A load older than this is reported as STALE. A value of 0 or less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
            "extra.MAX_AGE_MILLISECS";

    /**
     * Extras for the expansion intent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +
            "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +
            "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
            "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
            "extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
            "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +
            "extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = EXTRA_PREFIX +
            "extra.STATUS";

    /**
     * Status is stored in shared preferences under this key.  The value will
     * be a {@link String} version of a {@link PlaylistStatus} value.
     */
    private static final String STATUS = "STATUS";

    /**
     * Shared by every instance and by static callers. Load and expand replace it; expand and save
     * read it.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread, while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFileIO loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent. onHandleIntent checks it after a load and before an expansion.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate. Every broadcast goes through it, so none can be sent before onCreate
     * has run.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio458242_PlaylistManager() {
        super("Audio458242_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service. It passes a max age of 0, which turns off the
     * staleness check in loadPlaylist, so the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD_LIST,
                null,
                context,
                Audio458242_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(
                EXTRA_MAX_AGE_MILLISECS,
                0L
        );
        return intent;
    }

    /**
     * Reads filename through a fresh PlaylistFileIO kept in loader, so a cancel arriving meanwhile
     * can mark it. Returns the converted Playlist only when the read finished without cancel or
     * failure and the file is fresh. Otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or leaves the status untouched when the loader was cancelled or failed
     * without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist newPlaylist = null;

        loader = new Playlist.PlaylistFileIO();
        if (loader != null) {
            try {
                // Age is measured from the moment before the read starts.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long ageMillis = now - loader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 (one day) and a file stamped two days
                    // ago, ageMillis is 172,800,000, so the list is STALE and null is returned. A
                    // negative age, from a timestamp in the future, counts as stale too. With
                    // maxAgeMillis 0, neither test runs.
                    if (
                            maxAgeMillis
                                    >
                                    0L
                                    &&
                                    (
                                            ageMillis
                                                    <
                                                    0L
                                                    ||
                                                    ageMillis
                                                            >
                                                            maxAgeMillis
                                    )
                            )
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        newPlaylist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for a
                        // cancellation that may still report this load as cancelled.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            }
            catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Reads the persisted status so any component can query it. Returns UNKNOWN when no status was
     * ever stored. A stored name is turned back into a constant with valueOf, which throws
     * IllegalArgumentException if the name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(
                        prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name())
                );
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the list that a later expand or save action works on.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Rejects a null list or a null or empty filename with ERROR_SAVING. Otherwise it writes the
     * list through a new PlaylistFileIO held in loader and broadcasts ACTION_LIST_SAVED with the
     * filename. If the write throws IOException, it sets ERROR_SAVING and sends an error broadcast
     * instead.
     */
    private void savePlaylist(Playlist playListToSave, String filename) {
        if (
                playListToSave == null
                        || filename == null
                        || "".equals(filename)
                )
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            // SAVING has to be set before the write, because onDestroy reads it to leave a running
            // write uncancelled.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFileIO(playListToSave);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_LIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field that broadcastError reports and persists the name with commit. Because
     * commit writes synchronously, readStatus elsewhere sees the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME,
                MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor edits = prefs.edit();
            if (edits != null) {
                edits.putString(STATUS, newStatus.name());
                edits.commit();
            }
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Sends ACTION_ERROR carrying the current status name, so callers set the status first. The
     * filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                EXTRA_STATUS,
                status.name()
        );
        if (filename != null) {
            intent.putExtra(
                    EXTRA_FILENAME,
                    filename
            );
        }
        if (playlistID != null) {
            intent.putExtra(
                    EXTRA_PLAYLIST_ID,
                    playlistID
            );
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A loader that is still started or running is marked CANCELLED unless a save is in progress,
     * which leaves a write to finish. A running expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (
                    loader != null
                            &&
                            (
                                    loader.isStarted()
                                            ||
                                            loader.isRunning()
                            )
                    )
            {
                loader.state = Playlist.PlaylistFileIO.LoaderState.CANCELLED;
            }
        }
        if (
                expander != null
                        &&
                        (
                                expander.isStarted()
                                        ||
                                        expander.isRunning()
                        )
                )
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * An expansion counts as loading too.
     */
    static boolean isBusyLoading(ContextWrapper contextWrapper) {
        PlaylistStatus aStatus = readStatus(contextWrapper);
        return (
                aStatus == PlaylistStatus.LOADING
                        ||
                        aStatus == PlaylistStatus.EXPANDING
        );
    }

    /**
     * EXPANDING counts too, since an expansion can end in savePlaylist when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus aStatus = readStatus(contextWrapper);
        return (
                aStatus == PlaylistStatus.SAVING
                        ||
                        aStatus == PlaylistStatus.EXPANDING
        );
    }

    /**
     * Runs on the worker thread, one intent at a time. Any other action, including ACTION_CANCEL,
     * which onStartCommand still hands to the queue, passes through with no effect.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_LIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing; createLoadIntent
                // always sets it to 0.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS
                );
                Playlist newList = null;

                if (
                        filename == null
                                || "".equals(filename)
                        )
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    newList = loadPlaylist(filename, maxAgeMillis);
                    // Any of three signals marks the load as cancelled: the service-wide flag, a
                    // cancelled loader or a cancelled expander. This outranks a list that did
                    // load, which is then neither announced nor stored in currentPlaylist.
                    if (
                            cancelled
                                    ||
                                    !(
                                            loader == null
                                                    ||
                                                    !loader.isCancelled()
                                    )
                                    ||
                                    !(
                                            expander == null
                                                    || !expander.isCancelled()
                                    )
                            )
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    }
                    else {
                        if (newList != null) {
                            if (newList != null) {
                                Intent notification = new Intent();
                                notification.setAction(ACTION_LIST_LOADED);
                                notification.addCategory(
                                        Intent.CATEGORY_DEFAULT
                                );
                                // The new list becomes the input for later expand and save
                                // actions.
                                currentPlaylist = newList;
                                notification.putExtra(
                                        EXTRA_FILENAME,
                                        filename
                                );
                                notification.putExtra(
                                        EXTRA_PLAYLIST_ID,
                                        newList.id
                                );
                                broadcastManager.sendBroadcast(notification);
                            }
                        }
                        else {
                            // Reached when loadPlaylist returned null. The status sent tells why,
                            // for example STALE or NOT_FOUND, or LOADING when the loader stopped
                            // without throwing.
                            Intent notification = new Intent();
                            notification.setAction(ACTION_LOAD_LIST_FAILED);
                            notification.addCategory(Intent.CATEGORY_DEFAULT);
                            notification.putExtra(
                                    EXTRA_STATUS,
                                    status.name()
                            );
                            notification.putExtra(
                                    EXTRA_FILENAME,
                                    filename
                            );
                            broadcastManager.sendBroadcast(notification);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND_LIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                // Read once, so the whole expansion works on the same list even if currentPlaylist
                // is replaced meanwhile.
                final Playlist playlist = currentPlaylist;
                String playlistID = null;
                if (playlist != null) {
                    playlistID = playlist.id;
                    // Each of the four ids must name a string-array resource, since getStringArray
                    // throws Resources.NotFoundException for an id that names none, such as the 0
                    // default.
                    final int filesResID = intent.getIntExtra(
                            EXTRA_FILES_RES_ID,
                            0
                    );
                    final int titlesResID = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID,
                            0
                    );
                    final int descriptionsResID = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID,
                            0
                    );
                    final int trackTypesResID = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID,
                            0
                    );
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the save. A null one still enables it, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (
                            !"".equals(filename)
                                    &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                    );
                    // A cancel that arrived before this point stops the expansion before any
                    // resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;

                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.name
                            );
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                // Copies the source list's version, format, source and options,
                                // along with the id and name passed above, onto the expander
                                // before expand builds the new list from the four arrays.
                                expander.version = playlist.version;
                                expander.format = playlist.format;
                                expander.source = playlist.source;
                                expander.options = playlist.options;
                                expandedPlaylist = expander
                                        .expand(
                                                files,
                                                titles,
                                                descriptions,
                                                trackTypes
                                        )
                                        .toPlaylist();
                            }
                        }
                    }

                    // A cancelled expander outranks any result, so a list built before the cancel
                    // is dropped.
                    if (
                            expander != null
                                    && expander.isCancelled()
                            )
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (expandedPlaylist != null) {
                        // The expanded list is handed to AudioService, made current and announced
                        // before the optional save, so listeners hear of it even if the save then
                        // fails.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent notification = new Intent();
                            notification.setAction(ACTION_LIST_EXPANDED);
                            notification.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            notification.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id
                            );
                            broadcastManager.sendBroadcast(notification);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else {
                    // There is no current list to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_LIST.equals(action)) {
                // savePlaylist sets its own result status. A null currentPlaylist or a missing
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME)
                );
            }
        }
    }

    /**
     * Runs on the main thread when an intent arrives, so a cancel takes effect while
     * onHandleIntent is still busy rather than waiting in the queue behind earlier work. It sets
     * the flag, marks the loader and expander as cancelled and stops the service. The intent is
     * still passed to super, which queues it for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFileIO.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(
                intent,
                flags,
                startId
        );
    }
}
