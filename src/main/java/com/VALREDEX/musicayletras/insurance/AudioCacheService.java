/*
 * Keeps one in-memory audio cache map as the current one and coordinates loading, saving, merging
 * and downloading by starting separate loader, saver, updater and downloader services and reacting
 * to their local broadcasts. A static registry maps cache file names to maps, so a map can be
 * reached by name after it stops being current. Downloads flow from startDownload, which marks an
 * item QUEUED and enters the foreground, through FileDownloaderReceiver, which updates statuses
 * and re-broadcasts them under AudioCache actions, to the updater for downloads tagged with
 * another cache file. The receivers share currentFile, savingFile, loadingFile, pendingDownloads
 * and activeDownloads. Status-change and save timestamps decide whether the current map still
 * needs saving.
 */
package com.VALREDEX.musicayletras.insurance;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Servicio que mantiene la cache de audios (instancia de <code>AudioCacheMap</code>)
 * y coordina su carga, guardado, actualización y la descarga de sus archivos.
 */

public class AudioCacheService extends Service
						       implements PendingLoader {

	// caches registradas por nombre de archivo
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * A null or empty name is ignored. A null cache removes the entry, and registering again under
	 * the same name replaces the old map. The map is created lazily as a ConcurrentHashMap on the
	 * first valid call.
	 */
	public static void registerCache (final String fileName, final AudioCacheMap cache) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
			
			if (cacheMaps != null) {
				if (cache != null)
					cacheMaps.put (fileName, cache);
				else
					cacheMaps.remove (fileName);
			}
		}
	}
	/**
	 * Returns null for a null or empty name, before anything is registered, or when the name has
	 * no entry.
	 */
	public static AudioCacheMap getCache (final String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps != null) {
				return cacheMaps.get (fileName);
			}
		}
		return null;
	}

	/**
	 * Name of the file that the map in cache belongs to. While it is empty, switchTo keeps the
	 * current entries and registers them under the first name it gets.
	 */
	private String currentFile = "";
	/**
	 * A file queued to load once the running save ends. Each saver outcome loads it and then
	 * clears it, and loadFile clears it when it starts that same file.
	 */
	private String pendingFile = "";

	/**
	 * Turns the map's delete result into a DELETED broadcast, or into an ERROR broadcast that
	 * carries a message naming the path that could not be removed.
	 */
	private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onFileDeleted (final String url, final String path, final boolean result) {
			if (result) {
				broadcastDeleted (url, path);
				return;
			}
			broadcastErrorFor (url, getString (R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * The current map. selectCache and a merged LOADED replace it, onDestroy sets it to null, and
	 * every public accessor checks it for null first.
	 */
	AudioCacheMap cache = new AudioCacheMap (cacheListener);

	/**
	 * Set on every item status change and after each load or merge.
	 */
	private long lastChangeTime;
	/**
	 * Start time of the last save confirmed by SAVED. It is copied from saveStartTime and not
	 * taken from the time SAVED arrives.
	 */
	private long lastSaveTime;
	/**
	 * Taken when startSaver launches the saver. A change made after this moment keeps isSaveNeeded
	 * true even after the save is confirmed.
	 */
	private long saveStartTime;
	
	/**
	 * Runs for each status change in the current map. It stamps lastChangeTime, broadcasts the new
	 * status name with the url, and then notifies callback if one is set.
	 */
	private PendingLoader.StatusListener statusListener = new PendingLoader.StatusListener() {
		@Override
		public final void onStatusChanged (final String url, final CacheItem.Status newStatus) {
			lastChangeTime = System.currentTimeMillis();

			final Intent intent = new Intent();
			intent.setAction ("com.VALREDEX.musicayletras.insurance.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory (Intent.CATEGORY_DEFAULT);
			intent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.STATUS", newStatus.name());
			intent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.FILE", url);
			broadcastManager.sendBroadcast (intent);

			if (callback != null)
				callback.onStatusChanged (url, newStatus);
		}
	};

	private boolean isSaveNeeded () {
		// Both times are wall-clock milliseconds. For example, a status change at 1000 and a save
		// started at 1200 and confirmed at 1500 give false, and a change at 1300 or later gives
		// true again. lastSaveTime is the start of the last save that SAVED confirmed.
		return lastChangeTime > lastSaveTime;
	}
	
	/**
	 * Optional extra listener. It is told of each status change after the STATUS_CHANGE broadcast.
	 */
	private PendingLoader.StatusListener callback;

	/**
	 * Obtained in onCreate. Every broadcast sent or received here goes through it, so all of them
	 * stay inside the app process.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Writes a notfound_ flag for the name into the private AudioCacheService preferences, and
	 * loadAndMerge skips any name flagged this way. apply() writes in the background, and a null
	 * or empty name is ignored.
	 */
	private static void markNotFound (final Context context, final String fileName) {
		if (fileName != null && fileName.length() > 0) {
			final SharedPreferences appPrefs = context.getSharedPreferences ("AudioCacheService", MODE_PRIVATE);
			if (appPrefs != null) {
				final SharedPreferences.Editor editor = appPrefs.edit();
				if (editor != null) {
					editor.putBoolean ("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	private NotificationCompat.Builder notificationBuilder;
	
	private NotificationManager notificationManager;

	/**
	 * Built once on the audio_cache channel that onCreate creates, then reused. Callers set the
	 * content text and progress on this shared builder before each build.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder (getApplicationContext(), "audio_cache")
																	.setContentTitle (getString (R.string.status_downloading))
																	.setCategory ("service")
																	.setSmallIcon (android.R.drawable.stat_sys_download)
																	.setTicker ("")
																	.setOnlyAlertOnce (true)
																	.setOngoing (true)
																	.setShowWhen (false);
		}
		
		return notificationBuilder;
	}

	/**
	 * Each of the four receivers is created and registered in onCreate, and unregistered and
	 * nulled in onDestroy.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * File the saver is working on, or empty when no save is running. Saver broadcasts for any
	 * other name are ignored.
	 */
	private String savingFile;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * File the plain loader is working on, or empty. It blocks a second load of the same name and
	 * filters loader broadcasts.
	 */
	private String loadingFile;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Urls with a download started here or reported as DOWNLOADING. It is set back to null when it
	 * empties, which isPending allows for.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Downloads started by startDownload that have not yet ended. When it reaches zero, the
	 * service saves and leaves the foreground.
	 */
	private int activeDownloads;

	/**
	 * The map is registered under fileName before the saver starts, because the saver intent
	 * carries only the name. For example, a second call for file a while a is still saving does
	 * nothing until the SAVED, CANCELLED or ERROR handler clears savingFile.
	 */
	private void startSaver (final String fileName, final AudioCacheMap cache) {
		if (fileName != null && fileName.length() > 0 && cache != null) {
			// no volver a lanzar el guardado del archivo que ya se esta guardando
			if (!fileName.equals (savingFile)) {
				final Intent intent = new Intent (this, AudioCacheSaver.class);
				registerCache (fileName, cache);
				intent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.FILENAME", fileName);
				savingFile = fileName;
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService (this, intent);
			}
		}
	}
	
	private void saveFile (final String fileName) {
		// Always saves the current map, under whatever name is given.
		startSaver (fileName, cache);
	}
	
	/**
	 * When no map is registered for fileName, a fresh empty map becomes current (with bMerge, the
	 * current map and its entries stay) and a load is started. Its LOADED broadcast calls back here
	 * with bMerge true, folding the entries gathered meanwhile into the loaded map.
	 */
	private void selectCache (final String fileName, final boolean bMerge) {
		final AudioCacheMap cache = getCache (fileName);
		
		if (cache == null) {
			// With bMerge and an existing map, the same map object is registered under the new
			// name, so entries gathered so far become that file's entries until its load finishes.
			if (!bMerge || this.cache == null)
				this.cache = new AudioCacheMap (cacheListener);
			this.cache.statusListener = statusListener;
			registerCache (fileName, this.cache);
			loadFile (fileName);
		} else {
			// A map found in the registry gets this service's listeners, so its changes and
			// deletions reach the broadcasts.
			cache.deleteListener = cacheListener;
			cache.statusListener = statusListener;
			if (bMerge) {
				// Entries are merged into the registered map, not the other way round. Merging is
				// skipped when both are the same object.
				if (this.cache != null && cache != this.cache)
					cache.merge (this.cache);
			}
			this.cache = cache;
		}
		currentFile = fileName;
	}

	/**
	 * A name that is already loading is not requested again. loadingFile is cleared by LOADED for
	 * the current file, and by CANCELLED, FILE_NOT_FOUND and ERROR for that name.
	 */
	final void loadFile (final String fileName) {
		if (fileName != null && fileName.length() > 0 && !fileName.equals (loadingFile)) {
			final Intent intent = new Intent (this, AudioCacheLoader.class);
			intent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.FILENAME", fileName);
			loadingFile = fileName;
			startService (intent);

			if (fileName.equals (pendingFile)) {
				pendingFile = "";
			}
		}
	}

	/**
	 * fileName must not be null. Starts a loader in MERGE_AND_DELETE mode for another cache file,
	 * unless that name was flagged as not found. The LOADED handler then folds that file into the
	 * current map.
	 */
	public final void loadAndMerge (final String fileName) {
		if (fileName.length() > 0) {
			boolean bLoad = fileName.length() > 0;
			if (bLoad) {
				final SharedPreferences appPrefs = getSharedPreferences ("AudioCacheService", MODE_PRIVATE);
				if (appPrefs != null) {
					bLoad = !appPrefs.getBoolean ("notfound_" + fileName, false);
				}
			}
			// The current file is never merged into itself.
			if (bLoad && !fileName.equals (currentFile)) {
				final Intent intent = new Intent (this, AudioCacheLoader.class);
				intent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.FILENAME", fileName);
				intent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.MERGE_AND_DELETE", true);
				startService (intent);
			}
		}
	}
	
	/**
	 * fileName must not be null, and switching to the current name does nothing. For example, from
	 * current a to b, the map is registered and saved under a, then selectCache(b, false) reuses a
	 * registered b map or starts from an empty one and loads b. With no current name, the current
	 * entries are kept under b instead.
	 */
	public final void switchTo (final String fileName) {
		if (fileName.length() > 0) {
			if (cache != null) {
				if (fileName.equals (currentFile))
					return;
				if (currentFile != null && currentFile.length() > 0) {
					// Registering before the switch keeps a's map reachable through getCache, so a
					// later switch back to a reuses it without loading.
					registerCache (currentFile, cache);
					saveFile (currentFile);
				} else {
					selectCache (fileName, true);
					return;
				}
			}
			
			selectCache (fileName, false);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// NetworkChecker gets the application context here, before startDownload queries it.
		NetworkChecker.context = getApplicationContext();
		broadcastManager = LocalBroadcastManager.getInstance (this);

		notificationManager = (NotificationManager)getSystemService( NOTIFICATION_SERVICE );
	
		// Notification channels exist only from Android O. This one is low importance, hidden on
		// the lock screen and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				final NotificationChannel notificationChannel = new NotificationChannel ("audio_cache",
																															 getString (R.string.audio_manager_notification_channel),
																															 NotificationManager.IMPORTANCE_LOW);
				notificationChannel.setLockscreenVisibility (Notification.VISIBILITY_SECRET);
				notificationChannel.setShowBadge (false);
				notificationChannel.enableLights (false);
				notificationChannel.enableVibration (false);
				notificationManager.createNotificationChannel (notificationChannel);
		}
	
		// A missing map or the shared EMPTY map is replaced by a fresh one, so status changes
		// never go to EMPTY.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap (cacheListener);
		cache.statusListener = statusListener;
		// The downloader receiver covers all five FileDownloader outcomes. Each receiver is
		// registered only if it does not exist yet.
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter ("com.VALREDEX.musicayletras.insurance.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction ("com.VALREDEX.musicayletras.insurance.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction ("com.VALREDEX.musicayletras.insurance.FileDownloader.broadcast.PROGRESS");
			filter.addAction ("com.VALREDEX.musicayletras.insurance.FileDownloader.broadcast.CANCELLED");
			filter.addAction ("com.VALREDEX.musicayletras.insurance.FileDownloader.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver (downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter ("com.VALREDEX.musicayletras.insurance.AudioCacheSaver.broadcast.SAVED");
			filter.addAction ("com.VALREDEX.musicayletras.insurance.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction ("com.VALREDEX.musicayletras.insurance.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver (saverReceiver, filter);
				// No save can be running at registration time, so the guard state starts empty.
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter ("com.VALREDEX.musicayletras.insurance.AudioCacheLoader.broadcast.LOADED");
			filter.addAction ("com.VALREDEX.musicayletras.insurance.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction ("com.VALREDEX.musicayletras.insurance.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction ("com.VALREDEX.musicayletras.insurance.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver (loaderReceiver, filter);
				// Same reset for the loader guard.
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			final IntentFilter filter = new IntentFilter ("com.VALREDEX.musicayletras.insurance.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction ("com.VALREDEX.musicayletras.insurance.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction ("com.VALREDEX.musicayletras.insurance.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver (updaterReceiver, filter);
			}
		}
	}
	
	/**
	 * Tells clients that fileName was loaded, or merged into the current map.
	 */
	final void broadcastLoaded (final String fileName) {
		// Broadcast
		final Intent intent = new Intent();
		intent.setAction ("com.VALREDEX.musicayletras.insurance.AudioCache.broadcast.LOADED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast (intent);
	}
	
	/**
	 * An error tied to one url, with a readable message.
	 */
	final void broadcastErrorFor (final String urlString, final String errorMessage) {
		// Broadcast
		final Intent intent = new Intent();
		intent.setAction ("com.VALREDEX.musicayletras.insurance.AudioCache.broadcast.ERROR");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.FILE", urlString);
		broadcastManager.sendBroadcast (intent);
	}

	/**
	 * An error with no message and an empty FILE extra, used when there is no url or message to
	 * report.
	 */
	final void broadcastError() {
		// Broadcast
		final Intent intent = new Intent();
		intent.setAction ("com.VALREDEX.musicayletras.insurance.AudioCache.broadcast.ERROR");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.FILE", "");
		broadcastManager.sendBroadcast (intent);
	}
	
	/**
	 * Used for both saver and loader cancellations, keyed by cache file name.
	 */
	final void broadcastCancelled (final String fileName) {
		// Broadcast
		final Intent intent = new Intent();
		intent.setAction ("com.VALREDEX.musicayletras.insurance.AudioCache.broadcast.CANCELLED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast (intent);
	}

	/**
	 * Re-broadcasts a finished download with its source url and local path.
	 */
	final void broadcastDownloaded (final String urlFrom, final String pathToFile) {
		// Broadcast
		final Intent intent = new Intent();
		intent.setAction ("com.VALREDEX.musicayletras.insurance.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.FROM_URI", urlFrom);
		intent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.TO_PATH", pathToFile);
		broadcastManager.sendBroadcast (intent);
	}

	/**
	 * Tells clients the local file for urlFrom was removed.
	 */
	final void broadcastDeleted (final String urlFrom, final String pathToFile) {
		// Broadcast
		final Intent intent = new Intent();
		intent.setAction ("com.VALREDEX.musicayletras.insurance.AudioCache.broadcast.DELETED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.FROM_URI", urlFrom);
		intent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.TO_PATH", pathToFile);
		broadcastManager.sendBroadcast (intent);
	}
	
	@Override
	public IBinder onBind (Intent intent) {
		// Each bind gets a new binder that wraps this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no broadcast can reach the service while it is torn
		// down.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver (downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver (saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver (loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver (updaterReceiver);
			updaterReceiver = null;
		}
		
		// Requests a final save only if something changed since the last confirmed save. The saver
		// runs as its own service.
		saveIfChanged (currentFile);
		// The map can stay in the static registry, so its listeners are detached to stop callbacks
		// into this destroyed service.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Both conditions must hold, and startSaver still ignores an empty name or a name that is
	 * already saving.
	 */
	private void saveIfChanged (final String fileName) {
		if (isSaveNeeded ()) {

			if (cache != null) {
				startSaver (fileName, cache);
			}
		}
	}

	/**
	 * The set is created on first use, and adding a url twice keeps a single entry.
	 */
	private void addPending (final String urlString) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add (urlString);
	}

	/**
	 * Returns false for a null url or an empty set.
	 */
	final boolean isPending (final String urlString) {

		return pendingDownloads != null && urlString != null && pendingDownloads.contains (urlString);
	}

	@Override
	public int onStartCommand (final Intent intent, final int flags, final int startId) {
		// Each action is matched exactly. With START_NOT_STICKY the system does not restart the
		// service with a null intent, and START and SET_ITEM only bring the service up.
		final String action = intent.getAction();

		if ( action.equals ("com.VALREDEX.musicayletras.insurance.AudioCache.action.START")) {
			// nada que hacer

		} else
		if ( action.equals ("com.VALREDEX.musicayletras.insurance.AudioCache.action.SAVE_CACHE")) {
			String file = intent.getStringExtra ("com.VALREDEX.musicayletras.insurance.extra.FILENAME");
			
			// A missing or empty FILENAME falls back to the current file. If that is also empty,
			// nothing is saved.
			if (file == null || file.length() == 0) {
				file = currentFile;
			}

			if (file != null && file.length() > 0) {
				// guardar siempre o solo si hubo cambios
				if (!intent.getBooleanExtra ("com.VALREDEX.musicayletras.insurance.extra.ONLY_IF_CHANGED", false) || isSaveNeeded ()) {
					saveFile (file);
				}
			}
		} else
		if ( action.equals ("com.VALREDEX.musicayletras.insurance.AudioCache.action.LOAD_CACHE")) {
			String file = intent.getStringExtra ("com.VALREDEX.musicayletras.insurance.extra.FILENAME");

			if (file == null || file.length() == 0) {
				file = currentFile;
			}

			if (file != null && file.length() > 0) {
				loadFile (file);
			}
		} else
		if ( action.equals ("com.VALREDEX.musicayletras.insurance.AudioCache.action.SET_ITEM")) {
			// nada que hacer

		} else
		if ( action.equals ("com.VALREDEX.musicayletras.insurance.AudioCache.action.DOWNLOAD")) {
			// The OVERWRITE extra becomes bForceUpdate, which only decides whether the cached-file
			// check is skipped.
			startDownload (intent.getStringExtra ("com.VALREDEX.musicayletras.insurance.extra.FROM_URI"),
										 intent.getBooleanExtra ("com.VALREDEX.musicayletras.insurance.extra.OVERWRITE", false),
										 intent.getBooleanExtra ("com.VALREDEX.musicayletras.insurance.extra.AUTOPLAY", false),
										 intent.getParcelableExtra ("com.VALREDEX.musicayletras.insurance.extra.AUTOPLAY_INTENT"));
		} else
		if ( action.equals ("com.VALREDEX.musicayletras.insurance.AudioCache.action.DELETE")) {
			deleteCachedFile (intent.getStringExtra ("com.VALREDEX.musicayletras.insurance.extra.FROM_URI"));
		}

		return Service.START_NOT_STICKY;
	}
	
	@Override
	public void onTaskRemoved (Intent rootIntent) {
		super.onTaskRemoved (rootIntent);
	}

	@Override
	public boolean onUnbind (Intent intent) {
		return true;
	}
	
	/**
	 * Each of these three setters writes to the current map and does nothing after onDestroy.
	 */
	public final void setProgress (final String url, final int progress) {
		if (cache != null) {
			cache.setProgress (url, progress);
		}
	}

	public final void setPinned (final String url, final boolean bPinned) {
		if (cache != null) {
			// Pinning maps onto the map's cached flag.
			cache.setCached (url, bPinned);
		}
	}

	public final void setStatus (final String url, final CacheItem.Status status) {
		if (cache != null) {
			cache.setStatus (url, status);
		}
	}

	/**
	 * Inicia la descarga de una URL a la cache de audio local si no existe o
	 * forza una actualización si la URL existe.
	 *
	 * @param urlString	La URL a la que se le aplicará una descarga.
	 * @param bForceUpdate	Si <code>true</code> descargará a la cache de audios
	 *                      independientemente si ya existe.
	 */
	public final boolean startDownload (final String urlString, boolean bForceUpdate, final boolean bAutoplay, final PendingIntent autoplayIntent) {

		// A url that is already downloading returns true without a new notification, counter
		// change or downloader start, so duplicate requests collapse into one.
		if (isPending (urlString)) {
			return true;
		}

		// The text is reset because the shared builder may still hold the file name of an earlier
		// progress update.
		final Notification notification = getNotificationBuilder()
			.setContentText ("")
			.build();

		if (cache != null && urlString != null && urlString.length() > 0) {

			// A cached item whose file still exists becomes READY and is announced as
			// ALREADY_IN_CACHE. If the file is gone, the code falls through to a new download.
			if (!bForceUpdate && cache.isCached (urlString)) {
				// verificar
				final String path = cache.getFilePath (urlString);
				final File file = new File (path);
				if (file.exists()) {
					cache.setStatus (urlString, CacheItem.Status.READY);
					final Intent intent = new Intent();
					intent.setAction ("com.VALREDEX.musicayletras.insurance.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory (Intent.CATEGORY_DEFAULT);
					intent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.FROM_URI", urlString);
					intent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.TO_PATH", path);
					broadcastManager.sendBroadcast (intent);

					return true;
				}
			}

			// Without a network, and for a null or empty url or a missing map, the result is false
			// and no status changes.
			if (NetworkChecker.isAvailable()) {
				cache.setStatus (urlString, CacheItem.Status.QUEUED);

				final String rootPath = cache.getRootPath();
				final File rootDir = new File (rootPath);

				rootDir.mkdirs();
				
				// The new name is stored before TO_PATH is read, so getFilePath returns the path
				// built from it.
				final String fileName = cache.createFileName (urlString);
				cache.setFileName (urlString, fileName);

				final Intent downloaderIntent = new Intent ( this, FileDownloader.class);
				downloaderIntent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.FROM_URI", urlString);
				downloaderIntent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.TO_PATH", cache.getFilePath (urlString));
				downloaderIntent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.ACCEPT_HEADER", "audio/*");

				downloaderIntent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.AUTOPLAY", bAutoplay);
				// Tags the download with the cache file current now, so receivers can tell whether
				// it still belongs to the current map after a switch.
				downloaderIntent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.AUDIO_CACHE_FILENAME", currentFile);
				downloaderIntent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.TIMESTAMP", System.currentTimeMillis());

				if (autoplayIntent != null)
					downloaderIntent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.AUTOPLAY_INTENT", autoplayIntent);

				// The downloader always gets false here, and bForceUpdate has no effect beyond the
				// check above.
				downloaderIntent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.OVERWRITE", false);
				// no aceptar respuestas html como audio
				final ArrayList<String> deniedMIMETypes = new ArrayList<>();
				deniedMIMETypes.add ("text/html");
				downloaderIntent.putStringArrayListExtra ("com.VALREDEX.musicayletras.insurance.extra.UNACCEPTABLE_MIME_TYPES", deniedMIMETypes);
				// incrementar en 1
				++activeDownloads;
				// activeDownloads is raised only here, once the download starts. The DOWNLOADED,
				// CANCELLED and ERROR handlers lower it and leave the foreground state when it reaches
				// zero. PROGRESS updates reuse this notification id and replace this notification.
				startForeground (R.id.audio_download_notification, notification);
				startService (downloaderIntent);

				// Added after the start, so a second request for this url returns early.
				addPending (urlString);
			
				return true;
			} // if (NetworkChecker.isAvailable())
		} // if

		return false;
	}
	public final boolean downloadFile (final String urlString) {

		// Plain download: cached files are reused and nothing autoplays.
		return startDownload (urlString, false, false, null);
	}

	public final void cancelDownload (final String urlString) {
		// Only QUEUED or DOWNLOADING items are cancelled. The status changes only when the
		// downloader's CANCELLED broadcast arrives.
		if (cache != null && urlString != null && urlString.length() > 0) {
			final CacheItem.Status status = cache.getStatus (urlString);

			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				// Cancelar la descarga
				final Intent downloaderIntent = new Intent ("com.VALREDEX.musicayletras.insurance.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

				downloaderIntent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.FROM_URI", urlString);
				downloaderIntent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.TIMESTAMP", System.currentTimeMillis());
				downloaderIntent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService (downloaderIntent);
			} // if
		} // if
	}
	
	/**
	 * Elimina el archivo local de la cache de audio asignado al <code>urlString</code>.
	 * 
	 * @param	urlString La cadena que contiene la URL de algun item previamente cacheado.
	 * 
	 * @return Si se ejecuta el procesamiento es <code>true</code>.
	 */
	public final boolean deleteCachedFile (final String urlString) {
		if (cache != null && urlString != null && urlString.length() > 0) {
			final boolean bCached = cache.isCached (urlString);

			// Items that are not cached return false and stay untouched.
			if (bCached) {
				final String filePath = cache.getFilePath (urlString);
				if (filePath != null && filePath.length() > 0) {
					final File fp = new File (filePath);
					// The delete runs in the background and its result is applied in the callback,
					// while the method returns true at once.
					if (fp.exists()) {
						new FileDeleteTask (new FileDeleteTask.Listener() {
							@Override
							public final void onComplete (boolean bResult) {
								if (bResult) {
									cache.setCached (urlString, false);
									cache.setStatus (urlString, CacheItem.Status.READY);
									broadcastDeleted (urlString, filePath);
								} else {
									broadcastErrorFor (urlString, getString (R.string.unable_to_delete_file, filePath));
								}
							}
						}).execute (filePath);
						return true;
					}
					// The file is already gone, so the item is only marked uncached and READY,
					// without a broadcast.
					cache.setCached (urlString, false);
					cache.setStatus (urlString, CacheItem.Status.READY);
				}

				// Also true when the stored path is empty, even though nothing changed.
				return true;
			}
		}

		return false;
	}

	/**
	 * Falls back to CacheItem.empty() when no map exists.
	 */
	public final CacheItem getItem (final String urlString) {
		if (cache != null) {
			return cache.getItem (urlString);
		} else {

			return CacheItem.empty();
		}
	}
	
	public final boolean isTracked (final String urlString) {
		if (cache != null) {

			// Tracked means the current map has an entry for the url, whether or not its file is
			// cached.
			return cache.contains (urlString);
		} else {

			return false;
		}
	}

	public final boolean isCached (final String urlString) {
		if (cache != null) {

			return cache.isCached (urlString);
		} else {

			return false;
		}
	}
	
	public final String getFilePath (final String urlString) {
		if (cache != null) {

			return cache.getFilePath (urlString);
		} else {

			// An empty string, not null, when no map exists.
			return "";
		}
	}
	
	/**
	 * Handles events for downloads started under the current cache file, or for urls the current
	 * map tracks. bCurrent compares the download's AUDIO_CACHE_FILENAME tag with currentFile.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			final String action = intent.getAction();
			final String downloadCollection = intent.getStringExtra ("com.VALREDEX.musicayletras.insurance.extra.AUDIO_CACHE_FILENAME");
			final boolean bCurrent = downloadCollection != null && downloadCollection.equals (currentFile);

			if ("com.VALREDEX.musicayletras.insurance.FileDownloader.broadcast.DOWNLOADING".equals (action)) {
				final String urlString = intent.getStringExtra ("com.VALREDEX.musicayletras.insurance.extra.FROM_URI");
				// A DOWNLOADING report also marks the url pending, so repeated startDownload calls
				// for it are ignored.
				if (urlString != null && urlString.length() > 0 && (bCurrent || cache.contains (urlString))) {
					final String path = intent.getStringExtra ("com.VALREDEX.musicayletras.insurance.extra.TO_PATH");
					cache.setStatus (urlString, CacheItem.Status.DOWNLOADING);
					addPending (urlString);

					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction ("com.VALREDEX.musicayletras.insurance.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.FROM_URI", urlString);
					broadcastIntent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.TO_PATH", path);
					broadcastManager.sendBroadcast (broadcastIntent);

				} // if
			} // if
			// A finished download is recorded in the current map when it belongs to it, and handed
			// to the updater when it was tagged with another cache file. Both can happen for one
			// event.
			if ("com.VALREDEX.musicayletras.insurance.FileDownloader.broadcast.DOWNLOADED".equals (action)) {
				final String urlString = intent.getStringExtra ("com.VALREDEX.musicayletras.insurance.extra.FROM_URI");
				if (urlString != null && urlString.length() > 0) {
					if (bCurrent || cache.contains (urlString)) {
						final String path = intent.getStringExtra ("com.VALREDEX.musicayletras.insurance.extra.TO_PATH");
						cache.setCached (urlString, true);
						cache.setStatus (urlString, CacheItem.Status.DOWNLOADED);

						boolean bAutoplay = intent.getBooleanExtra ("com.VALREDEX.musicayletras.insurance.extra.AUTOPLAY", false);

						if (bAutoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra ("com.VALREDEX.musicayletras.insurance.extra.AUTOPLAY_INTENT");

							if (autoplayIntent != null) {
								try {
									// A cancelled PendingIntent only means nothing autoplays.
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException cane) {}
							}
						}

						// Computed before the removal below, because isPending is false once the
						// url is removed.
						boolean bDecrement = bCurrent || isPending (urlString);
						if (pendingDownloads != null) {
							pendingDownloads.remove (urlString);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						
						broadcastDownloaded (urlString, path);
						
						if (bDecrement) {
							--activeDownloads;

							// For example, with two downloads running, the first end leaves 1 and
							// the second leaves 0. The current map is then saved if changed, and
							// the notification is removed. The clamp keeps extra ends from driving
							// the count negative.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged (currentFile);
								stopForeground (true);
							}
						}
					} // if (bCurrent || cache.contains (urlString))
						
						// For example, a download started under a and finishing after a switch to
						// b is handed to the updater. Its SAVED broadcast then releases the
						// counter if the url is still pending.
						if (!bCurrent) {
							// la descarga pertenece a otra cache: se le pasa al Updater
							final String path = intent.getStringExtra ("com.VALREDEX.musicayletras.insurance.extra.TO_PATH");

							if (downloadCollection != null && !downloadCollection.isEmpty() && urlString != null &&
									!urlString.isEmpty() && path != null && !path.isEmpty()) {

								final Intent updaterIntent = new Intent ( "com.VALREDEX.musicayletras.insurance.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

								// The updater gets every original extra, including the autoplay
								// ones, plus the collection, KEY and PATH.
								if (intent != null)
									updaterIntent.putExtras (intent.getExtras());

								updaterIntent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.AUDIO_CACHE_FILENAME", downloadCollection);
								updaterIntent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.KEY", urlString);
								updaterIntent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.PATH", path);
								ContextCompat.startForegroundService (AudioCacheService.this, updaterIntent);
							}// if
						} // if (!bCurrent)
				} // if (urlString != null)
			} // if
			if ("com.VALREDEX.musicayletras.insurance.FileDownloader.broadcast.PROGRESS".equals (action)) {
				String urlString = intent.getStringExtra ("com.VALREDEX.musicayletras.insurance.extra.FROM_URI");
				if (urlString != null && urlString.length() > 0 &&
						(bCurrent || cache.contains (urlString))) {
					// Byte counts default to 0 when absent and are narrowed to int for the
					// progress bar.
					long progress = intent.getLongExtra ("com.VALREDEX.musicayletras.insurance.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra ("com.VALREDEX.musicayletras.insurance.extra.TOTAL_BYTES", 0L);
					String fileName = "";
					final String path = intent.getStringExtra ("com.VALREDEX.musicayletras.insurance.extra.TO_PATH");
					
					// Shows only the last path segment, split at / or else \. For example,
					// /a/b/song.mp3 shows song.mp3, and a path with neither separator shows in
					// full.
					if (path != null) {
						// obtener la última parte del path
						int nPos = path.lastIndexOf ('/');
						if (nPos < 0) {
							nPos = path.lastIndexOf ('\\');
						}
						
						if (nPos >= 0) {
							
							fileName = path.substring (nPos+1);
						} else {
							
							fileName = path;
						}
					}
					final Notification notification = getNotificationBuilder()
						.setContentText (fileName)
						.setProgress ((int) total, (int) progress,  false)
						.build();
					// Uses the id passed to startForeground, so each update replaces the
					// foreground notification.
					notificationManager.notify (R.id.audio_download_notification, notification);

				} // if
			} // if
			// A cancelled download marks the item CANCELLED and releases the counter as for a
			// finished one.
			if ("com.VALREDEX.musicayletras.insurance.FileDownloader.broadcast.CANCELLED".equals (action)) {
				final String urlString = intent.getStringExtra ("com.VALREDEX.musicayletras.insurance.extra.FROM_URI");
				if (urlString != null && urlString.length() > 0 &&
						(bCurrent || cache.contains (urlString))) {
					cache.setStatus (urlString, CacheItem.Status.CANCELLED);
					
					boolean bDecrement = bCurrent || isPending (urlString);
					if (pendingDownloads != null) {
						pendingDownloads.remove (urlString);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					
					if (bDecrement) {
						--activeDownloads;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged (currentFile);
							stopForeground (true);
						}
					}
				}
			} // if
			if ("com.VALREDEX.musicayletras.insurance.FileDownloader.broadcast.ERROR".equals (action)) {
				final String urlString = intent.getStringExtra ("com.VALREDEX.musicayletras.insurance.extra.FROM_URI");
				if (urlString != null && urlString.length() > 0 &&
						(bCurrent || cache.contains (urlString))) {
					cache.setStatus (urlString, CacheItem.Status.ERROR);
					// A missing or empty message falls back to the generic error broadcast.
					final String errorMessage = intent.getStringExtra ("com.VALREDEX.musicayletras.insurance.extra.ERROR_MESSAGE");
					if (errorMessage == null || errorMessage.length() == 0)
						broadcastError();
					else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction ("com.VALREDEX.musicayletras.insurance.AudioCache.broadcast.ERROR");
						broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.ERROR_MESSAGE", errorMessage);
						broadcastIntent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.FILE", urlString);
						broadcastManager.sendBroadcast (broadcastIntent);
					}

					boolean bDecrement = bCurrent || isPending (urlString);
					if (pendingDownloads != null) {
						pendingDownloads.remove (urlString);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					
					if (bDecrement) {
						--activeDownloads;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged (currentFile);
							stopForeground (true);
						}
					}
				}
			} // if
		} // onReceive
	} // FileDownloaderReceiver

	/**
	 * Only outcomes for the file in savingFile count. After any of them, a queued pendingFile is
	 * loaded.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.VALREDEX.musicayletras.insurance.AudioCacheSaver.broadcast.SAVED".equals (action)) {
				String fileName = intent.getStringExtra ("com.VALREDEX.musicayletras.insurance.extra.FILENAME");

				// Only the save this service started counts here. Setting lastSaveTime to its start
				// makes isSaveNeeded false until a status change made after that start.
				if (fileName != null && fileName.equals (savingFile)) {
					// Clears the save-needed state up to the save's start.
					lastSaveTime = saveStartTime;

					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction ("com.VALREDEX.musicayletras.insurance.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra ("com.VALREDEX.musicayletras.insurance.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast (broadcastIntent);
					// Clearing the guard lets the next save of this file start.
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile (pendingFile);
						pendingFile = "";
					}
				}
			} // if
			if ("com.VALREDEX.musicayletras.insurance.AudioCacheSaver.broadcast.CANCELLED".equals (action)) {
				String fileName = intent.getStringExtra ("com.VALREDEX.musicayletras.insurance.extra.FILENAME");

				if (fileName != null && fileName.equals (savingFile)) {
					broadcastCancelled (fileName);
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile (pendingFile);
						pendingFile = "";
					}
				}
			} // if
			if ("com.VALREDEX.musicayletras.insurance.AudioCacheSaver.broadcast.ERROR".equals (action)) {
				String fileName = intent.getStringExtra ("com.VALREDEX.musicayletras.insurance.extra.FILENAME");

				if (fileName != null && fileName.equals (savingFile)) {
					broadcastError();
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile (pendingFile);
						pendingFile = "";
					}
				}
			} // if
		} // onReceive
	} // AudioCacheSaverReceiver

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			final String action = intent.getAction();
			// MERGE_AND_DELETE loads fold a file into the current map. Plain loads apply only to
			// the current file, and LOADED for any other file is ignored here.
			if ("com.VALREDEX.musicayletras.insurance.AudioCacheLoader.broadcast.LOADED".equals (action)) {
				String fileName = intent.getStringExtra ("com.VALREDEX.musicayletras.insurance.extra.FILENAME");

				if (fileName != null && fileName.length() > 0) {
					if (intent.getBooleanExtra ("com.VALREDEX.musicayletras.insurance.extra.MERGE_AND_DELETE", false)) {
						boolean bDelete = false;

						if (fileName != null && fileName.length() > 0) {
							
							if (fileName == null || !fileName.equals (currentFile)) {
								// The map loaded for fileName takes in the current entries and
								// becomes current under currentFile. If nothing is registered
								// under fileName, nothing merges and no broadcast is sent.
								AudioCacheMap cache = getCache (fileName);
								
								if (cache != null) {
									
									if (cache != null) {
										cache.deleteListener = cacheListener;
										cache.statusListener = statusListener;
										if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null)
											cache.merge (AudioCacheService.this.cache);
										AudioCacheService.this.cache = cache;
										registerCache (currentFile, AudioCacheService.this.cache);
									}
									
									// borrar el archivo ya fusionado
									File fp = getFileStreamPath (fileName);
									String absolutePath = fp.getAbsolutePath();
									if (fp.exists()) {
										new FileDeleteTask (new FileDeleteTask.Listener() {
											@Override
											public final void onComplete (boolean bResult) {
											}
										}).execute (absolutePath);
									}
									
									// marcar la entrada
									markNotFound (AudioCacheService.this, fileName);
									
									if (fileName != null && fileName.length() > 0 && cacheMaps != null)
										cacheMaps.remove (fileName);
									
									bDelete = true;
								}
							}
						}
						
						if (bDelete) {
							// Stamping a change makes the next saveIfChanged write the merged map
							// under currentFile.
							lastChangeTime = System.currentTimeMillis();
							
							broadcastLoaded (fileName);
						}
					} else
					if (fileName.equals (currentFile)) {
						// The registered loaded map becomes current, with the entries gathered
						// during loading merged into it.
						selectCache (fileName, true);

						if (fileName.equals (pendingFile)) {
							pendingFile = "";
						}
						
						// Marks the merged result as unsaved.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded (fileName);
						loadingFile = "";
					}
				}
			} // if
			if ("com.VALREDEX.musicayletras.insurance.AudioCacheLoader.broadcast.CANCELLED".equals (action)) {
				String fileName = intent.getStringExtra ("com.VALREDEX.musicayletras.insurance.extra.FILENAME");

				if (fileName != null && fileName.equals (loadingFile)) {
					broadcastCancelled (fileName);
					loadingFile = "";
				}
			} // if
			if ("com.VALREDEX.musicayletras.insurance.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals (action)) {
				String fileName = intent.getStringExtra ("com.VALREDEX.musicayletras.insurance.extra.FILENAME");
				
				// In merge mode a missing file is only flagged, so loadAndMerge will not ask for
				// it again. A missing plain load is reported as an error and leaves the fresh
				// empty map current.
				if (intent.getBooleanExtra ("com.VALREDEX.musicayletras.insurance.extra.MERGE_AND_DELETE", false)) {
					markNotFound (AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals (loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			} // if
			if ("com.VALREDEX.musicayletras.insurance.AudioCacheLoader.broadcast.ERROR".equals (action)) {
				String fileName = intent.getStringExtra ("com.VALREDEX.musicayletras.insurance.extra.FILENAME");
				
				// Errors in merge mode are not reported.
				if (!intent.getBooleanExtra ("com.VALREDEX.musicayletras.insurance.extra.MERGE_AND_DELETE", false) &&
						fileName != null && fileName.equals (loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			} // if
		} // onReceive
	} // AudioCacheLoaderReceiver

	/**
	 * Handles the updater's outcomes for downloads tagged with another cache file, and settles the
	 * counter only for urls still pending here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.VALREDEX.musicayletras.insurance.AudioCacheUpdater.broadcast.SAVED".equals (action)) {
				final String url = intent.getStringExtra ("com.VALREDEX.musicayletras.insurance.extra.KEY");
				if (url != null && url.length() > 0) {
					final String toPath = intent.getStringExtra ("com.VALREDEX.musicayletras.insurance.extra.PATH");

					boolean bAutoplay = intent.getBooleanExtra ("com.VALREDEX.musicayletras.insurance.extra.AUTOPLAY", false);
					if (bAutoplay) {
						final PendingIntent autoplayIntent = intent.getParcelableExtra ("com.VALREDEX.musicayletras.insurance.extra.AUTOPLAY_INTENT");

						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException cane) {}
						}
					}
					
					// For example, if the DOWNLOADED handler already removed the url because the
					// current map tracked it, this only re-broadcasts and does not decrement
					// twice.
					if (isPending (url)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove (url);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded (url, toPath);
						
						--activeDownloads;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged (currentFile);
							stopForeground (true);
						}
					} else {
						broadcastDownloaded (url, toPath);
					}
				}
			}
			// The updater's cancel and error outcomes send no broadcast and only release pending
			// urls.
			if ("com.VALREDEX.musicayletras.insurance.AudioCacheUpdater.broadcast.CANCELLED".equals (action)) {
				final String url = intent.getStringExtra ("com.VALREDEX.musicayletras.insurance.extra.KEY");
				if (url != null && url.length() > 0) {

					if (isPending (url)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove (url);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						--activeDownloads;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged (currentFile);
							stopForeground (true);
						}
					}
				}
			}

			if ("com.VALREDEX.musicayletras.insurance.AudioCacheUpdater.broadcast.ERROR".equals (action)) {
				final String url = intent.getStringExtra ("com.VALREDEX.musicayletras.insurance.extra.KEY");
				if (url != null && url.length() > 0) {

					if (isPending (url)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove (url);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						--activeDownloads;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged (currentFile);
							stopForeground (true);
						}
					}
				}
			} // if
		} // onReceive
	} // AudioCacheUpdaterReceiver
} // AudioCacheService
