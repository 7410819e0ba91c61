/*
 * Runs the audio player screen: a playlist in a RecyclerView with transport, shuffle and repeat
 * controls, backed by a bound AudioService for playback and a bound AudioCacheService for
 * downloads. The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio491877_PlaylistManager, which is started with intents and answers with local broadcasts
 * that PlaylistManagerReceiver turns into a new playlist. Services and receivers are attached in
 * onStart and released in onStop; once both services are connected, CacheSyncTask reconciles cache
 * records with the playlist. Shuffle and repeat modes live in SharedPreferences, and a per-track
 * context menu routes by group id to sound setting, sharing, track info, playback and cache
 * actions.
 */
package com.VALREDEX.musicayletras.insurance;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the control buttons and both PlaylistAdapter callbacks, so row
 * taps arrive in onTrackSelected and row long-presses in onTrackContextMenu, whose entries come
 * back through onContextItemSelected.
 */
public class Audio491877 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Static, so every instance shares one checker; isParentReachable uses it to test for the
     * "material" theme.
     */
    private static AndromoActivity.ThemeChecker themeHelper = new AndromoActivity.ThemeChecker();
    private static boolean debugLogging = true;
    /**
     * Light toolbar swatch colour, stored by onToolbarSwatchReady and painted onto the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Obtained in onCreate; all three receivers below are registered with it, so they hear only
     * broadcasts sent through LocalBroadcastManager inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Looked up again by updatePlayerUi on each call and cleared in onStop, so a stopped screen
     * drops it; AudioSeekBarUpdater and the position broadcast both skip their work while it is
     * null.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTimeText; the blink timer toggles this view's visibility while
     * playback is paused.
     */
    private TextView currentTimeView;

    /**
     * Cached lazily by setTitleText; onStop and playTrackAt set it back to null, which also makes
     * updatePlayerUi rewrite the title from the service on its next run.
     */
    private TextView titleView;
    /**
     * Each receiver is non-null only between its registration in onStart and its removal in
     * onStop; the null checks in onStart keep it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Exactly one of these two is meant to be visible at a time; updatePlayPauseButtons switches
     * them with GONE and VISIBLE.
     */
    private ImageButton playButton, pauseButton;
    /**
     * -1 marks "not chosen yet"; onCreate replaces it with the default accent, whose colour name
     * becomes the share text when nothing else describes the track.
     */
    int accentColor = -1;
    /**
     * Non-null only when the options menu was built with refreshNeeded set; showRefreshProgress
     * swaps its action view for a spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * At most one sync task exists: startCacheSyncTask starts one only when this is null, and
     * onStop cancels it and clears the field so the next connection runs a fresh one.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set true when the non-configuration instance is retained and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * -1 means no sound request is pending; otherwise 1, 2 or 3 for ringtone, notification or
     * alarm, the same codes used as context menu groups and permission request codes.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index belonging to permissionRequestCode, -1 when none; both survive recreation
     * through the saved instance state.
     */
    private int pendingPermissionArg = -1;
    /**
     * The list shown in the RecyclerView; onServiceConnected replaces it with the service's own
     * instance when the two match, so both then share one object.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in playerConnection; it is cleared only in onDestroy, so most callers
     * check it for null first.
     */
    private AudioService audioService;
    /**
     * True between playerConnection's connect and disconnect callbacks; playTrackAt binds again
     * while it is false.
     */
    private boolean serviceBound;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text given to setTitleText; comparisons against the no_track string use it to decide
     * whether the title should be refreshed or cleared.
     */
    private String statusText;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both colours start at the same value and are replaced by applyThemeColors; highlightColor is
     * derived from normalColor there.
     */
    private int normalColor = -536870913;
    private int highlightColor = -536870913;
    /**
     * True from the bind request until onStop unbinds; it keeps onStart from binding twice and
     * tells onStop whether playerConnection must be unbound.
     */
    private boolean serviceBindRequested = false;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * The track info fields below hold what the info dialog shows; they are saved and restored
     * with the instance state so a recreated screen shows the same dialog content.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; set before the progress dialog is shown, and cleared when
     * the fetch ends, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    AudioInfoTask infoTask;
    /**
     * Volatile so a write made on another thread is seen here; it is compared by isNewBadHtml and
     * carried through the saved instance state.
     */
    volatile String lastBadHtml;

    /**
     * These four flags gate both the context menu entries offered in onTrackContextMenu and their
     * handlers in onContextItemSelected; all start enabled.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the paused-time blink; updateTimeIndicator shows the view when it is true, hides it
     * when false, then flips it.
     */
    private boolean indicatorFlashing = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; the track info code uses it to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Runs updateTimeIndicator repeatedly while started; it is started when playback of this
     * playlist pauses and stopped by resetTimeIndicator.
     */
    private BlinkTimer flashTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current time view between visible and invisible.
            updateTimeIndicator();
        }
    });


    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int rotation = -1;

    /**
     * When true, track 0 is played once both the service and the playlist are ready; onCreate
     * starts it false and each consumer resets it after use.
     */
    private boolean refreshPending;
    /**
     * Track index requested through the AUTOPLAY_TRACK_KEY extra, -1 for none; onServiceConnected
     * or refreshPlaylistView, whichever runs first with both ready, plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the playlist goes through Audio491877_PlaylistManager (load, expand, save) rather
     * than being built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Remembers that the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu shows the spinner when it sees this flag.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the options menu.
     */
    private boolean refreshNeeded;
    /**
     * Dropped when the cache service disconnects.
     */
    private PendingLoader cacheItemHolder;

    //---------------------------------------------------------------------------------------------#

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers the broadcast receivers with this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio491877_activity_title);

        // The music controls come in through a ViewStub; when the stub is missing, the lookups
        // below simply find nothing and their null checks skip them.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedControls = musicControlsStub.inflate();
            // When inflation yields nothing the stub is hidden so it takes no space.
            if (inflatedControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if not yet set, and each listener is attached only when
        // its view exists in the inflated layout.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        // The shuffle and repeat indicators are buttons too; onClick cycles their modes.
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes never alter the RecyclerView's own size, which lets it skip relayout of
        // itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the -1 sentinel is replaced, so an accent already chosen is kept.
        if (accentColor == -1) accentColor = ColorUtils.getDefaultAccent(this);

        // True when the info dialog was showing or an info fetch was pending before recreation;
        // the playlist load below then passes DO_NOT_CHECK_PLAYLIST_AGE (0) instead of the one-day
        // limit.
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {

            // Restores the dialog and fetch state written by onSaveInstanceState; the key strings
            // must match those used there exactly.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pendingItem makes the recreated progress dialog's onPrepareDialog start
            // the fetch again.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because the scroll position is only saved while the info dialog is
            // showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts back the text the title showed before recreation.
            if (statusText != null) {
                setTitleText(statusText);
            }

            // Refresh menu state and the expandable flag come back as saved; the branch below may
            // overwrite them.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // A sound request waiting on a permission screen is resumed by the recreated screen.
            permissionRequestCode = savedInstanceState.getInt("PendingPermissionCode", -1);
            pendingPermissionArg = savedInstanceState.getInt("PendingPermissionArg", -1);

        }

        // A new screen takes the autoplay request from the intent; a recreated one takes it from
        // the saved state, defaulting to -1 (none) in both cases.
        Intent intent = getIntent();
        if (intent != null) {
            // A screen made anew (e.g. on a rotation) keeps the request its predecessor had not
            // yet played.
            autoPlayTrack = (savedInstanceState != null) ? savedInstanceState.getInt(AUTOPLAY_TRACK_KEY, -1) : intent.getIntExtra(AUTOPLAY_TRACK_KEY, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // A recreated screen never restarts track 0 by itself.
        refreshPending = false;
        // If the manager is idle this screen starts the work; if it is still loading or expanding
        // for an earlier instance, its result arrives as a broadcast once onStart registers
        // playlistReceiver.
        if (!Audio491877_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist must be expanded is decided from the track type and file
            // arrays.
            playlistExpandable = Playlist.isExpandable(Audio491877.this,
                    R.array.Audio491877_track_types,
                    R.array.Audio491877_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a fresh start with no dialog has checkAge true, so the load passes
                // 86,400,000 ms (one day); with a dialog open or a fetch pending it passes 0.
                boolean checkAge = !showingTrackInfo && !wasShowingTrackInfo;
                loadPlaylist(checkAge ? CHECK_PLAYLIST_AGE_MILLISECS : DO_NOT_CHECK_PLAYLIST_AGE);
            }
            else {
                // A non-expandable playlist is built here from the resource arrays with no service
                // round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio491877.this);
                expander.storageKey = "Audio491877/playlist_885310_714959_491877";
                // The four arrays are passed as files, titles, descriptions and track types.
                Playlist.PlaylistExpander resourceExpander = expander.withResources(Audio491877.this,
                        R.array.Audio491877_track_files,
                        R.array.Audio491877_track_titles,
                        R.array.Audio491877_track_descriptions,
                        R.array.Audio491877_track_types);

                // Order and repeat mode come from the stored preferences so the new list matches
                // the indicators.
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.order = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                // The class name serves as the playlist id.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                // Creates the adapter, restores the scroll position and may start an autoplay
                // track if the service is already connected.
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the flags are recomputed; after recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(Audio491877.this,
                        R.array.Audio491877_track_types,
                        R.array.Audio491877_track_files);
            }
            // The options menu may not exist yet, so showRefreshProgress records progressPending
            // and onCreateOptionsMenu shows the spinner later.
            if (Audio491877_PlaylistManager.isExpanding(Audio491877.this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load a banner immediately
        AdHelper.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // determine the current screen rotation
        WindowManager winMgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display disp = winMgr.getDefaultDisplay();
        if (disp != null) {
            rotation = disp.getRotation();
        }

        // -1 tells applyThemeColors to take the control colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start, so a change made elsewhere applies the next time the screen is
        // shown.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound once per start; serviceBindRequested is cleared only by onStop.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // BIND_AUTO_CREATE creates the service if needed; playerConnection.onServiceConnected
            // receives it asynchronously, so audioService may still be null while the rest of
            // onStart runs.
            Intent playIntent = new Intent("com.VALREDEX.musicayletras.insurance.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            playIntent.putExtra("com.VALREDEX.musicayletras.insurance.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound alongside the player; cacheConnection sets cacheService
            // when it connects.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // Set before the connection exists, so onStop unbinds cacheConnection even if it never
            // connected.
            cacheServiceBound = true;
        }

        // Receivers live only from here to onStop; broadcasts sent while stopped are missed, and
        // updatePlayerUi below reads the service state directly to catch up.
        if (audioServiceReceiver == null) {
            // Playback events: state, now-playing text, position, track change and error.
            IntentFilter filter = new IntentFilter("com.VALREDEX.musicayletras.insurance.broadcast.STATE_CHANGED");
            filter.addAction("com.VALREDEX.musicayletras.insurance.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.VALREDEX.musicayletras.insurance.broadcast.POSITION_CHANGED");
            filter.addAction("com.VALREDEX.musicayletras.insurance.broadcast.TRACK_CHANGED");
            filter.addAction("com.VALREDEX.musicayletras.insurance.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.VALREDEX.musicayletras.insurance.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.VALREDEX.musicayletras.insurance.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.VALREDEX.musicayletras.insurance.Audio491877.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.VALREDEX.musicayletras.insurance.Audio491877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.VALREDEX.musicayletras.insurance.Audio491877.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.VALREDEX.musicayletras.insurance.Audio491877.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.VALREDEX.musicayletras.insurance.Audio491877.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the seek bar, times, title and buttons in line with whatever the service is doing
        // now.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written out on stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio491877_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling and clearing the task lets the next service connection start a fresh sync.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Only a connection that was requested is unbound, since unbinding a connection that was
        // never bound throws.
        if (serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregistering and clearing each receiver pairs with the null checks in onStart, so the
        // next start registers them again.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The flashing stops while stopped; onServiceConnected starts it again for a paused track.
        resetTimeIndicator();

        // Cleared views are looked up again on next use, so this stop leaves no stale references.
        titleView = null;
        seekBar = null;

        // Also clears progressPending, so a new menu after restart shows no spinner.
        hideRefreshProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the visible list position and playback state in this activity's preferences;
        // refreshPlaylistView reads the position back.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            // Returning to the screen re-checks the manager: an EXPANDED status expands again, a
            // SAVED status reloads from file with the one-day age check.
            PlaylistStatus status = Audio491877_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(CHECK_PLAYLIST_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A metadata task still running is cancelled so it cannot open dialogs after the screen is
        // gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // Drops the pending item and service reference last, once nothing else can use them.
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    //---------------------------------------------------------------------------------------------#

    @Override
    public String[] getParentClassNamesArray() {
        // Supplies the parent activity class names from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation is offered only when the "material" theme is active.
        return themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio491877_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Example: "Audio".toLowerCase() + "_event" yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main, the layout whose views onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again once the delayed ad load fires.
        AdHelper.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Empty, and without a super call, so the base handling of leaving the screen does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int lightColor, int darkColor) {
        // -1 means no light swatch was found, and the controls bar keeps its colour.
        if (lightColor != -1) {
            toolbarColor = lightColor;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        // darkColor may be -1 as well; applyThemeColors then falls back to the toolbar theme.
        applyThemeColors(darkColor);
    }

    /**
     * Writes the state that onCreate reads back; a new key must be added in both places with the
     * same string.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when a fetch is pending; onCreate then gets null for the missing key.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // The key string is the same as onCreate's read, so the two must change together.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing and its scroll view
        // exists.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);

        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
        // A pending sound request survives recreation, including one waiting on the system
        // settings screen.
        outState.putInt("PendingPermissionCode", permissionRequestCode);
        outState.putInt("PendingPermissionArg", pendingPermissionArg);
        // Saved here so a recreated screen reads the request from the bundle instead of the
        // original intent, which would replay it.
        outState.putInt(AUTOPLAY_TRACK_KEY, autoPlayTrack);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is pinned to the action bar with its icon;
        // otherwise it is taken out of the menu.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for a refreshable playlist; when progressPending says a
        // spinner was requested earlier, it is shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
            // With the item removed, showRefreshProgress has nothing to change and only records
            // progressPending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, so the checked sub-items always reflect the stored
        // modes rather than the last tap.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                // Any order other than SEQUENTIAL checks "on".
                boolean isOff = shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL;
                MenuItem subMenuItem = subMenu.findItem(isOff ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Defaults to the "off" item, so any mode other than ONE_TRACK or ALL_TRACKS
                // checks "off".
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not marked handled are passed to the superclass, whose answer becomes the return
        // value.
        boolean handled = false;
        int id = item.getItemId();

        Intent intent;
        switch (id) {
            // The share text comes from the service's loaded track, else from the playlist's
            // current item, else from the accent colour's name.
            case R.id.share: {
                String text = "";

                // Example: loaded title "Song" and item uri "a.mp3" give the listening_to text
                // formatted with "Song", followed by " a.mp3".
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getCurrentTitle();
                    // A title equal to the no_track string is left out, so placeholder text is
                    // never shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += playingItem.uri;
                    }
                }
                else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    // Without a loaded track the playlist's current item is described, provided an
                    // item is selected.
                    text = describeTrack(playlist.getCurrentItem());
                }

                // The accent colour's name fills in when nothing else gave text.
                if (text.length() == 0) {
                    String swatchName = ColorUtils.getColorName(this, accentColor);
                    text = getString(R.string.listening_to, swatchName);
                }
                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // These two leave handled false, so the item also reaches super.onOptionsItemSelected,
            // whose answer decides the return value.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
                        null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
                        null);
                break;
            }
            // Repeat changes count as handled only when a playlist exists; otherwise the item goes
            // to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh: {
                // The list position is stored first so refreshPlaylistView can scroll back to it
                // after the expansion.
                savePlaylistState();
                // Starts the manager's expansion and shows the spinner; the result arrives as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // This item only shows a toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                // Stopping is requested by sending the service its stop action through
                // startService, not by calling it directly.
                if (audioService != null) {
                    Intent actionIntent = new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(actionIntent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }

        // Example: an unknown item id leaves handled false; if the superclass returns false too,
        // this returns false.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Fills the info view from the track info fields every time the dialog is shown, so a
            // restored dialog shows the saved values.
            case TRACK_INFO_DIALOG_ID: {
                if (showingTrackInfo &&
                        trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // Title falls back to track_has_no_title when it is null or empty.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);

                        titleTextView.setText(title);
                    }

                    // Each optional section has a heading, a divider line and a text view; all
                    // three are shown when the value is non-empty and hidden with GONE otherwise,
                    // collapsing the layout.
                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoYearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (trackInfoYearHeader != null) {
                            trackInfoYearHeader.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearTextView != null) {
                            trackInfoYearTextView.setText(trackInfoYear);
                            trackInfoYearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackInfoYearHeader != null) {
                            trackInfoYearHeader.setVisibility(View.GONE);
                        }
                        if (trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.GONE);
                        }
                        if (trackInfoYearTextView != null) {
                            trackInfoYearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // Only the description section restores the saved scroll offset, as it
                            // is the one that can make the content taller than the dialog.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out;
                                // ScrollView.scrollTo clamps to the current content, so scrolling
                                // earlier could land short.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Showing the progress dialog starts the fetch; which task runs depends on whether the
            // item is a live stream, an asset or another stream.
            case GET_TRACK_INFO_DIALOG_ID: {
                // Copied to a final local so the callbacks built below keep this item even after
                // pendingItem is cleared.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.stream.isLive()) {
                        // Live streams fetch their HTML metadata page only if its uri differs from
                        // lastBadHtml; a repeat of that uri goes straight to showTrackInfo with
                        // empty metadata.
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            // Audio491877_LoadListener shows what the task found; a bad page's uri is kept.
                            HtmlMetadataTask.LoadCallback responder = new Audio491877_LoadListener(this, item);
                            HtmlMetadataTask htmlTask = new HtmlMetadataTask(responder);
                            infoTask = htmlTask;
                            // The task runs asynchronously; infoTask is kept so cancelling the
                            // dialog can stop it.
                            htmlTask.execute(new String[]{item.uri});
                        } else
                            showTrackInfo(item, TrackMetadata.empty());
                    }
                    else {
                        // Non-live items read embedded tags from the file or stream.
                        pendingItem = item;
                        // Audio491877_InfoCallback fills artist, album and year from what the task found.
                        TrackInfoCallback responder = new Audio491877_InfoCallback(this, item);
                        // Asset paths are relative to playlist.folder when it is set and
                        // non-empty. For example, folder "tracks" and uri "a.mp3" open
                        // "tracks/a.mp3". Until the playlist has loaded (e.g. after a rotation)
                        // no folder is known, and the catch below shows the item.
                        if (item.isAsset()) {
                            // The asset is opened here, on the calling thread, and its descriptor
                            // handed to the task.
                            AssetMetadataTask assetTask = new AssetMetadataTask(responder);
                            infoTask = assetTask;
                            try {
                                String path = item.uri;
                                // Example: folder "tracks" with uri "a.mp3" opens "tracks/a.mp3";
                                // a null or empty folder opens "a.mp3".
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null &&
                                        !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ioex) {
                                // On failure the fetch state is cleared before the fallback is
                                // posted, so a later dialog does not think a fetch is still
                                // running.
                                ioex.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio491877_InfoFallback(this, item));
                                }
                            }
                        } else {
                            // Other non-live uris go to the stream metadata task.
                            StreamMetadataTask streamTask = new StreamMetadataTask(responder);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no pending item, for example when the dialog is recreated after the
                    // fetch already ended, the progress dialog is removed and a toast tells so.
                    if (handler != null) {
                        handler.post(new Audio491877_InfoErrorTask(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its
                // children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both OK and cancel clear showingTrackInfo, so a closed dialog is
                                // not saved as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case GET_TRACK_INFO_DIALOG_ID: {
                // Indeterminate, since the metadata tasks report no progress.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the task and forgets the item, so the dialog does not come back
                // after recreation.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // removeDialog discards the dialog so the next showDialog builds it anew
                        // through onCreateDialog.
                        if (infoTask != null) {
                            // stop current get metadata call
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            // dismiss the wait dialog brought up by the user
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return dialog;
            }
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Example: with lastBadHtml null, "a" gives true; when html equals lastBadHtml it gives false;
     * a null html always gives false.
     */
    private boolean isNewBadHtml(String html) {
        // return true if this is a new bad html page
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the main thread handler, so
     * the progress dialog is replaced by the info dialog there.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata tags) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never stack.
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);

                    String shoutcast;
                    String title;
                    // Metadata compared by identity with the TrackMetadata.empty() instance counts
                    // as "nothing found".
                    if (tags != null &&
                            tags != TrackMetadata.empty()) {
                        // The platform line separator joins title parts and status lines.
                        String crlf = System.getProperty("line.separator");
                        // Example: title "Radio" and stream title "Live show" give "Radio", a
                        // blank line, then "Live show"; an empty stream title leaves just "Radio".
                        title = tags.getStreamTitle().length() > 0 ?
                                item.title + crlf + crlf + tags.getStreamTitle() :
                                item.title;
                        // Builds the status block: online or offline (nonzero online means
                        // online), current and total listeners, peak, maximum and bitrate, one per
                        // line.
                        shoutcast = getString(tags.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + crlf +
                                getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(tags.currentListeners),
                                        Integer.valueOf(tags.totalListeners)) + crlf +
                                getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(tags.peakListeners)) + crlf +
                                getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(tags.maxListeners)) + crlf +
                                getString(R.string.metadata_bitrate,
                                        Integer.valueOf(tags.bitrate));
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied so onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set first because onPrepareDialog fills the view only
                    // when it is true.
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Entries come from onTrackContextMenu: the group id picks the action and the item id is
        // the track position.
        int groupId = item.getGroupId();
        int id = item.getItemId();
        // -1 is not a track position, so the superclass handles it.
        if (id == -1) return super.onContextItemSelected(item);

        switch (groupId) {
            // RINGTONE
            case 1: {
                // Sound actions first need write-settings access (checked on API 23 and up); with
                // it, setSoundWithPermission checks storage permission next, and without it the
                // system settings screen is opened.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, id);
                    } else {
                        // The request is stored and resumed in onActivityResult with request code
                        // 50.
                        requestSettingsPermission(1, id);
                    }
                }
                break;
            }
            // NOTIFICATION_SOUND
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, id);
                    } else {
                        requestSettingsPermission(2, id);
                    }
                }
                break;
            }
            // ALARM_SOUND
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, id);
                    } else {
                        requestSettingsPermission(3, id);
                    }
                }
                break;
            }
            // SHARE
            case 4: {
                // The share text from describeTrack falls back to the accent colour's name when it
                // is empty.
                if (shareAllowed) {
                    Intent intent = null;
                    int errorId = 0;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            String description = describeTrack(track);
                            if (description.length() == 0) {
                                String swatchName = ColorUtils.getColorName(this, accentColor);
                                description = getString(R.string.listening_to, swatchName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        errorId = R.string.error_no_playlist;
                    }
                    // A started share skips the error toast.
                    if (intent != null) {
                        startActivity(intent);
                        break;
                    }
                    if (errorId != 0) {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // TRACK_INFO
            case 6: {
                // Sets pendingItem before showDialog, because onPrepareDialog starts the fetch
                // from that field.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        track.stream.isLive();
                        pendingItem = track;
                        showDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            }
            // START PLAYING
            case 14:
            // Group 14 (asset) and group 15 (stream) both play the track at this position.
            case 15: {
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // PAUSE PLAYING
            case 16: {
                // Pause is sent only when the service holds this playlist and the position is
                // playable.
                if (audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isPlayableIndex(id)) {
                    // Resetting startIndex and clearing auto start keeps the service from starting
                    // a track by itself after the pause.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent actionIntent = new Intent(audioService.getPauseAction(), null,
                            this,
                            audioService.getClass());
                    startService(actionIntent);
                }
                break;
            }
            // STOP PLAYING, DON'T AUTOPLAY
            case 17: {
                if (audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isPlayableIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent actionIntent = new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(actionIntent);
                }
                break;
            }

            // RESTART
            case 18: {
                // Restart rewinds the playing track to 0 and resets its stored cache progress; for
                // a track that is not playing only the stored progress is reset.
                boolean required = false;
                if (audioService != null &&
                        playlist != null) {
                    // Example: with the service on this playlist and a playable position, it seeks
                    // to 0 and also resets cached progress when the cache service is connected.
                    boolean isCurrentItem = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isPlayableIndex(id);
                    if (isCurrentItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            String fromUri = playlist.getItemUri(id);
                            cacheService.setProgress(fromUri, 0);
                        }

                        required = true;
                    } else if (cacheService != null) {
                        // A track that is not playing is rewound only in the cache record, which
                        // needs the cache service.
                        String fromUri = playlist.getItemUri(id);
                        cacheService.setProgress(fromUri, 0);
                        required = true;
                    }
                    // Rows are redrawn so progress shown in the list drops back to the start.
                    if (required) {
                        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                        if (rvAdapter != null) {
                            rvAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // DOWNLOAD PLAY
            case 11: {
                // Download-then-play: builds a play intent for this track, wraps it in a
                // PendingIntent and hands it to the cache service to fire after the download.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    // Only cacheable, non-live items can be downloaded.
                    if (track != null &&
                            track.isCacheable() &&
                            !track.stream.isLive()) {
                        // Request codes from IdGenerator keep this PendingIntent distinct from
                        // others for the same service, which would otherwise match and be reused.
                        int intentId = IdGenerator.next();
                        PendingIntent playIntent;
                        Playlist list = playlist;
                        String title = track.title;
                        Intent intent = new Intent("com.VALREDEX.musicayletras.insurance.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        intent.putExtra("com.VALREDEX.musicayletras.insurance.extra.TRACK_INDEX",
                                id);
                        intent.putExtra("com.VALREDEX.musicayletras.insurance.extra.PLAYER_TYPE",
                                0);
                        // The playlist id and manager prefix go with the intent so the service can
                        // tell which list the index belongs to.
                        if (list != null) {
                            intent.putExtra("com.VALREDEX.musicayletras.insurance.extra.PLAYLIST_ID",
                                    list.id);
                        }
                        intent.putExtra("com.VALREDEX.musicayletras.insurance.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio491877_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.VALREDEX.musicayletras.insurance.extra.TITLE",
                                    title);
                        }

                        // pending intent the audio service can use to reload the playlist
                        Intent listIntent = Audio491877_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("com.VALREDEX.musicayletras.insurance.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        listIntent,
                                        0));

                        // pending intent to play the track
                        playIntent = PendingIntent.getService(this,
                                intentId,
                                intent,
                                0);

                        // When the cache service is connected it is called directly; otherwise a
                        // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(track.uri, false, true, playIntent);
                            } else {
                                intent = new Intent("com.VALREDEX.musicayletras.insurance.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.VALREDEX.musicayletras.insurance.extra.FROM_URI", track.uri);
                                intent.putExtra("com.VALREDEX.musicayletras.insurance.extra.AUTOPLAY", true);
                                intent.putExtra("com.VALREDEX.musicayletras.insurance.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // DOWNLOAD
            case 12: {
                // Download only; the fallback intent sets AUTOPLAY false so nothing plays
                // afterwards.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null &&
                            track.isCacheable() &&
                            !track.stream.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(track.uri);
                        } else {
                            Intent intent = new Intent("com.VALREDEX.musicayletras.insurance.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.VALREDEX.musicayletras.insurance.extra.FROM_URI", track.uri);
                            intent.putExtra("com.VALREDEX.musicayletras.insurance.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // CANCEL DOWNLOAD
            case 13: {
                // Cancelling needs the connected cache service; onTrackContextMenu offers this
                // entry only when it is.
                if (playlist != null &&
                        cacheService != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null)
                        cacheService.cancelDownload(track.uri);
                }
                break;
            }

            // DELETE
            case 19: {
                // Deletes the cached file directly or through a DELETE intent when the service is
                // not connected.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent intent = new Intent("com.VALREDEX.musicayletras.insurance.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.VALREDEX.musicayletras.insurance.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Unknown groups go to the superclass; every handled group returns true below.
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onTrackContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid position; each group id matches a case in
        // onContextItemSelected and each item id is the position.
        if (playlist != null &&
                playlist.hasIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry needs a real item to fetch data for.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry is offered only on devices with a phone radio.
            if (ringtoneAllowed && isVoiceCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            // Notification and alarm entries depend only on their flags.
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // The playback and cache entries, each offered where its handler acts.
            if (item != null) {
                // Assets use group 14 and other items group 15, each with its own label; both lead
                // to playTrackAt.
                menu.add(item.isAsset() ? 14 : 15, position, 0,
                        item.isAsset() ? R.string.audio_context_menu_play : R.string.audio_context_menu_play_stream);
                // Pause, stop and restart appear only while the service holds this playlist and
                // the position is playable, matching their handlers' checks.
                if (isPlayingThisPlaylist() && playlist.isPlayableIndex(position)) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    menu.add(18, position, 0, R.string.audio_context_menu_scrub);
                }
                // Cache entries appear for cacheable, non-live items; cancel needs the connected
                // cache service.
                if (item.isCacheable() && !item.stream.isLive()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_stream);
                    menu.add(12, position, 0, R.string.audio_context_menu_cache);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    if (cacheService != null) {
                        menu.add(13, position, 0, R.string.audio_context_menu_stream_cancel);
                    }
                }
            }
        }
    }


    void showRefreshProgress() {
        // Example: with no refresh item yet, progressPending becomes true and onCreateOptionsMenu
        // applies the spinner later; with the item present the spinner is shown now and the flag
        // is false.
        progressPending = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
        }
    }

    private void hideRefreshProgress() {
        // Removing the action view brings back the plain refresh icon.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    void resetTimeIndicator() {
        // Stops the blink and leaves the time visible; playing, preparing and stopped states all
        // call it.
        if (flashTimer != null && currentTimeView != null) {
            flashTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateTimeIndicator() {
        if (currentTimeView != null) {
            // Example: with the flag false the view is hidden and the flag becomes true; on the
            // next tick it is shown and the flag becomes false.
            currentTimeView.setVisibility(indicatorFlashing ? View.VISIBLE : View.INVISIBLE);
            // flip the flash flag for next time (only used when paused)
            indicatorFlashing = !indicatorFlashing;
        }
    }


    private void setShuffleMode(Playlist.PlaylistOrder shuffleMode, String msg) {

        // Applies the order to this screen's playlist and to the service's, refreshes the
        // indicator, stores the mode and shows msg if it is non-empty.
        Playlist.PlaylistOrder mode = shuffleMode;
        if (playlist != null) {
            playlist.order = mode;
            // Turning shuffle on reshuffles this playlist at once.
            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist list = null;
        if (audioService != null) {
            list = audioService.getPlaylist();
        }

        // The service's list gets the same order; it is shuffled separately only when it is not a
        // subset of this playlist, which was already shuffled above.
        if (list != null) {
            list.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE &&
                    (playlist == null || !list.isSubsetOf(playlist))) {
                list.shuffle();
            }
        }


        // The indicator shows the new mode before the preference is written.
        updateShuffleIndicator(mode);
        // save the updated shuffle mode to the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                // commit writes synchronously, so getShuffleMode read right after returns the new
                // mode.
                editor.commit();
            }
        }
        // The menu passes null and gets no toast; the indicator button passes a message.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        Playlist.RepeatMode mode = repeatMode;
        // The service gets the mode first so playback follows it at once; this playlist's copy
        // keeps the two in step.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Indicator and stored preference are updated the same way as in setShuffleMode.
        updateRepeatIndicator(mode);

        // save the updated repeat mode to the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    //---------------------------------------------------------------------------------------------#

    private void setRingtone(int trackIndex, int type) {
        // Checks in order: external storage mounted, playlist present, index valid, item not live,
        // and for a ringtone a voice-capable device; each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range index leaves item null and leads to the "could not get selected
                // item" toast.
                if (playlist.hasIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.stream.isLive()) {
                        // Notification and alarm sounds work on devices without a phone; only
                        // TYPE_RINGTONE needs one.
                        if (isVoiceCapable() || type != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService gets the item, the playlist folder so it can find
                            // asset files, and the RingtoneManager type.
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.VALREDEX.musicayletras.insurance.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            ringtoneIntent.putExtra("com.VALREDEX.musicayletras.insurance.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneIntent.putExtra("com.VALREDEX.musicayletras.insurance.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Live streams cannot become a sound; the message names the requested
                        // sound type.
                        String toastMsg = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String toastMsg = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        int nameId;
        // Maps the three RingtoneManager types to their display names; the callers in this class
        // pass only those three.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                // Any other type is rejected with an exception.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    //---------------------------------------------------------------------------------------------#

    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSyncTask before execute, so doInBackground can reach the playlist and
         * services.
         */
        Audio491877 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null &&
                    activity.cacheService != null) {
                // Network state is read once per run and used for every item.
                boolean wifi = NetworkChecker.isWifi();
                boolean data = NetworkChecker.canDownload();
                // With the audio service present, playback state is reconciled too; otherwise only
                // pin and download records are.
                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // The service's current item counts only when it is playing this playlist;
                    // otherwise a placeholder from AudioItem.empty() stands in.
                    AudioItem current = isCurrentList ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    int i = 0;
                    // The loop stops early when the task is cancelled, as in onStop.
                    for (; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(current);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem info = activity.cacheService.getItem(uri);
                                // A pinned record loses its pin when not on wifi or when its file
                                // path is missing, empty or points to no existing file.
                                if (info.pinned) {
                                    if (!wifi ||
                                            activity.cacheService == null ||
                                            info.filePath == null ||
                                            info.filePath.length() <= 0 ||
                                            !new File(activity.cacheService.getFilePath(info.filePath)).exists()) {
                                        activity.cacheService.setPinned(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    // An unpinned downloaded record is pinned when on wifi and its
                                    // file exists; otherwise its status is reset to NONE.
                                    if (info.status == CacheItem.Status.DOWNLOADED) {
                                        if (wifi &&
                                                activity.cacheService != null &&
                                                info.filePath != null &&
                                                info.filePath.length() > 0 &&
                                                new File(activity.cacheService.getFilePath(info.filePath)).exists()) {
                                            activity.cacheService.setPinned(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                CacheItem.Status status = info.status;
                                // Queued items are downloaded when downloading is allowed, if they
                                // are cacheable and not live.
                                if (data &&
                                        status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() &&
                                            !item.stream.isLive()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) &&
                                        (!isCurrentList || !isCurrentItem)) {
                                    // A record marked playing or streaming that is not the current
                                    // item of this playlist is set to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current item's status is then set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isCurrentList &&
                                    isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // The same pin and download rules as above, without any playback status
                    // changes.
                    int count = activity.playlist.size();
                    int i = 0;
                    for (; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem info = activity.cacheService.getItem(uri);
                                if (info.pinned) {
                                    if (!wifi ||
                                            activity.cacheService == null ||
                                            info.filePath == null ||
                                            info.filePath.length() <= 0 ||
                                            !new File(activity.cacheService.getFilePath(info.filePath)).exists()) {
                                        activity.cacheService.setPinned(uri, false);
                                        updated = true;
                                    }
                                } else if (info.status == CacheItem.Status.DOWNLOADED) {
                                    if (wifi && activity.cacheService != null &&
                                            info.filePath != null &&
                                            info.filePath.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(info.filePath)).exists()) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed so onPostExecute can read it from the generic result.
            return new Boolean(updated);
        }

        /**
         * Cancelled runs end without touching the list.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread; rows are redrawn only when something changed and the task
            // was not cancelled.
            Boolean updated = (Boolean)result;
            if (!isCancelled() &&
                    updated &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter rvAdapter = activity.recyclerView.getAdapter();
                if (rvAdapter != null) {
                    rvAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------#

    @Override
    public void onClick(View view) {
        // Each control id gets its own branch below; ids not listed are ignored.
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and starts it at the current index, or 0
            // when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent actionIntent = new Intent(audioService.getPlayAction(), null,
                            this,
                            audioService.getClass());
                    // The track index comes from the playlist's current position, which the prev
                    // and next branches move while nothing plays.
                    actionIntent.putExtra("com.VALREDEX.musicayletras.insurance.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    actionIntent.putExtra("com.VALREDEX.musicayletras.insurance.extra.PLAYER_TYPE",
                            0);
                    startService(actionIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop act only when the service is connected.
                if (audioService != null) {
                    Intent actionIntent = new Intent(audioService.getPauseAction(), null,
                            this,
                            audioService.getClass());
                    startService(actionIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent actionIntent = new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(actionIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it moves the track; otherwise only the
                // playlist's selection moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent actionIntent = new Intent(audioService.getPrevAction(), null,
                            this,
                            audioService.getClass());
                    startService(actionIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio491877.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent actionIntent = new Intent(audioService.getNextAction(), null,
                            this,
                            audioService.getClass());
                    startService(actionIntent);
                } else if (playlist != null) {
                    // MANUAL marks the move as user-driven.
                    playlist.moveToNext(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio491877.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
                Playlist.PlaylistOrder mode = getShuffleMode();
                if (mode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
                switch (mode) {
                    case OFF: {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //---------------------------------------------------------------------------------------------#

    private void savePlaylistState() {
        // Stores the first fully visible row, the playback state and the current track in this
        // activity's own preferences, separate from the getPrefs file.
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Example: with no fully visible row the stored position is 0, so the list reopens at
            // the top.
            if (firstPosition == android.support.v7.widget.RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        // Playback state and current index are written only when a playlist
                        // exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * Runs when AudioService binds: takes the service, refreshes the controls, shares or hands
     * over the playlist, plays a pending autoplay or refresh request and starts the cache sync.
     */
    private ServiceConnection playerConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; its get() result may be null, which
            // the checks below allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Called before the playlist is settled, so the controls reflect the service state at
            // once.
            updatePlayerUi();
            // A paused track of this playlist restarts the blink that onStop stopped.
            if (audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (flashTimer != null) {
                    flashTimer.start();
                }
            }
            if (playlist != null &&
                    audioService != null) {
                // A service list that matches becomes this screen's playlist so both share one
                // object; a missing or empty service list is replaced by this playlist.
                Playlist list = audioService.getPlaylist();
                if (list != null &&
                        list.size() != 0) {
                    if (playlist.matches(list)) {
                        playlist = list;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // The adapter is switched to the shared list so rows show the service's
                        // current index.
                        PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(list);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // An autoplay request beats a refresh request; each is cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Indicators are refreshed from the stored modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            // Starts the sync only if the cache service is already connected; otherwise
            // cacheConnection starts it.
            startCacheSyncTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService is kept; only the bound flag drops.
            serviceBound = false;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Like the player connection, the service comes from the binder's reference.
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            // The service is switched to audio_cache.dat and then merges in Audio491877_cache.dat,
            // in that order.
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadAndMerge("Audio491877_cache.dat");
            // Whichever of the two connections finishes second actually starts the sync.
            startCacheSyncTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService is kept; only the flag and the held item are cleared.
            cacheServiceBound = false;
            cacheItemHolder = null;
        }
    };

    /**
     * Reconciles the cache records with the playlist once both services are connected.
     */
    private void startCacheSyncTask() {
        // Example: if the cache service connects first, this returns until the audio service
        // connects; the second call then starts the task, and later calls do nothing while
        // cacheTask is set.
        if (audioService != null && cacheService != null && cacheTask == null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    //---------------------------------------------------------------------------------------------#

    private void syncServicePlaylist(Playlist list) {
        // Hands list to the service, first carrying over its current track and playback state when
        // the service already holds a matching list.
        if (audioService != null &&
                list != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.touch();
                // When the service's list is this very playlist object, no index needs to move.
                if (!audioServicePlaylist.isIdentical(playlist)) {
                    // A service list for another playlist is left alone and list is not handed
                    // over.
                    if (!audioServicePlaylist.matches(list)) {
                        return;
                    }
                    // The service's index is reused only if it still points at the service's
                    // current item; otherwise the item is searched in the new list by item, then
                    // by uri.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.isSameTrack(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: an item now at position 4 of the new list sets index 4; if
                            // it is found neither way the index stays -1 and is not applied.
                            index = list.indexOf(currentItem);
                            if (index == -1) {
                                index = list.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (list.hasIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so rows show the right status.
                list.playbackState = audioService.getPlaybackState();
            }
            // Even without a service list, list is handed to the service with startIndex reset.
            audioService.setPlaylist(list);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the manager's replies: a loaded or expanded playlist is installed, a missing file
     * triggers expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.VALREDEX.musicayletras.insurance.Audio491877.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: true when the service has no list or its
                // list matches the old one.
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();
                // The manager passes the playlist through its static slot, not in the intent.
                Playlist list = Audio491877_PlaylistManager.getLastPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeat;
                    playlist.order = order;
                    // Stored modes are applied first so the service and indicators agree with the
                    // preferences.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager.
                    savePlaylist();
                    // A service that was on this playlist (or had none) gets the new object.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();

                    // A paused track of this playlist starts the blink, as in onServiceConnected.
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (flashTimer != null) {
                            flashTimer.start();
                        }
                    }

                }
            } else if ("com.VALREDEX.musicayletras.insurance.Audio491877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.VALREDEX.musicayletras.insurance.Audio491877.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();
                Playlist list = Audio491877_PlaylistManager.getLastPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeat;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner goes away even when no playlist came back.
                hideRefreshProgress();
            } else if (!"com.VALREDEX.musicayletras.insurance.Audio491877.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.VALREDEX.musicayletras.insurance.Audio491877.PlaylistManager.broadcast.ERROR".equals(action)) {
                // For errors the status name travels as a string extra; Enum.valueOf throws for a
                // name that matches no constant.
                String status = intent.getStringExtra("com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expansion error touches the UI, by hiding the spinner.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.VALREDEX.musicayletras.insurance.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.VALREDEX.musicayletras.insurance.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Updates the controls from the service's playback broadcasts; every broadcast is ignored
     * unless the service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.VALREDEX.musicayletras.insurance.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as an enum constant name; Enum.valueOf throws for a name that
                // matches no constant.
                String stateName = intent.getStringExtra("com.VALREDEX.musicayletras.insurance.extra.STATE");
                intent.getIntExtra("com.VALREDEX.musicayletras.insurance.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new title, the pause button, a steady time and a zeroed
                    // seek bar.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeIndicator();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing re-reads the full player state, which also restarts the one-second
                    // progress polling.
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetTimeIndicator();
                        break;
                    }
                    // Paused shows play and starts the blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (flashTimer != null) {
                            flashTimer.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // seekBar may have been cleared by onStop, so it is looked up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeIndicator();
                        // The title is cleared on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after every state change so playing markers follow.
                RecyclerView.Adapter rva = recyclerView.getAdapter();
                if (rva != null) {
                    rva.notifyDataSetChanged();
                }
            } else if ("com.VALREDEX.musicayletras.insurance.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in the same units as the seek bar's maximum, which
                    // updatePlayerUi takes from getDuration.
                    int seekPosition = intent.getIntExtra("com.VALREDEX.musicayletras.insurance.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.VALREDEX.musicayletras.insurance.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.VALREDEX.musicayletras.insurance.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while stopped, a title other than no_track is
                // cleared instead of updated.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTitleText(text);
            } else if ("com.VALREDEX.musicayletras.insurance.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.VALREDEX.musicayletras.insurance.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message.
                String text = intent.getStringExtra("com.VALREDEX.musicayletras.insurance.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTitleText(text);
                }

            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the resource arrays; it saves the result
        // and answers with PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.VALREDEX.musicayletras.insurance.Audio491877.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio491877_PlaylistManager.class);

        // The expander uses the same storage key, modes and id as the direct build in onCreate.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio491877.this);

        expander.storageKey = "Audio491877/playlist_885310_714959_491877";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The manager's static slot gets a playlist built without the resource arrays; the arrays
        // themselves go in the intent.
        Audio491877_PlaylistManager.setLastPlaylist(expander.build());

        intent.putExtra("com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.FILES_RES_ID", R.array.Audio491877_track_files);
        intent.putExtra("com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio491877_track_titles);
        intent.putExtra("com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio491877_track_descriptions);
        intent.putExtra("com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio491877_track_types);

        // The same file name is used by save and load, so an expanded playlist can be loaded
        // later.
        intent.putExtra("com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shown at once or deferred through progressPending until the menu exists.
        showRefreshProgress();
    }

    void refreshPlaylistView() {
        // Safe to call before the view exists; it then does nothing.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as context, selection listener and
        // context menu listener; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio491877));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            // Restores the row stored by savePlaylistState, 0 when none.
            int listIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                // Example: with autoPlayTrack 2 and the service stopped, track 2 plays; with the
                // service paused on this same playlist nothing plays, and the request is still
                // cleared.
                if (autoPlayTrack >= 0) {
                    boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    // A refresh request plays track 0 under the same rule.
                    boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrackAt(0);
                    }
                    refreshPending = false;
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.VALREDEX.musicayletras.insurance.Audio491877.PlaylistManager.action.SAVE", null,
                Audio491877.this,
                Audio491877_PlaylistManager.class);
        // The intent carries only the file name; the playlist itself goes through setLastPlaylist,
        // which is set before the service starts.
        intent.putExtra("com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio491877_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long checkAge) {
        Intent intent = new Intent("com.VALREDEX.musicayletras.insurance.Audio491877.PlaylistManager.action.LOAD", null,
                this,
                Audio491877_PlaylistManager.class);
        intent.putExtra("com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // checkAge is passed as the maximum age; the reply is PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        intent.putExtra("com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.MAX_AGE_MILLISECS", checkAge);
        startService(intent);
    }

    /**
     * Sets the sound once storage permission is held; otherwise asks for it, and
     * onRequestPermissionsResult finishes the job with the same request code 1, 2 or 3.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // Stored first so the dialog callbacks and the permission result know which sound and
        // track were asked for.
        permissionRequestCode = requestCode;
        pendingPermissionArg = trackIndex;
        if (ContextCompat.checkSelfPermission(Audio491877.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // When the system says an explanation is due, a confirm dialog asks first; OK requests
            // the permission and cancel clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio491877.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is read from the field when OK is
                                        // pressed.
                                        ActivityCompat.requestPermissions(Audio491877.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Declining or dismissing drops the pending request so
                                        // nothing runs later.
                                        permissionRequestCode = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingPermissionArg = -1;
                            }
                        }
                );
            }
            else {

                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(Audio491877.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With permission granted the request code maps to a RingtoneManager type; other codes
            // do nothing.
            switch (requestCode) {
                case 1: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            // The request is finished, so the pending state is cleared.
            permissionRequestCode = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * Asks the user to allow write-settings access in the system screen; the pending request is
     * resumed in onActivityResult.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingPermissionArg = trackIndex;
                // Always asks through a confirm dialog before leaving for the system settings.
                showConfirmDialog(getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        // The package URI opens the settings page for this app
                                        // only.
                                        intent.setData(Uri.parse("package:com.VALREDEX.musicayletras.insurance"));
                                        // Request code 50 is the one onActivityResult checks.
                                        startActivityForResult(intent, 50);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        permissionRequestCode = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingPermissionArg = -1;
                            }
                        }
                );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Codes 1, 2 and 3 set ringtone, notification or alarm for the stored track when the first
        // result is a grant; an empty result array counts as a refusal.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Other request codes belong to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every result, granted or not.
        permissionRequestCode = -1;
        pendingPermissionArg = -1;
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {

        // Only code 50, the write-settings screen, is handled here; every result also reaches the
        // superclass.
        switch (requestCode) {
            case 50: {
                // On return access is checked again, since the screen gives back no reliable
                // result.
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 &&
                            pendingPermissionArg != -1) {
                        // Resumes the stored request, which may still ask for storage permission.
                        setSoundWithPermission(permissionRequestCode, pendingPermissionArg);
                    }
                }
                else {
                    // Without access the pending request is dropped.
                    permissionRequestCode = -1;
                    pendingPermissionArg = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored mode name defaults to SEQUENTIAL; Enum.valueOf throws if a stored name
            // matches no constant.
            String name = prefs.getString(PLAYLIST_MODE_KEY, Playlist.PlaylistOrder.SEQUENTIAL.name());
            mode = Playlist.PlaylistOrder.valueOf(name);
        }
        // Reached only when no preferences were returned; then this playlist, the service, and
        // finally SEQUENTIAL are tried in that order.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.order;
            }
            else if (audioService != null) {
                mode = audioService.getPlaylistOrder();
            }
            else {
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return mode;

    }

    /**
     * One named preferences file holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.VALREDEX.musicayletras.insurance.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same lookup as getShuffleMode, defaulting to OFF.
            String name = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained until the next onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void updatePlayerUi() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only while the service holds this playlist; otherwise everything
            // returns to the idle state.
            if (audioService != null &&
                    isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // With a track loaded the seek bar's maximum becomes the duration and position and
                // times are filled in; a -1 position or duration shows "0:00".
                if (audioService.isTrackLoaded()) {

                    // get playback position and duration
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service when nothing is cached or the
                    // placeholder is showing, so a custom title is kept.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getCurrentTitle());
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts one-second polling of the position; AudioSeekBarUpdater keeps
                        // posting itself while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; progress set by code does not.
                        if (fromUser) {
                            // set the current playback position if changed by user
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    // Seeks only while the service holds this playlist; the time
                                    // label follows the drag in any case.
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Buttons follow the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());

            }
            else {
                // The idle state disables seeking, zeroes both times, shows no_track and redraws
                // rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                resetTimeIndicator();
                RecyclerView.Adapter rva = recyclerView.getAdapter();
                if (rva != null) {
                    rva.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The view is looked up on first use; text is dropped while it cannot be found.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the total time view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTitleText(String text) {
        // statusText is updated even when the title view is missing, so later comparisons see the
        // new text.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Example: playing true while the service holds another playlist still shows play, because
        // both conditions must hold.
        boolean isPlaying = playing && isPlayingThisPlaylist();

        // HIDE PLAY BUTTON, SHOW PAUSE BUTTON IF PLAYING
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // SHOW PAUSE BUTTON, HIDE PLAY BUTTON IF PLAYING
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the service holds a list matching this one, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private void playTrackAt(int position) {
        if (playlist != null) {
            // The current index moves first, so rows and later saves show the chosen track.
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        // The item comes from the adapter; without an adapter or item nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                // The service gets this playlist before the play action so the index refers to it.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.VALREDEX.musicayletras.insurance.extra.TRACK_INDEX",
                        position);

                // The play action is delivered through startService.
                startService(intent);
                // Clearing titleView makes the next updatePlayerUi take the title from the
                // service.
                titleView = null;

                // While unbound the same intent is used to bind; playerConnection then refreshes
                // the controls.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" plus the uri, leaving out empty parts, and wraps the
     * result in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist "B" gives "Song (B)"; album "A" and year "Y" give
                // "Song (A, Y)"; no extras gives "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) title += ", " + artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) title += ", " + year;
                    } else {
                        if (hasYear) title += year;
                    }
                    title += ")";
                }
                description = title;

                // The uri follows the title after a space when the item has one.
                if (item.hasUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                // Without a title only the uri is used.
                description = item.uri;
            }
        }


        // Always formatted, even when description is empty.
        description = getString(R.string.listening_to, description);
        return description;
    }

    private void applyThemeColors(int darkColor) {

        // -1 means "find it": the toolbar theme's foreground becomes normalColor; when no theme is
        // found normalColor keeps its current value.
        if (darkColor == -1) {
            int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                darkColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemeWrapper(this, toolbarThemeRes));
                normalColor = darkColor;
            }
        }
        else {
            // A given colour is used as normalColor as is.
            normalColor = darkColor;
        }

        // highlightColor defaults to normalColor and becomes a contrasting shade when a toolbar
        // theme exists.
        highlightColor = normalColor;
        int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            highlightColor = ThemeUtils.getContrastColor(ThemeUtils.createThemeWrapper(this, toolbarThemeRes), normalColor);
        }

        // Play, pause, prev, next and the time and title texts take normalColor.
        ImageView playIndicator = (ImageView)findViewById(R.id.play);
        if (playIndicator != null) {
            playIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIndicator = (ImageView)findViewById(R.id.pause);
        if (pauseIndicator != null) {
            pauseIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleOut = (TextView)findViewById(R.id.track_title);
        if (titleOut != null) {
            titleOut.setTextColor(normalColor);
        }
        TextView currentOut = (TextView)findViewById(R.id.time_current);
        if (currentOut != null) {
            currentOut.setTextColor(normalColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        // shuffle and repeat indicators
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start in highlightColor; their update methods repaint them per mode.
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalOut = (TextView)findViewById(R.id.time_total);
        if (totalOut != null) {
            totalOut.setTextColor(normalColor);
        }
    }

    private void updateShuffleIndicator(Playlist.PlaylistOrder shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                // SEQUENTIAL (and any other mode) uses highlightColor; SHUFFLE uses normalColor,
                // so the two states differ in colour only.
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // ONE_TRACK has its own icon; ALL_TRACKS keeps the plain icon in normalColor and
                // OFF uses highlightColor.
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private boolean isVoiceCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as voice-capable; only PHONE_TYPE_NONE returns false.
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) no write-settings grant exists, so access is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okLsnr,
                                   DialogInterface.OnCancelListener cancelLsnr) {
        // One click listener serves both buttons and tells them apart by which; back or outside
        // taps go to cancelLsnr.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okLsnr)
                .setNegativeButton(android.R.string.cancel, okLsnr)
                .setOnCancelListener(cancelLsnr)
                .create()
                .show();
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // The toast is created once with empty text and reused, so each message replaces the
            // last.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Polls the service position into the seek bar and time label once a second; it stops posting
     * itself when playback is not playing, and updatePlayerUi starts it again.
     */
    private class AudioSeekBarUpdater implements Runnable {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {

                    // get info for seekbar
                    int seekPosition = audioService.getPosition();

                    // set the progress bar and timer labels
                    if (seekPosition != -1) {
                        // A -1 position shows "0:00".
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Rescheduling only while playing ends the polling on pause or stop.
                    if (audioService.isPlaying()) {
                        // set the next update
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    }

    /**
     * Found lazily by setTotalTimeText.
     */
    private TextView totalTimeView;


    /**
     * A single instance, posted with postDelayed by updatePlayerUi and by itself.
     */
    private Runnable progressUpdater = new AudioSeekBarUpdater();


    /**
     * Dialog ids passed to showDialog, removeDialog and the create and prepare callbacks.
     */
    static final int GET_TRACK_INFO_DIALOG_ID = 3;
    static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, passed as the maximum playlist age.
     */
    private static final long CHECK_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * 0 passed as the maximum age when the age should not be checked.
     */
    private static final long DO_NOT_CHECK_PLAYLIST_AGE = 0;

    /**
     * Used both as the intent extra name and as the saved-state key.
     */
    private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";

    /**
     * Both keys store enum names in the getPrefs file.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Passed to the manager for save, load and expand, and to createLoadIntent.
     */
    private static final String PLAYLIST_FILENAME = "Audio491877_playlist.json";


}
