/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The static lastPlaylist is the hand-off between
 * requests: a successful LOAD or EXPAND (or setCurrentPlaylist) stores it, and EXPAND and SAVE
 * read it, so one of those must come first. Cancel requests arrive through onStartCommand on the
 * main thread, set volatile fields and cancel the current file reader or expander, and
 * onHandleIntent checks those after the work returns. Every status change is also written to
 * shared preferences, which the static query helpers read.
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

public class Audio491873_PlaylistManager extends IntentService
{
    /**
     * These three are built in the static block from getActionPrefix, so for example ACTION_LOAD
     * becomes the prefix followed by "action.LOAD".
     */
    private static final String ACTION_CANCEL;
    private static final String ACTION_LOAD;
    private static final String ACTION_EXPAND;
    /**
     * Written out in full, but it must equal getActionPrefix() plus "action.SAVE" to match the
     * other actions.
     */
    private static final String ACTION_SAVE = "com.VALREDEX.musicayletras.insurance.Audio491873.PlaylistManager.action.SAVE";
    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers registered with the local
     * manager in this process get them.
     */
    private static final String PLAYLIST_LOADED = "com.VALREDEX.musicayletras.insurance.Audio491873.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.VALREDEX.musicayletras.insurance.Audio491873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.VALREDEX.musicayletras.insurance.Audio491873.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.VALREDEX.musicayletras.insurance.Audio491873.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR = "com.VALREDEX.musicayletras.insurance.Audio491873.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys do not use getActionPrefix. Callers must use these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.STATUS";
    /**
     * Static, so it outlives the service instance, which IntentService stops once its queue is
     * empty; a later EXPAND or SAVE still finds the last loaded or expanded playlist.
     */
    private static Playlist lastPlaylist;
    /**
     * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the
     * main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by a cancel request and never cleared, so for the rest of this instance's life
     * every LOAD ends as CANCELLED_LOADING and every EXPAND as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Holds the reader or writer in use, replaced by each load and save, so a cancel on the main
     * thread can mark it CANCELLED.
     */
    private volatile Playlist.PlaylistFileIO playlistFile;
    /**
     * Holds the expander in use so onStartCommand and onDestroy can cancel it mid-expand.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    static {
        ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
        ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
        ACTION_LOAD = getActionPrefix() + "action.LOAD";
    }
    
    /**
     * The status starts as UNKNOWN in memory only; nothing is written to preferences until the
     * first setStatus.
     */
    public Audio491873_PlaylistManager() {
        super("Audio491873_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every success and error broadcast goes
        // through it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // An unfinished load is marked cancelled, but not while status is SAVING, so a write in
        // progress is left as it is.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isStarted() || this.playlistFile.isRunning())) {
            this.playlistFile.state = Playlist.PlaylistFileIO.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isStarted())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches work that
        // onHandleIntent is already doing.
        if (intent != null && Audio491873_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFileIO.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The cancel intent is still queued here; onHandleIntent later finds no branch for it and
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio491873_PlaylistManager.ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio491873_PlaylistManager.EXTRA_FILENAME);
                // Without the extra the limit is one day (86400000 ms); createLoadIntent always
                // passes 0 instead.
                final long maxAgeMillis = intent.getLongExtra(Audio491873_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist newList;
                // A null or empty filename ends the request as ERROR_LOADING; an empty name is
                // still put into the error broadcast, a null one is left out.
                if (filename != null && !"".equals(filename)) {
                    newList = this.loadPlaylist(filename, maxAgeMillis);
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // A cancel request, a cancelled file, or a cancelled expander all turn the
                // result into CANCELLED_LOADING, even when a playlist was read.
                if (!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                    // A null result carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING when the read reported failure without
                    // throwing.
                    if (newList != null) {
                        if (newList != null) {
                            final Intent notification = new Intent();
                            notification.setAction(Audio491873_PlaylistManager.PLAYLIST_LOADED);
                            notification.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver that calls
                            // getCurrentPlaylist sees the new list.
                            Audio491873_PlaylistManager.lastPlaylist = newList;
                            notification.putExtra(Audio491873_PlaylistManager.EXTRA_FILENAME, filename);
                            notification.putExtra(Audio491873_PlaylistManager.EXTRA_PLAYLIST_ID, newList.id);
                            this.broadcaster.sendBroadcast(notification);
                        }
                    }
                    else {
                        final Intent notification = new Intent();
                        notification.setAction(Audio491873_PlaylistManager.PLAYLIST_NOT_LOADED);
                        notification.addCategory(Intent.CATEGORY_DEFAULT);
                        notification.putExtra(Audio491873_PlaylistManager.EXTRA_STATUS, this.status.name());
                        notification.putExtra(Audio491873_PlaylistManager.EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(notification);
                    }
                }
                else {
                    // Reached even if the file was fully read; loadPlaylist may already have
                    // passed that playlist to AudioService.
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if (Audio491873_PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // With no stored playlist the request ends as ERROR_EXPANDING and the error
                // broadcast has neither filename nor id.
                final Playlist playlist = Audio491873_PlaylistManager.lastPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Each missing id defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for it, so callers must supply all four resource
                    // ids.
                    final int filesResId = intent.getIntExtra("com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(Audio491873_PlaylistManager.EXTRA_FILENAME);
                    // An empty filename turns saving off, but a null one passes this test and is
                    // then rejected by savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio491873_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that came before expansion starts skips reading the resources at
                    // all.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field before the long expand call so a cancel can
                            // reach it while it runs.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander starts with the current playlist's header fields before
                                // the resource arrays are passed to expand.
                                this.expander.version = playlist.version;
                                this.expander.format = playlist.format;
                                this.expander.source = playlist.source;
                                this.expander.options = playlist.options;
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // Cancellation is checked first, so a cancelled expander is reported as
                    // CANCELLED_EXPANDING even if a playlist came back.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded list before it replaces lastPlaylist and
                        // before the broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent notification = new Intent();
                            notification.setAction(Audio491873_PlaylistManager.PLAYLIST_EXPANDED);
                            notification.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio491873_PlaylistManager.lastPlaylist = expandedPlaylist;
                            notification.putExtra(Audio491873_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcaster.sendBroadcast(notification);
                        }
                        // The save runs on the same worker thread, so status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (Audio491873_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Saves whatever lastPlaylist holds; with none, savePlaylist reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Audio491873_PlaylistManager.EXTRA_FILENAME);
                this.savePlaylist(Audio491873_PlaylistManager.lastPlaylist, filename);
            }
            else {
                // Cancellation itself is handled in onStartCommand
                Audio491873_PlaylistManager.ACTION_CANCEL.equals(action);
            }
        }
    }
    
    /**
     * Ends in a dot, so suffixes such as "action.LOAD" append straight on.
     */
    public static String getActionPrefix() {
        return "com.VALREDEX.musicayletras.insurance.Audio491873.PlaylistManager.";
    }
    
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Assigned before read starts so a cancel on the main thread can mark this reader.
        this.playlistFile = new Playlist.PlaylistFileIO();
        Playlist playlist;
        if (this.playlistFile != null) {
            try {
                // Taken before the read, so the time the read takes is not counted in the file's
                // age.
                final long now = System.currentTimeMillis();
                this.playlistFile.read(this, filename);
                if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
                    return null;
                }
                playlist = null;
                // Age is now minus the stored timestamp: with a limit of 86400000 and a timestamp
                // 90000000 ms old, 90000000 > 86400000 gives STALE. A timestamp in the future
                // gives a negative age, also STALE, and a limit of 0 or less skips both checks.
                final long ageMillis = now - this.playlistFile.timestamp;
                if (maxAgeMillis > 0L) {
                    playlist = null;
                    if (ageMillis < 0L) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = null;
                    if (ageMillis > maxAgeMillis) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                playlist = playlistFile.toPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is told here, before onHandleIntent checks for cancellation.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        else {
            return null;
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, final String filename) {
        // A missing playlist, a null name or an empty name fails at once without touching any
        // file.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            // The writer replaces the reader in the field; onDestroy leaves it alone while status
            // is SAVING.
            this.playlistFile = new Playlist.PlaylistFileIO(playlist);
            if (this.playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(Audio491873_PlaylistManager.PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Audio491873_PlaylistManager.EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(intent);
                return;
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
            }
            // Reached only when write threw; success returns above after the SAVED broadcast.
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }
    
    /**
     * Every ERROR broadcast carries the current status name, so callers must set the status before
     * calling this; filename and id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audio491873_PlaylistManager.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio491873_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(Audio491873_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio491873_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }
    
    /**
     * commit writes synchronously, so another component calling getStatus right after sees the new
     * value; the preferences file name must match the one in getStatus.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.VALREDEX.musicayletras.insurance.Audio491873.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.VALREDEX.musicayletras.insurance.Audio491873.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    /**
     * Lets a caller supply the playlist for a later EXPAND or SAVE without a LOAD request.
     */
    static void setCurrentPlaylist(final Playlist lastPlaylist) {
        Audio491873_PlaylistManager.lastPlaylist = lastPlaylist;
    }
    
    /**
     * The intent names this service class explicitly and only needs passing to startService.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Audio491873_PlaylistManager.ACTION_LOAD, null, context, Audio491873_PlaylistManager.class);
        intent.putExtra(Audio491873_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check
        intent.putExtra(Audio491873_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // True for EXPANDING as well as LOADING.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // True for EXPANDING as well as SAVING.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns null until a load, an expand or setCurrentPlaylist has stored a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return Audio491873_PlaylistManager.lastPlaylist;
    }
}
