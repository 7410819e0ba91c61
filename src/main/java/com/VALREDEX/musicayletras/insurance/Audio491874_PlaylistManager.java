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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio491874_PlaylistManager extends IntentService {
	
    /**
     * Every action and broadcast name below starts with this prefix, and getActionPrefix hands it
     * to related classes. Changing it changes every string those classes and any receivers must
     * match. The extras use a separate prefix.
     */
    private static final String ACTION_PREFIX = "com.VALREDEX.musicayletras.insurance.Audio491874.PlaylistManager.";
    /**
     * Prefix of the intent extras used by this service.
     */
    private static final String EXTRA_PREFIX = "com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.";
    /**
     * Action broadcast by the service when a playlist could not be loaded.
     */
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Action broadcast by the service after a playlist has been loaded.
     */
    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Action broadcast by the service after a playlist is saved.
     */
    private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Action broadcast by the service after a playlist has been expanded.
     */
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Action broadcast by the service when an error has occurred.
     */
    private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Action to cancel ongoing processing.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Action to load a Playlist from a playlist file.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Action to expand the current Playlist from resource arrays.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Action to save the current Playlist.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Parameter: Name of the playlist file.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Parameter: Resource id of the resource array containing the media files.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    /**
     * Parameter: Resource id of the resource array containing the titles.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    /**
     * Parameter: Resource id of the resource array containing the title descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /**
     * Parameter: Resource id of the resource array containing the track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Parameter: Discard the playlist if it's older than specified number of milliseconds.
     * Default is one day. Use 0 to always load saved playlist if available.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Parameter: The ID of the playlist.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Parameter: Save the playlist you expanded.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Parameter: Status code of the playlist.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/* package */ static final String	KEY_PREFERENCES	= "com.VALREDEX.musicayletras.insurance.Audio491874.PlaylistManager";
	/* package */ static final String	KEY_STATUS			= "STATUS";
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. setStatus mirrors this value into preferences, which is where the
	 * static readers look.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand and never cleared, so it stays true for the life of this service
	 * instance.
	 */
	private volatile boolean cancelled;
    /**
     * Replaced on the worker thread for each request and read from the main thread to cancel it,
     * hence volatile.
     */
    private volatile Playlist.PlaylistFileIO loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Broadcasts intents locally within application.
     */
    private LocalBroadcastManager localBroadcaster;
	/**
	 * The last playlist loaded or expanded.
	 */
	private static Playlist currentPlaylist;
    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     */
    public Audio491874_PlaylistManager() {
        // This name is given to the IntentService worker thread.
        super("Audio491874_PlaylistManager");
    }

	/**
	 * Create an Intent to load a playlist, always using the saved playlist if available.
	 * 
     * @param context Context the Application context.
     * @param filename the name of the playlist file.
     * @return the load Intent.
	 */
    /* package */ static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 overrides the one-day default in onHandleIntent, so a saved playlist of
        // any age is accepted.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio491874_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Load the playlist with the given name. All of the action is
     * in {@link Playlist.PlaylistLoader}.
     * 
     * @param rawName 	the name of the playlist file to load.
     * @param maxAge	discard the playlist if its older than this many milliseconds. Use 0
     * 					to always load saved playlist if available.
     * @return the loaded playlist, or null.
     */
    private Playlist loadPlaylist(final String rawName, final long maxAge) {
        // Start another loader.
        Playlist playlist = null;
        // Each load gets a new loader, and this field is the one the cancel paths reach.
        loader = new Playlist.PlaylistFileIO();
        if (loader != null) {
	    	try {
				// Taken before loading, so the age is measured from the start of the request and
				// time spent reading the file is not counted.
				long timestamp = System.currentTimeMillis();
				loader.read(this, rawName);
		    	// A cancelled or failed load returns null without changing the status. The caller
		    	// decides what to report.
		    	if (!(loader.isCancelled() || loader.hasFailed())) {
					if (maxAge > 0) {
						// A saved playlist dated in the future is treated as stale too.
						long age;
						// Example: now 100000, saved at 30000, maxAge 60000. The age is 70000,
						// which is more than maxAge, so the result is STALE and null.
						age = timestamp - loader.timestamp;
						if ((age < 0) || (age > maxAge)) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					
		            playlist = loader.toPlaylist(this);
		            setStatus(PlaylistStatus.FRESH);
		            // AudioService is told before onHandleIntent stores currentPlaylist and sends
		            // PLAYLIST_LOADED.
		            AudioService.onPlaylistLoaded(playlist);
		    	}
	        } catch (FileNotFoundException e) {
	        	// A missing file gets its own status, separate from a read error, and is not
	        	// printed.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return playlist;
    }

    /* package */ static PlaylistStatus readStatus(final ContextWrapper context) {
        // Returns UNKNOWN if no status has ever been written. valueOf throws
        // IllegalArgumentException for a stored name that no longer matches a PlaylistStatus
        // constant, so renaming a constant breaks values already persisted.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
			if (preferences.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(
						preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
        }
        return status;
	}

	/**
     * Return the intent action prefix for this and other related classes.
     * 
     * @return the standard prefix for all intent actions in our package.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

	/**
	 * Set the current playlist.
	 * 
	 * @param playlist the playlist.
	 */
	/* package */ static void setCurrentPlaylist(final Playlist playlist) {
		// Static and unsynchronized. It is shared with every instance of the service and with the
		// worker thread.
		currentPlaylist = playlist;
	}
    
	/**
	 * Save the given playlist, sending a broadcast that the playlist was saved,
	 * or an error broadcast if it wasn't.
	 * 
	 * @param playlist the playlist to save.
	 * @param rawName the name of the playlist file.
	 */
	private void savePlaylist(final Playlist playlist, final String rawName) {
		// A null or empty name fails the save without touching the file. The error broadcast
		// carries no filename when the name is null.
		if (playlist == null || rawName == null || "".equals(rawName)) {
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(rawName, null);
		} else {
    		setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field, so a cancel from onStartCommand marks this saver
            // too. onDestroy skips it while the status is SAVING.
            loader = new Playlist.PlaylistFileIO(playlist);
            try {
            	if (loader != null) {
	                loader.write(this, rawName);
		            // SAVED is committed before the broadcast, so a receiver that calls readStatus
		            // sees it.
		            setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, rawName);
					localBroadcaster.sendBroadcast(intent);
            	}
            } catch (IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_SAVING);
	            broadcastError(rawName, null);
            }
		}
	}
	
	/**
	 * Updates the field and the preferences together. commit() writes synchronously, so the value
	 * is stored before any broadcast that follows. The static is... methods read only the stored
	 * copy.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences sharedPreferences = getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

    /**
     * Get the last playlist loaded. Returns null if no playlist has been loaded.
     * 
     * @return the last playlist loaded, or null.
     */
    /* package */ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /* package */ static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /* package */ static boolean isLoadingOrExpanding(final ContextWrapper context) {
		// Reads the stored status, so a value left at LOADING or EXPANDING stays that way until a
		// later request writes another.
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /* package */ static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Grab a local broadcast manager for sending results within the application.
     */
    @Override
    public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
		// onCreate always precedes onStartCommand.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
     * Cancel any ongoing background processing.
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
            /*
             * If we are not in the middle of saving a playlist, we can cancel processing.
             */
            if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            	if (loader.isStarted() || loader.isRunning()) {
            		loader.state = Playlist.PlaylistFileIO.LoaderState.CANCELLED;
            	}
            }

        // The expander is cancelled whatever the status, unlike the loader above.
        if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
        	expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
	protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored, and no status is written.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
        		// LOADING is stored before the name is checked. Each branch below overwrites it.
        		setStatus(PlaylistStatus.LOADING);
            	final String rawName = intent.getStringExtra(EXTRA_FILENAME);
            	/*
            	 * maxAge is by default one day, in millisecs.
            	 */
	            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            	Playlist playlist = null;
            	if ((rawName == null) || ("".equals(rawName))) {
		            setStatus(PlaylistStatus.ERROR_LOADING);
			        broadcastError(rawName, null);
            	} else {
            		playlist = loadPlaylist(rawName, maxAge);
		            // Cancellation wins over a successful load and the playlist is dropped. An
		            // expander cancelled earlier in this instance also marks this load as
		            // cancelled.
		            if ((cancelled)
	            		 || ((loader != null) && (loader.isCancelled()))
	            		 || ((this.expander != null) && (this.expander.isCancelled()))) {
				        setStatus(PlaylistStatus.CANCELLED_LOADING);
				        broadcastError(rawName, null);
	                } else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers that call
							// getCurrentPlaylist get this playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, rawName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcaster.sendBroadcast(broadcastIntent);
						}
	                } else {
	                    final Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
	                    // ERROR_LOADING, or still LOADING after a failed load.
	                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                    broadcastIntent.putExtra(EXTRA_FILENAME, rawName);
	                    localBroadcaster.sendBroadcast(broadcastIntent);
	                }
                }
            } else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
            	// A snapshot. A later change to currentPlaylist does not affect this expansion.
            	final Playlist basePlaylist = currentPlaylist;
            	if (basePlaylist != null) {
	            	Playlist expandedPlaylist = null;
	            	final String playlistId = basePlaylist.id;
	            	// Callers must supply all four ids. With the default 0, getStringArray throws
	            	// Resources.NotFoundException, which is not caught here.
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String rawName = intent.getStringExtra(EXTRA_FILENAME);
	            	// Saving needs the flag and a non-empty name. A null name passes this test,
	            	// and savePlaylist then reports ERROR_SAVING.
	            	final boolean save = (!"".equals(rawName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		            if (this.cancelled) {
				        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				        broadcastError(null, basePlaylist.id);
				        return;
		            } else if (basePlaylist != null) {
		            	final Resources resources = getResources();
		            	if (resources != null) {
				        	// Stored in the field before expand runs, so onStartCommand can cancel
				        	// it mid-run.
				        	expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
			            	if (expander != null) {
					            final String[] files = resources.getStringArray(filesResId);
					            final String[] titles = resources.getStringArray(titlesResId);
					            final String[] descriptions = resources.getStringArray(descriptionsResId);
					            final String[] trackTypes = resources.getStringArray(trackTypesResId);
				            	// copy settings from base playlist
				            	expander.version = basePlaylist.version;
				                expander.order = basePlaylist.order;
		            			expander.source = basePlaylist.source;
		            			expander.options = basePlaylist.options;
				            	
				            	// The base settings are copied before expanding, so the built
				            	// playlist inherits version, order, source and options.
				            	expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
		            		}
		            	}
		            }
		            // A cancel that arrives during expand overrides a playlist that was built.
		            if ((this.expander != null) && (this.expander.isCancelled())) {
				        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				        broadcastError(null, playlistId);
		            } else if (expandedPlaylist != null) {
		        		setStatus(PlaylistStatus.EXPANDED);
		        		AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast and before the optional save, so a
							// later SAVE action writes the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcaster.sendBroadcast(broadcastIntent);
						}
		
		        		// potentially start saving the playlist
		        		if (save) {
		        			// Runs in the same request, so the status moves from EXPANDED to
		        			// SAVING and then to SAVED or ERROR_SAVING. PLAYLIST_SAVED always
		        			// follows PLAYLIST_EXPANDED.
		        			savePlaylist(expandedPlaylist, rawName);
		        		}
		            } else {
				        setStatus(PlaylistStatus.ERROR_EXPANDING);
				        broadcastError(null, playlistId);
		            }
            	} else {
                    // Expanding needs a playlist from an earlier load, expand or
                    // setCurrentPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
        		// SAVING is stored before savePlaylist checks its inputs, and savePlaylist
        		// overwrites it.
        		setStatus(PlaylistStatus.SAVING);
            	final Playlist playlist = currentPlaylist;
            	final String rawName = intent.getStringExtra(EXTRA_FILENAME);
	            savePlaylist(playlist, rawName);
            }
        }
    }

	
    /**
     * Handles the cancel action immediately, before queued intents are processed.
     * 
     * @return the result of the superclass implementation.
     * @see android.app.Service#onStartCommand(Intent, int, int)
     */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread as soon as the intent arrives, while earlier intents may
        // still be running on the worker thread. The request in progress sees these flags.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistFileIO.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	stopSelf();
        }
		// The cancel intent is still queued. onHandleIntent matches none of its actions and
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
    /**
     * Always includes the current status. The filename and the playlist id are added only when
     * non-null.
     */
    private void broadcastError(final String rawName, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (rawName != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, rawName);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(broadcastIntent);
	}
}
