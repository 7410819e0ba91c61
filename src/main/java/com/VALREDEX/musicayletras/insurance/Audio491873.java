/*
 * Shows a playlist of audio tracks with transport controls and keeps the list, seek bar, title and
 * mode indicators in step with a bound playback service and a bound cache service. The playlist is
 * either built on the main thread in onCreate or, when expandable, requested from
 * Audio491873_PlaylistManager, whose broadcasts hand the result over through its static current
 * playlist. PlaylistManagerReceiver then installs the list here and in the service.
 * AudioServiceReceiver turns playback broadcasts into control updates, and CacheSyncTask
 * reconciles cache records once both services are connected. Shuffle and repeat modes live in
 * shared preferences, and the context menu drives downloads, playback, metadata dialogs and a
 * two-step permission flow for setting sounds.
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
import java.util.concurrent.TimeUnit;

/**
 * One instance serves as click listener for the transport buttons and as both adapter listeners,
 * which is why refreshAdapter passes this three times to PlaylistAdapter.
 */
public class Audio491873 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * -1 means not yet resolved; onCreate replaces it with the default accent. Its color name
     * becomes the share text when no track text can be built.
     */
    int accentColor = -1;
    /**
     * Set from the toolbar swatch's background in onToolbarSwatchReady and applied to the music
     * controls layout.
     */
    private int trackColor;

    // Playlist
    private Playlist playlist;
    private PendingLoader playlistLoader;

    // Context menu ids
    public static final int CONTEXT_MENU_ID_SET_RINGTONE = 1;
    public static final int CONTEXT_MENU_ID_SET_NOTIFICATION_SOUND = 2;
    public static final int CONTEXT_MENU_ID_SET_ALARM = 3;
    public static final int CONTEXT_MENU_ID_SHARE = 4;

    /**
     * Every context menu entry uses one of these ids as its group id and the playlist position as
     * its item id, so onContextItemSelected switches on the group and reads the track from the
     * item id. Ids 1 to 3 also serve as permission request codes.
     */
    private static final int CONTEXT_MENU_ID_TRACK_INFO = 6;

    private static final int CONTEXT_MENU_ID_NEW_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_ID_CACHE = 12;
    private static final int CONTEXT_MENU_ID_PIN_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_ID_PLAY = 14;
    private static final int CONTEXT_MENU_ID_PLAY_STREAM = 15;
    private static final int CONTEXT_MENU_ID_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_ID_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_ID_SCRUB = 18;
    private static final int CONTEXT_MENU_ID_DELETE_DOWNLOAD = 19;

    // Dialog ids
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Used with showDialog and removeDialog. onCreateDialog builds each dialog once, and
     * onPrepareDialog runs every time it is shown, either filling the info text or starting a
     * metadata fetch.
     */
    static final int DIALOG_WAIT_FOR_TRACK = 3;

    // Audio broadcast receiver
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is non-null only between onStart and onStop. The null checks in onStart keep a
     * second call from registering the same kind twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Pending permission request state
    private int pendingRequestCode = -1;
    /**
     * -1 in both fields means nothing is pending. pendingRequestCode holds a context menu id (1 to
     * 3), and pendingPermissionArg holds the playlist position of the chosen track, not a
     * RingtoneManager type.
     */
    private int pendingPermissionArg = -1;

    // Player type from the podcast preferences
    private PlayerType playerType = PlayerType.STREAM;

    // Reusable toast message
    private Toast toast = null;

    // Theme colors
    private int activeColor = -0x20000001;
    /**
     * Both start with the same constant and are replaced by applyThemeColors. activeColor tints
     * enabled modes and buttons; inactiveColor tints modes that are off.
     */
    private int inactiveColor = -0x20000001;

    // Context menu and share options
    private boolean showRingtoneOption = true;
    /**
     * None of these flags is changed in this class. Each one gates its entry in onTrackContextMenu
     * and is checked again in onContextItemSelected before the action runs.
     */
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /**
     * When true, onCreateOptionsMenu always shows the share action with its icon; when false the
     * item is removed from the menu.
     */
    private boolean showShareMenuItem = true;

    // Blink state of the current time view while paused
    private boolean blinkVisible = false;

    // Audio service
    private AudioService audioService;
    /**
     * audioServiceBinding marks that bindService was called, so onStart does not bind again while
     * the connection is pending and onStop knows to unbind. audioServiceBound is true only after
     * onServiceConnected.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    // Audio cache service
    private boolean cacheBound;
    /**
     * Set right after bindService in onStart as well as on connection, so onStop unbinds the cache
     * service even when its connection never arrived.
     */
    private AudioCacheService audioCacheService;

    // Cache sync
    private CacheSyncTask cacheSyncTask;

    // Controls
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Track info dialog
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. It is written on save and restored by a post
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text shown by DIALOG_TRACK_INFO. showTrackInfo fills these fields, and they are saved in the
     * instance state so a recreated screen can rebuild the dialog without refetching.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track we are getting track info for
    AudioItem pendingTrack;
    /**
     * pendingTrack is the item whose info is being fetched and metadataTask the running fetch.
     * Both are cleared by showTrackInfo, by the wait dialog's cancel listener and in onDestroy.
     */
    AudioInfoTask metadataTask;

    // Last HTML that could not be loaded
    volatile String lastBadHtml;

    private static boolean enableTrackInfo = true;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the current theme.
     */
    private static AndromoActivity.ThemeChecker parentReachabilityChecker = new AndromoActivity.ThemeChecker();

    /**
     * True when the track resources need expanding by the playlist manager service. The list then
     * arrives by broadcast and is saved on stop; otherwise onCreate builds it directly.
     */
    private boolean playlistExpandable;
    /**
     * Checked after autoPlayTrack: when set and no auto-play track is pending, track 0 is played
     * once both service and playlist exist, and the flag is cleared.
     */
    private boolean needsPlaylistRefresh;
    private boolean isPaused;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * refreshInProgress remembers that the spinner should appear once the refresh menu item
     * exists; needRefreshAction decides whether that item stays in the options menu at all.
     */
    private boolean refreshInProgress;
    private boolean needRefreshAction;

    /**
     * True while the info dialog is up. It is saved so a recreated screen knows, and cleared by
     * the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;

    /**
     * Created with the no-argument constructor on the thread that builds the activity, so
     * runnables posted from metadata callbacks run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    // Audio service connection
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Takes the service from the binder, refreshes the controls, restarts the blink for a
        // paused track of this list, then reconciles playlists. It plays any pending track,
        // updates the mode indicators and tries to start the cache sync, which also needs the
        // cache service.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service. The null checks below allow for get()
            // yielding nothing, in which case only the bound flag and the controls change.
            ServiceBinder srvBinder = (ServiceBinder) binder;
            audioService = (AudioService) srvBinder.serviceRef.get();
            audioServiceBound = true;

            // Runs before the playlist reconciliation, so it reflects whatever the service was
            // already playing when the screen connected.
            updateControls();

            if (audioService != null)
            {
                if (isPlayingCurrentPlaylist())
                {
                    // If the service is already playing our playlist then we know what the current track is
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // Set playlist
            if (playlist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none, so this screen's list is attached
                // without auto start and positioned at start index 0.
                if (audioPlaylist == null || audioPlaylist.size() == 0)
                {
                    // Service does not yet have a playlist attached...set it
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(audioPlaylist))
                {
                    playlist = audioPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // Refresh adapter with the service's playlist
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // Start track
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlaylistRefresh = false;
                }
                else if (needsPlaylistRefresh)
                {
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }

            // Update shuffle and repeat indicators based on playlist state
            Playlist.PlaylistOrder shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
            // Whichever of the two service connections arrives second actually starts the task,
            // because startCacheSyncTask needs both services.
            startCacheSyncTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };

    // Audio cache service connection
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder srvBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) srvBinder.serviceRef.get();
            cacheBound = true;

            // These two calls run before the sync task is started, so the task sees the cache
            // state they leave behind.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio491873_cache.dat");
            startCacheSyncTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // playlistLoader is cleared along with the flag whenever the cache service goes away.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    // Blink timer and runnable
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Each tick flips the current time view between visible and invisible; stopBlinking stops
        // the timer and leaves the view visible.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Last title passed to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to decide whether to replace the shown title.
     */
    private String statusText;

    // Track to play automatically when started
    private int autoPlayTrack = -1;

    /// <summary>
    /// Called by the system when the activity is created (or re-created). Here you should perform
    /// normal static set-up such as  inflating views and assigning control event handlers.
    /// </summary>
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Receive local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Audio491873_activity_title);

        // Set up media controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is found only before its first inflation. With NO_ID as inflated id, the
        // inflated layout keeps the id from its own layout file. If inflation gives nothing, the
        // stub is hidden.
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Lookup is lazy both here and in updatePlayPauseButtons; whichever runs first caches the
        // view.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // Playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the recycler that adapter changes do not change its own size, so a data change
        // does not force a full relayout of the list.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the -1 marker is replaced, so a value already set keeps its color.
        if (accentColor == -1)
        {
            accentColor = ColorUtils.getDefaultAccent(this);
        }

        // If this is a restart handle track metadata info
        boolean gettingTrackInfo;
        // The keys read here mirror those written in onSaveInstanceState. A key spelled
        // differently on the two sides silently yields the default value.
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending track means a metadata request was cut off by the recreation.
            // gettingTrackInfo then makes the playlist load below pass a maximum age of 0 instead
            // of one day.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                // We were getting the track info before
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service connects and replaces it.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

            // A sound request waiting on a permission screen is resumed by the recreated screen.
            pendingRequestCode = savedInstanceState.getInt("PendingPermissionCode", -1);
            // Both pending values come back together; -1 in either one means no sound request was
            // waiting.
            pendingPermissionArg = savedInstanceState.getInt("PendingPermissionArg", -1);
        }
        else
        {
            gettingTrackInfo = false;
        }

        // Get intent
        Intent i = getIntent();
        if (i != null)
        {
            // -1 means no track was requested. A value of 0 or more is played once both the
            // service and a playlist are available. A screen made anew (e.g. on a rotation) keeps
            // the request its predecessor had not yet played.
            autoPlayTrack = (savedInstanceState != null) ? savedInstanceState.getInt("AutoPlayTrack", -1) : i.getIntExtra("AutoPlayTrack", -1);

            i.getBooleanExtra("fromNotification", false);
        }

        // Clear refresh flag
        needsPlaylistRefresh = false;

        // Load playlist
        if (!Audio491873_PlaylistManager.isLoading(this))
        {
            // Check if this playlist can be expanded
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio491873_track_types,
                    R.array.Audio491873_track_files);

            // Expandable playlists are built by the manager service. loadPlaylist asks it to read
            // the saved file, and the answer arrives as PLAYLIST_LOADED, or as
            // PLAYLIST_NOT_LOADED, which starts an expansion. Example: a normal start passes
            // TimeUnit.DAYS.toMillis(1), which is 86,400,000 ms.
            if (playlistExpandable)
            {
                // Show refresh button
                needRefreshAction = true;

                // Load playlist if we need to
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? TimeUnit.DAYS.toMillis(1) : 0);
            }
            else
            {
                // Expand within activity on main thread
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same key, expand mode, order, repeat mode and id are set in expandPlaylist,
                // so both ways of building the list describe it alike; the id is the class name in
                // both.
                expander.storageKey = "Audio491873/playlist_885310_714959_491873";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio491873_track_files,
                        R.array.Audio491873_track_titles,
                        R.array.Audio491873_track_descriptions,
                        R.array.Audio491873_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Order and repeat mode come from the shared preferences, so a recreated screen
                // starts in the modes the user last chose.
                resourceExpander.order = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                // Refresh adapter with new playlist
                refreshAdapter();
            }
        }
        else
        {
            // While the manager is busy its result comes later by broadcast. On a fresh start the
            // expandable flag is computed here; on recreation it was already restored from the
            // saved state.
            if (savedInstanceState == null)
            {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio491873_track_types,
                        R.array.Audio491873_track_files);
            }

            // The menu does not exist yet, so updateRefreshMenu only sets refreshInProgress, and
            // onCreateOptionsMenu shows the spinner later.
            if (Audio491873_PlaylistManager.isExpanding(this))
            {
                updateRefreshMenu();
            }
        }

        // Volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad block
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad banner goes into the content ad layout; onDelayedAdLoad repeats this call.
        AdHelper.showBanner(this, adLayout);

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, in which case displayRotation stays -1.
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the text color from the toolbar theme;
        // onToolbarSwatchReady calls it again with the swatch color.
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Save the state of the activity, preserving all the user set preferences and state
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // pendingTrack is written only when present; onCreate treats a missing key as no pending
        // request.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        // The key must match the one read in onCreate exactly, or the value is lost across
        // recreation.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown. Otherwise
        // no offset is written and the restored screen uses 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
        // Pending permission state and the auto-play request are kept so a recreated screen can
        // finish a permission flow and still play a track it was asked to play.
        savedInstanceState.putInt("PendingPermissionCode", pendingRequestCode);
        savedInstanceState.putInt("PendingPermissionArg", pendingPermissionArg);
        savedInstanceState.putInt("AutoPlayTrack", autoPlayTrack);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        isPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart()
    {
        // Binding and receiver registration happen here and are undone in onStop, so this screen
        // gets service callbacks and broadcasts only while started.
        super.onStart();

        // Read again on every start, so a preference change made elsewhere is picked up when the
        // screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if (!audioServiceBound && !audioServiceBinding)
        {
            // Set before binding, so a second onStart or a playTrack call does not bind again
            // before the connection arrives.
            audioServiceBinding = true;

            Intent playMusicIntent = new Intent("com.VALREDEX.musicayletras.insurance.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            playMusicIntent.putExtra("com.VALREDEX.musicayletras.insurance.extra.PLAYER_TYPE", 0);

            // Bind to service
            bindService(playMusicIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same step, so it is bound only when the audio
            // service was not already bound or binding.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // Register receiver
        if (audioServiceReceiver == null)
        {
            // One receiver takes all five playback broadcasts and tells them apart by action.
            // Registration goes through LocalBroadcastManager, so only broadcasts sent in this
            // process through it arrive.
            IntentFilter intentFilter = new IntentFilter("com.VALREDEX.musicayletras.insurance.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.VALREDEX.musicayletras.insurance.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.VALREDEX.musicayletras.insurance.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.VALREDEX.musicayletras.insurance.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.VALREDEX.musicayletras.insurance.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register set ringtone receiver
        if (setRingtoneReceiver == null)
        {
            // Registered for both ringtone results.
            IntentFilter intentFilter = new IntentFilter("com.VALREDEX.musicayletras.insurance.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.VALREDEX.musicayletras.insurance.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register receiver
        if (playlistManagerReceiver == null)
        {
            // Covers every playlist manager result: loaded, not loaded, saved, expanded and error.
            IntentFilter intentFilter = new IntentFilter("com.VALREDEX.musicayletras.insurance.Audio491873.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.VALREDEX.musicayletras.insurance.Audio491873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.VALREDEX.musicayletras.insurance.Audio491873.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.VALREDEX.musicayletras.insurance.Audio491873.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.VALREDEX.musicayletras.insurance.Audio491873.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Set UI state
        updateControls();
    }

    @Override
    protected void onPause()
    {
        // Saving on each pause keeps the scroll position that refreshAdapter restores and the
        // playback state of the list.
        super.onPause();

        // Playlist state
        savePlaylistState();

        isPaused = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        // Teardown order matters: the playlist is saved first, the sync task is cancelled before
        // the services it touches are unbound, and receivers are released before the cached views
        // are dropped.
        super.onStop();

        // Skipped while the manager reports a save in progress, and skipped for lists not built by
        // the manager.
        if (playlistExpandable && !Audio491873_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // Kill update thread
        if (cacheSyncTask != null)
        {
            // cancel(true) also interrupts the worker. The task's loops check isCancelled on each
            // item and stop early.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was started, even if the connection never arrived. The bound
        // flag is cleared here because onServiceDisconnected is not called for an ordinary unbind.
        if (audioServiceBinding)
        {
            unbindService(audioServiceConnection);

            audioServiceBound = false;
            audioServiceBinding = false;
        }
        // cacheBound is set at bind time, so this pairs with the bind in onStart.
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Release receiver
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Release ringtone receiver
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Release receiver
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blinking stops while stopped; onServiceConnected starts it again for a paused track.
        stopBlinking();

        // Release views
        trackTitleView = null;
        // Dropping the cached views makes setTrackTitle and the updater look them up again after a
        // restart; updateControls finds the seek bar afresh on every call.
        seekBar = null;

        // The menu item may outlive this stop, so its spinner is removed and refreshInProgress is
        // cleared.
        hideRefreshProgress();
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Called once delayed ads may load; the banner call is the same as in onCreate.
        super.onDelayedAdLoad();

        // Ad block
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showBanner(this, adLayout);
    }

    @Override
    protected void onRestart()
    {
        // For expandable lists, results that came in while the receiver was unregistered are
        // covered here. If the manager had expanded the list, it is expanded again; if it had
        // saved it, the saved file is reloaded with a one-day age limit.
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.resume();

            PlaylistStatus status = Audio491873_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // The running fetch is cancelled first so its callback does not post UI work after the
        // screen is gone.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    // Add menu items
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share item is forced into the toolbar with its icon. The refresh item is kept only
        // when needRefreshAction is set, and a spinner waiting from before the menu existed is
        // applied now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenuItem)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The item is stored so updateRefreshMenu and hideRefreshProgress can swap its action view
        // later.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
            {
                updateRefreshMenu();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs every time the menu opens, so the checked shuffle and repeat entries always follow
        // the saved preferences.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu shuffleSubMenu = item.getSubMenu();

            if (shuffleSubMenu != null)
            {
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                // Any order other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu repeatSubMenu = item.getSubMenu();

            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;

                // OFF and any unknown mode both check the off entry.
                switch (repeatMode)
                {
                    case OFF:
                    default:
                    {
                        menuItemId = R.id.repeat_mode_off;
                    }
                    break;

                    case ONE_TRACK:
                    {
                        menuItemId = R.id.repeat_mode_single;
                    }
                    break;

                    case ALL_TRACKS:
                    {
                        menuItemId = R.id.repeat_mode_all;
                    }
                    break;
                }

                MenuItem repeatItem = repeatSubMenu.findItem(menuItemId);
                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Handle selected menu item
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Whether the item was handled here
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId())
        {
            // Always answers with a toast and counts the item as handled.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
            }
            break;

            // The list state is saved before the expansion starts; expandPlaylist then shows the
            // refresh spinner.
            case R.id.refresh:
            {
                savePlaylistState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;

            // The shuffle cases leave handled false. After the mode is set, the item is
            // still passed to the superclass and its result is returned.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
            }
            break;

            case R.id.repeat_mode_off:
            {
                // Repeat entries count as handled only when a playlist exists; otherwise the item
                // goes on to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            // The text comes from the service's loaded track (its title unless it is the no-track
            // string, then its uri), else from the list's current item, else from the accent color
            // name. Example: title T and uri U give the listening_to string for T, a space, then
            // U.
            case R.id.share:
            {
                String statusText = "";
                if (audioService != null && audioService.isTrackLoaded())
                {
                    String trackTitle = audioService.getCurrentTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        statusText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasUri())
                    {
                        if (statusText.length() > 0)
                        {
                            statusText += " ";
                        }
                        statusText += trackItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // getNowPlayingText adds artist, album, year and uri where present.
                    statusText = getNowPlayingText(playlist.getCurrentItem()); // Current playlist selection
                }

                // Falls back to the listening_to string with the accent color's name.
                if (statusText.length() == 0)
                {
                    statusText = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(share);

                handled = true;
            }
            break;

            // Counted as handled even when no service is connected, in which case nothing happens.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    // Stop the current track
                    Intent i = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(i);
                }

                handled = true;
            }
            break;
        }

        // Items not handled here, including both shuffle entries, return whatever the superclass
        // answers.
        if (handled)
        {
            // Success
            return true;
        }
        else
        {
            // Pass up to super
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio491873_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    // Get parent activity for back/up navigation
    @Override
    public String[] getParentClassNamesArray()
    {
        // Back and up navigation take the parent class names from a string array resource.
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // True only when the shared static checker finds the "material" theme.
        return parentReachabilityChecker.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor)
    {
        // -1 as background means no swatch color, so the controls keep their current background.
        // The text color still goes to applyThemeColors, where -1 means use the toolbar theme.
        if (backgroundColor != -1)
        {
            trackColor = backgroundColor;

            // Use this to set the music controls background color
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(trackColor);
            }
        }

        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // Controls clicked
    @Override
    public void onClick(View v)
    {
        // Null clicks are ignored; every branch below keys on the view id.
        if (v==null)
            return;

        int id = v.getId();
        // Play returns silently until the service is connected. Otherwise the service gets this
        // list and a play intent for the list's current index, or 0 when there is no list.
        if (id == R.id.play)
        {
            if (audioService == null)
            {
                return;
            }

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            // Start track at current index
            Intent i = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            i.putExtra("com.VALREDEX.musicayletras.insurance.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            i.putExtra("com.VALREDEX.musicayletras.insurance.extra.PLAYER_TYPE", 0);
            startService(i);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.pause)
        {
            // Pause sends the service's own pause action to its class; no track index is given, so
            // the service pauses whatever it is playing.
            if (audioService != null)
            {
                // Pause current track
                Intent i = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(i);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                // Stop current track
                Intent i = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(i);
            }
        }
        else if (id == R.id.prev)
        {
            // Are we playing from this playlist?
            if (isPlayingCurrentPlaylist())
            {
                // Skip back one track
                Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(i);
            }
            else if (playlist != null)
            {
                playlist.moveToPrevious();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            // Are we playing from this playlist?
            if (isPlayingCurrentPlaylist())
            {
                // Skip forward one track
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            }
            else if (playlist != null)
            {
                // MANUAL marks the step as user-driven, distinct from an automatic advance.
                playlist.moveToNext(Playlist.AdvanceType.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast that names the new state.
            Playlist.PlaylistOrder shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL)
            {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast each time.
            // Example: a press while on ONE_TRACK selects ALL_TRACKS.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    // Inflate the audio_main layout
    @Override
    protected void setContentView()
    {
        // Overrides the superclass hook that supplies this screen's layout.
        setContentView(R.layout.audio_main);
    }

    // -----------------------------------------------
    // Listener implementations
    // -----------------------------------------------

    // Clicked row in recycler view container
    @Override
    public void onTrackSelected(int trackPosition)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (trackPosition < 0)
        {
            return;
        }

        playTrack(trackPosition);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu for one row. Each entry's group is its action id and its item id is
     * trackIndex, which onContextItemSelected reads back. Nothing is added unless the playlist
     * holds that index.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        // Check if this sound can be used for ringtone or alarm
        if (playlist != null && playlist.hasIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);

            // Set menu title from currently selected track
            if (item != null)
            {
                // The track info entry is offered only when the row has an item, and the header
                // shows its title.
                menu.setHeaderTitle(item.title);

                // Get info for selected track
                menu.add(CONTEXT_MENU_ID_TRACK_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Set menu options

            if (showRingtoneOption && isPhoneCapable())
            {
                // Offered only on devices that report a phone type, or that give no
                // TelephonyManager at all.
                menu.add(CONTEXT_MENU_ID_SET_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption)
            {
                menu.add(CONTEXT_MENU_ID_SET_NOTIFICATION_SOUND, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption)
            {
                menu.add(CONTEXT_MENU_ID_SET_ALARM, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption)
            {
                menu.add(CONTEXT_MENU_ID_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }

            // The playback and cache entries, each offered where its handler acts.
            if (item != null)
            {
                // Asset tracks get Play and others Play stream; both ids are handled by the same
                // playTrack call.
                menu.add(item.isAsset() ? CONTEXT_MENU_ID_PLAY : CONTEXT_MENU_ID_PLAY_STREAM, trackIndex, Menu.NONE, item.isAsset() ? R.string.audio_context_menu_play : R.string.audio_context_menu_play_stream);
                // Pause, stop and scrub act on the service, so they are offered only while it
                // plays this list and the index is playable.
                if (isPlayingCurrentPlaylist() && playlist.isPlayableIndex(trackIndex))
                {
                    menu.add(CONTEXT_MENU_ID_PAUSE_TRACK, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
                    menu.add(CONTEXT_MENU_ID_STOP_TRACK, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
                    menu.add(CONTEXT_MENU_ID_SCRUB, trackIndex, Menu.NONE, R.string.audio_context_menu_scrub);
                }
                // Download, cache and delete are offered only for cacheable, non-live items. Pin
                // also needs a bound cache service because its handler calls the service directly.
                if (item.isCacheable() && !item.stream.isLive())
                {
                    menu.add(CONTEXT_MENU_ID_NEW_DOWNLOAD, trackIndex, Menu.NONE, R.string.audio_context_menu_stream);
                    menu.add(CONTEXT_MENU_ID_CACHE, trackIndex, Menu.NONE, R.string.audio_context_menu_cache);
                    menu.add(CONTEXT_MENU_ID_DELETE_DOWNLOAD, trackIndex, Menu.NONE, R.string.audio_context_menu_delete);
                    if (audioCacheService != null)
                    {
                        menu.add(CONTEXT_MENU_ID_PIN_DOWNLOAD, trackIndex, Menu.NONE, R.string.audio_context_menu_pin);
                    }
                }
            }
        }
    }

    // Handle context menu item selected
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Get the list position of the track the menu was opened for
        int listPosition = menuItem.getItemId();
        // Entries added by this class carry a position of 0 or more, so -1 marks a menu item that
        // belongs to the superclass.
        if (listPosition == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId())
        {
            case CONTEXT_MENU_ID_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(listPosition);

                    if (item != null)
                    {
                        // Live and stored items take the same step: the item is remembered and the
                        // wait dialog shown. onPrepareDialog chooses the kind of fetch.
                        if (item.stream.isLive())
                        {
                            pendingTrack = item;
                            showDialog(DIALOG_WAIT_FOR_TRACK);
                        }
                        else
                        {
                            pendingTrack = item;
                            showDialog(DIALOG_WAIT_FOR_TRACK);
                        }
                    }
                }
            }
            break;

            case CONTEXT_MENU_ID_SET_RINGTONE:
            {
                // Setting a sound takes two permissions. Without the settings-write permission the
                // user is first sent to the system screen; onActivityResult then resumes with the
                // storage step. Both paths record the menu id and list position.
                if (showRingtoneOption)
                {
                    if (canWriteSettings())
                    {
                        // Write to external storage
                        requestStoragePermissionAndSet(CONTEXT_MENU_ID_SET_RINGTONE, listPosition);
                    }
                    else
                    {
                        // Ask for the write settings permission first
                        requestWriteSettingsPermission(CONTEXT_MENU_ID_SET_RINGTONE, listPosition);
                    }
                }
            }
            break;

            case CONTEXT_MENU_ID_SET_NOTIFICATION_SOUND:
            {
                if (showNotificationOption)
                {
                    if (canWriteSettings())
                    {
                        // Write to external storage
                        requestStoragePermissionAndSet(CONTEXT_MENU_ID_SET_NOTIFICATION_SOUND, listPosition);
                    }
                    else
                    {
                        // Ask for the write settings permission first
                        requestWriteSettingsPermission(CONTEXT_MENU_ID_SET_NOTIFICATION_SOUND, listPosition);
                    }
                }
            }
            break;

            case CONTEXT_MENU_ID_SET_ALARM:
            {
                if (showAlarmOption)
                {
                    if (canWriteSettings())
                    {
                        // Write to external storage
                        requestStoragePermissionAndSet(CONTEXT_MENU_ID_SET_ALARM, listPosition);
                    }
                    else
                    {
                        // Ask for the write settings permission first
                        requestWriteSettingsPermission(CONTEXT_MENU_ID_SET_ALARM, listPosition);
                    }
                }
            }
            break;

            // Shares one row's text. A missing item or playlist gives an error toast and no share
            // intent.
            case CONTEXT_MENU_ID_SHARE:
            {
                if (showShareOption)
                {
                    Intent i = null;

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(listPosition);
                        if (item != null)
                        {
                            String nowPlaying = getNowPlayingText(item);
                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColor));
                            }

                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (i != null)
                    {
                        startActivity(i);
                    }
                }
            }
            break;

            // Both play entries start the row through playTrack, which also sets the list's
            // current index.
            case CONTEXT_MENU_ID_PLAY:
            case CONTEXT_MENU_ID_PLAY_STREAM:
            {
                playTrack(listPosition);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;

            // Starts a download that plays the track when done. The play intent carries the index,
            // playlist id, manager prefix, title and a pending intent to load the playlist file,
            // so playback can start from the download without this screen.
            case CONTEXT_MENU_ID_NEW_DOWNLOAD:
            {
                if (playlist == null)
                {
                    break;
                }

                // Play track in background when the download completes
                AudioItem item = playlist.getItem(listPosition);
                if (item == null)
                {
                    break;
                }

                if (item.isCacheable() && !item.stream.isLive())
                {
                    PendingIntent pendingIntent = null;

                    // Request code for the play intent
                    int requestCode = IdGenerator.next();

                    // Create action intent
                    Playlist currentPlaylist = playlist;
                    String trackTitle = item.title;

                    Intent playMusicIntent = new Intent("com.VALREDEX.musicayletras.insurance.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);

                    playMusicIntent.putExtra("com.VALREDEX.musicayletras.insurance.extra.TRACK_INDEX", listPosition);
                    playMusicIntent.putExtra("com.VALREDEX.musicayletras.insurance.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null)
                    {
                        playMusicIntent.putExtra("com.VALREDEX.musicayletras.insurance.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playMusicIntent.putExtra("com.VALREDEX.musicayletras.insurance.extra.PLAYLIST_MANAGER_PREFIX", Audio491873_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty())
                    {
                        playMusicIntent.putExtra("com.VALREDEX.musicayletras.insurance.extra.TITLE", trackTitle);
                    }

                    Intent playlistLoadIntent = Audio491873_PlaylistManager.createLoadIntent(this, "Audio491873_playlist.json");
                    // Each PendingIntent gets a fresh request code from IdGenerator. Pending
                    // intents with an equal intent and request code are shared, and flags 0 would
                    // leave an existing one's extras unchanged.
                    PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this,
                            IdGenerator.next(),
                            playlistLoadIntent,
                            0);
                    playMusicIntent.putExtra("com.VALREDEX.musicayletras.insurance.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

                    pendingIntent = PendingIntent.getService(this,
                            requestCode,
                            playMusicIntent,
                            0);

                    if (pendingIntent != null)
                    {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // starts the service with the uri, the autoplay flag and the play intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                        }
                        else
                        {
                            // Let the cache service download the track
                            Intent downloadIntent = new Intent("com.VALREDEX.musicayletras.insurance.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.VALREDEX.musicayletras.insurance.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.VALREDEX.musicayletras.insurance.extra.AUTOPLAY", true);

                            // Play the track when the download completes
                            downloadIntent.putExtra("com.VALREDEX.musicayletras.insurance.extra.AUTOPLAY_INTENT", pendingIntent);

                            // Start download
                            startService(downloadIntent);
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio491873.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        // Returns early, so the analytics calls below are skipped.
                        return true;
                    }

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

            // Same guards as a new download, but the file is only fetched: no play intent, and
            // autoplay is false when the intent path is used.
            case CONTEXT_MENU_ID_CACHE:
            {
                if (playlist == null)
                {
                    break;
                }

                AudioItem item = playlist.getItem(listPosition);
                if (item == null)
                {
                    break;
                }

                if (item.isCacheable() && !item.stream.isLive())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.downloadFile(item.uri);
                    }
                    else
                    {
                        // Let the cache service download the track
                        Intent downloadIntent = new Intent("com.VALREDEX.musicayletras.insurance.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra("com.VALREDEX.musicayletras.insurance.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.VALREDEX.musicayletras.insurance.extra.AUTOPLAY", false);

                        startService(downloadIntent);
                    }
                }
            }
            break;

            // Needs the bound service because pinning has no intent path.
            case CONTEXT_MENU_ID_PIN_DOWNLOAD:
            {
                if (playlist == null || audioCacheService == null)
                {
                    break;
                }

                AudioItem item = playlist.getItem(listPosition);
                if (item == null)
                {
                    break;
                }

                audioCacheService.setPinned(item.uri, true);
            }
            break;

            // Acts only when the service plays this list and the row is playable. The pause intent
            // names no track, so it pauses the service's current track whichever row was pressed.
            case CONTEXT_MENU_ID_PAUSE_TRACK:
            {
                if (audioService == null || playlist == null)
                {
                    break;
                }

                if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayableIndex(listPosition))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // Pause current track
                    Intent i = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(i);
                }
            }
            break;

            // Same guards as pause; the stop intent also names no track.
            case CONTEXT_MENU_ID_STOP_TRACK:
            {
                if (audioService == null || playlist == null)
                {
                    break;
                }

                if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayableIndex(listPosition))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // Stop current track
                    Intent i = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(i);
                }
            }
            break;

            // Resets a track to its start. When the service plays this list, it seeks to 0 and the
            // cache record's progress is reset; otherwise only the record's progress is reset. The
            // rows redraw when either happened.
            case CONTEXT_MENU_ID_SCRUB:
            {
                if (audioService == null || playlist == null)
                {
                    break;
                }

                boolean needRefresh = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayableIndex(listPosition))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // Seek to 0 in current track
                    audioService.seekTo(0);

                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemUri(listPosition), 0);
                    }

                    needRefresh = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getItemUri(listPosition), 0);
                    needRefresh = true;
                }

                if (needRefresh)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

            // Deletes through the bound cache service, or starts it with a DELETE intent for the
            // row's uri.
            case CONTEXT_MENU_ID_DELETE_DOWNLOAD:
            {
                if (playlist == null)
                {
                    break;
                }

                AudioItem item = playlist.getItem(listPosition);
                if (item == null)
                {
                    break;
                }

                // Remove download
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCachedFile(item.uri);
                }
                else
                {
                    // Let the cache service delete the download
                    Intent deleteIntent = new Intent("com.VALREDEX.musicayletras.insurance.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    deleteIntent.putExtra("com.VALREDEX.musicayletras.insurance.extra.FROM_URI", item.uri);

                    // Start delete
                    startService(deleteIntent);
                }
            }
            break;

            default:
            {
                return super.onContextItemSelected(menuItem);
            }
        }

        // Every handled group, including those that found no item, reports the selection as
        // consumed.
        return true;
    }

    // On result from a returned activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen. The result code is not used; canWriteSettings is
        // asked directly. If it is granted and a request is pending, the storage step follows; if
        // it is refused, the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            // Check if write settings option enabled
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingPermissionArg != -1)
                {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingPermissionArg);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingPermissionArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Create dialog
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Built only on the first showDialog for an id; after removeDialog the next call builds
        // the dialog again.
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept so onPrepareDialog and onSaveInstanceState can reach the dialog's views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int id)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            // Cancelling the wait dialog stops the fetch and removes the dialog, so the next
            // request builds a fresh one. With no task running, such as after an asset failure,
            // cancel does nothing here.
            case DIALOG_WAIT_FOR_TRACK:
            {
                // Show wait dialog while getting the track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;

                            pendingTrack = null;

                            removeDialog(DIALOG_WAIT_FOR_TRACK);
                        }
                    }
                });

                dialog = progressDialog;
            }
            break;

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    // Prepare dialog
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog. For the wait dialog that means a fresh fetch starts each time
        // it is shown.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Filled only while showingTrackInfo is set and the view exists; otherwise the
                // dialog keeps its previous content.
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Update metadata info
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty or missing title shows the placeholder string instead.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = (View) trackInfoView.findViewById(R.id.artist_heading);
                    View line = (View) trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section shows its heading, separator line and text together
                    // when the value is non-empty, and hides all three with GONE otherwise.
                    // Example: an empty year hides the whole year section.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = (View) trackInfoView.findViewById(R.id.album_heading);
                    line = (View) trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = (View) trackInfoView.findViewById(R.id.year_heading);
                    line = (View) trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // The value here is the multi-line status text built in showTrackInfo.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = (View) trackInfoView.findViewById(R.id.description_heading);
                    line = (View) trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after layout has measured the new
                            // text; an earlier scrollTo would be limited by the old content
                            // height.
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case DIALOG_WAIT_FOR_TRACK:
            {
                // Wait and show metadata when it's ready
                final AudioItem item = pendingTrack;
                // No pending item gives an error task posted to the handler, and no fetch starts.
                if (item == null)
                {
                    // Update UI
                    if (handler != null)
                    {
                        handler.post(new Audio491873_InfoErrorTask(this));
                    }
                    break;
                }

                // Live streams fetch HTML metadata unless this uri is the one that failed last
                // time; in that case the dialog opens straight away with empty metadata.
                if (item.stream.isLive())
                {
                    // Get metadata from the stream unless its HTML failed before
                    if (isNewHtml(item.uri))
                    {
                        pendingTrack = item;

                        // Get track metadata
                        HtmlMetadataTask htmlTask = new HtmlMetadataTask(new Audio491873_LoadListener(this, item));
                        // Stored so the wait dialog's cancel listener and onDestroy can cancel it.
                        metadataTask = htmlTask;
                        htmlTask.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    pendingTrack = item;

                    // Get callback
                    final Audio491873_InfoCallback metadataListener = new Audio491873_InfoCallback(this, item);

                    if (item.isAsset())
                    {
                        // Get metadata for asset
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        metadataTask = assetTask;
                        try
                        {
                            String assetName = item.uri;
                            String assetFolder = (playlist != null) ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "f" and uri "t.mp3" open "f/t.mp3", and an empty
                            // folder opens "t.mp3". Until the playlist has loaded (e.g. after a
                            // rotation) no folder is known, and the catch below shows the item.
                            if (assetFolder != null && !"".equals(assetFolder))
                            {
                                assetName = assetFolder + '/' + assetName;
                            }

                            // openFd throws an IOException when the asset cannot be opened, for
                            // example when no such file exists, which leads to the catch below.
                            assetTask.execute(getAssets().openFd(assetName));
                        }
                        catch (IOException e)
                        {
                            // Could not get asset
                            e.printStackTrace();

                            // On failure both fields are cleared so a later request starts clean,
                            // and the fallback shows the item's own title and description.
                            metadataTask = null;
                            pendingTrack = null;

                            if (handler != null)
                            {
                                // Update UI
                                handler.post(new Audio491873_InfoFallback(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Get track metadata from the stream
                        StreamMetadataTask streamTask = new StreamMetadataTask(metadataListener);
                        // Non-asset, non-live items fetch metadata from the stream itself, using
                        // the same callback as the asset path.
                        metadataTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    // Handle the storage permission result
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the context menu id that requestStoragePermissionAndSet passed to
        // requestPermissions. pendingPermissionArg carries the list position saved there, and the
        // RingtoneManager type comes from the matching case.
        switch (requestCode)
        {
            case CONTEXT_MENU_ID_SET_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case CONTEXT_MENU_ID_SET_NOTIFICATION_SOUND:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case CONTEXT_MENU_ID_SET_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending request is cleared after every result, including codes passed to the
        // superclass, and including a refused permission.
        pendingRequestCode = -1;
        pendingPermissionArg = -1;
    }

    // ------------------------------------------------
    // Helper methods
    // ------------------------------------------------

    // Name of the analytics event for this screen
    private static String getAnalyticsEventName()
    {
        // "Audio".toLowerCase() gives "audio", so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Load playlist from file
    private void loadPlaylist(long maxFileAgeMilliseconds)
    {
        // Asks the manager service to read the saved file if it is younger than the given age; the
        // receiver handles the answer.
        Intent intent = new Intent("com.VALREDEX.musicayletras.insurance.Audio491873.PlaylistManager.action.LOAD",
                null,
                this,
                Audio491873_PlaylistManager.class);

        intent.putExtra("com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.FILENAME", "Audio491873_playlist.json");
        intent.putExtra("com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMilliseconds);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // Refresh and save playlist in background
        Intent intent = new Intent("com.VALREDEX.musicayletras.insurance.Audio491873.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio491873_PlaylistManager.class);

        // The builder sets only keys and modes, no resources. Its playlist goes to the manager
        // through its static setter, and the resource ids travel in the intent for the service to
        // expand.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Audio491873/playlist_885310_714959_491873";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // This static current playlist is the shared hand-off between this screen and the manager;
        // the LOADED and EXPANDED handlers read the result back from the same place.
        Audio491873_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.FILES_RES_ID", R.array.Audio491873_track_files);
        intent.putExtra("com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio491873_track_titles);
        intent.putExtra("com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio491873_track_descriptions);
        intent.putExtra("com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio491873_track_types);

        intent.putExtra("com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.FILENAME", "Audio491873_playlist.json");
        // The manager is asked to save after expanding, so the next start can load the file
        // instead of expanding again.
        intent.putExtra("com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Start service to expand playlist and then save copy to file
        startService(intent);

        // Update refresh menu item
        updateRefreshMenu();
    }

    // Refresh playlist and ui based on current audio service state
    void refreshAdapter()
    {
        // Creates the adapter on first use and otherwise swaps its playlist. It then scrolls to
        // the saved position and, once a service is connected, plays any pending track.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio491873));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Set the list position
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            // Defaults to row 0 when no position has been saved yet.
            int listIndex = sharedPrefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a list or a connected service the pending request stays, and onServiceConnected
        // plays it later.
        if (playlist == null || audioService  == null)
        {
            return;
        }

        // Play the auto play track if we got one, otherwise the first track of a refreshed playlist
        if (autoPlayTrack >= 0)
        {
            // Check if we're playing the same playlist
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

            // Only start if we're stopped, or paused on another playlist
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist))
            {
                // Plays only when the service is stopped, or paused on another list. Example:
                // paused on this same list, the request is dropped without playing, so the paused
                // position is kept.
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
            needsPlaylistRefresh = false;
        }
        else if (needsPlaylistRefresh)
        {
            // Check if we're playing the same playlist
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

            // Only start if we're stopped, or paused on another playlist
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist))
            {
                playTrack(0);
            }

            // Cleared whether or not track 0 was actually started.
            needsPlaylistRefresh = false;
        }
    }

    // Show the track info dialog for the given item and metadata
    void showTrackInfo(AudioItem item, TrackMetadata info)
    {
        // The task fields are cleared at once, on the caller's thread; the dialog work is posted
        // to the handler.
        metadataTask = null;
        pendingTrack = null;

        // Update UI
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dismiss modal dialog
                    removeDialog(DIALOG_WAIT_FOR_TRACK);

                    // Save info
                    if (info == null || info == TrackMetadata.empty())
                    {
                        // Null metadata, or the shared empty instance compared by identity, shows
                        // only the item's own title and description with the other sections empty.
                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";

                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";

                        trackInfoDescription = item.description;
                    }
                    else
                    {
                        // Example: title A and stream title B give A, two line separators, then B.
                        // An empty stream title leaves A alone.
                        String newLine = System.getProperty("line.separator");

                        trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + newLine + newLine + info.getStreamTitle() : item.title;

                        // Five lines: online or offline status, current and total listeners, peak
                        // listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";

                        trackInfoDescription = item.description;
                    }

                    // A newly opened dialog starts at the top.
                    trackInfoScrollY = 0;

                    // Show dialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Return true if the HTML differs from the last one that could not be loaded
    private boolean isNewHtml(String uri)
    {
        // False for a null uri and for the uri stored as lastBadHtml. Example: with lastBadHtml
        // null, any non-null uri returns true.
        return uri != null && !uri.equals(lastBadHtml);
    }

    // Get now playing string
    private String getNowPlayingText(AudioItem item)
    {
        // Builds title (artist, album, year) with only the parts present, then a space and the uri
        // when the item has one. Example: title T, artist A, year Y, uri u give "T (A, Y) u".
        // Without a title the uri alone is used. The result is always wrapped in the listening_to
        // string.
        String statusText = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                statusText = item.hasUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                {
                    statusText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, statusText);
    }

    // Handle storage permission on Marshmallow and later
    private void requestStoragePermissionAndSet(int menuItemId, int listPosition)
    {
        // Save ringtone state in case we need to request permissions
        pendingRequestCode = menuItemId;
        // This is saved before asking because the answer arrives later, in
        // onRequestPermissionsResult or onActivityResult.
        pendingPermissionArg = listPosition;

        // Check if permissions have been granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, the request waits for the user's OK; cancel, any other
            // button or back clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show confirm dialog (explain permission...)
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Request permission after they confirm by saying OK
                                        ActivityCompat.requestPermissions(Audio491873.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                    }
                                    break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingRequestCode = -1;
                                        pendingPermissionArg = -1;
                                    }
                                    break;

                                    default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingPermissionArg = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingPermissionArg = -1;
                            }
                        });
            }
            else
            {
                // Request permissions. A callback will be triggered with the result of the request.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        menuItemId);
            }
        }
        else
        {
            // Permission has already been granted
            switch (pendingRequestCode)
            {
                // Already granted, so the sound is set at once and the pending state is cleared
                // below.
                case CONTEXT_MENU_ID_SET_RINGTONE:
                {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

                case CONTEXT_MENU_ID_SET_NOTIFICATION_SOUND:
                {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

                case CONTEXT_MENU_ID_SET_ALARM:
                {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;

                default:
                    break;
            }

            // Reset state
            pendingRequestCode = -1;
            pendingPermissionArg = -1;
        }
    }
    // Handle settings permission on Marshmallow and later
    private void requestWriteSettingsPermission(int menuItemId, final int listPosition)
    {
        // Save state
        pendingRequestCode = menuItemId;
        // Saved before leaving for the settings screen, whose result returns in onActivityResult.
        pendingPermissionArg = listPosition;

        // Explain settings permission
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Request write settings permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data uri names this app's package, so the settings screen
                                // opens on its entry.
                                intent.setData(Uri.parse("package:com.VALREDEX.musicayletras.insurance"));
                                // REQUEST_WRITE_SETTINGS is how onActivityResult knows the return
                                // comes from this screen.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingPermissionArg = -1;
                            }
                            break;

                            default:
                            {
                                pendingRequestCode = -1;
                                pendingPermissionArg = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingPermissionArg = -1;
                    }
                });
    }

    // Show confirm dialog with the given listeners
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves the OK and Cancel buttons; callers tell them apart by
        // switching on which.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio491873.this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    // Set playlist shuffle mode
    private void setShuffleMode(Playlist.PlaylistOrder playlistOrder, String toastText)
    {
        // Sets the order on this screen's list and shuffles it for SHUFFLE. The service's list
        // gets the same order, and is shuffled separately only when it is not a subset of this
        // list or no list exists here. Then the indicator and preference are updated and the toast
        // shown.
        if (playlist != null)
        {
            playlist.order = playlistOrder;

            if (playlistOrder == Playlist.PlaylistOrder.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Set mode in audio service
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.order = playlistOrder;

            if (playlistOrder == Playlist.PlaylistOrder.SHUFFLE)
            {
                if (playlist != null ? !servicePlaylist.isSubsetOf(playlist) : true)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistOrder);

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistOrder.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // afterwards.
                editor.commit();
            }
        }

        // Show toast letting the user know what happened
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Request code for the write-settings screen; it differs from the context menu ids 1 to 3 used
     * for permission requests.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Update shuffle indicator
    private void updateShuffleIndicator(Playlist.PlaylistOrder playlistOrder)
    {
        // SHUFFLE gets the active tint. SEQUENTIAL and any other order reset the shuffle icon and
        // get the inactive tint.
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int tintColor;

            switch (playlistOrder)
            {
                case SHUFFLE:
                    tintColor = activeColor;
                    break;

                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = inactiveColor;
                    break;
            }

            shuffleIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    // Set playlist repeat mode
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastText)
    {
        // The service gets the mode first, then the list, then the indicator; the preference keeps
        // it for the next start.
        if (audioService != null)
        {
            // Set repeat mode in audio service so it knows what to do on complete
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null)
        {
            // Set mode in playlist
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIndicator(newRepeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        // Show toast letting the user know what happened
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    // Update repeat indicator
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // Picks icon and tint by mode. Example: OFF gives the repeat icon in the inactive color,
        // ONE_TRACK the repeat-one icon in the active color.
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            int iconResourceId;
            int tintColor;
            switch (repeatMode)
            {
                case OFF:
                default:
                {
                    iconResourceId = R.drawable.ic_repeat_black_24dp;
                    tintColor = inactiveColor;
                }
                break;

                case ONE_TRACK:
                {
                    iconResourceId = R.drawable.ic_repeat_one_black_24dp;
                    tintColor = activeColor;
                }
                break;

                case ALL_TRACKS:
                {
                    iconResourceId = R.drawable.ic_repeat_black_24dp;
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    tintColor = activeColor;
                }
                break;
            }

            repeatIndicator.setImageDrawable(getResources().getDrawable(iconResourceId));
            repeatIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    // Return app preferences
    private SharedPreferences getPrefs()
    {
        // A named preference file shared by every screen that opens it by this name. It is
        // distinct from getPreferences, which keeps this screen's list position.
        return getSharedPreferences("com.VALREDEX.musicayletras.insurance.AudioActivity", Context.MODE_PRIVATE);
    }

    // Get repeat mode
    private Playlist.RepeatMode getRepeatMode()
    {
        // valueOf maps the stored name back to the enum and throws for an unknown name. A missing
        // key yields OFF. The playlist, service and OFF fallbacks apply only when no preferences
        // object is returned.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            // If we don't have saved preferences then we'll use the shared ones
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    // Get shuffle mode
    private Playlist.PlaylistOrder getShuffleMode()
    {
        // Same lookup as getRepeatMode; a missing key yields SEQUENTIAL.
        Playlist.PlaylistOrder playlistOrder = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            playlistOrder = Playlist.PlaylistOrder.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }

        if (playlistOrder == null)
        {
            // If we don't have saved preferences then we'll use the shared ones
            if (playlist != null)
            {
                playlistOrder = playlist.order;
            }
            else if (audioService != null)
            {
                playlistOrder = audioService.getPlaylistOrder();
            }
            else
            {
                playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return playlistOrder;
    }

    // Save list position and playlist state
    private void savePlaylistState()
    {
        // The first fully visible row is stored; -1, meaning no row is fully visible, is saved as
        // 0. refreshAdapter reads listIndex back.
        if (layoutManager != null)
        {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1)
            {
                firstPosition = 0;
            }

            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null)
            {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null)
                {
                    // Set the list position
                    editor.putInt("listIndex", firstPosition);

                    if (playlist != null)
                    {
                        // Set the playback state
                        editor.putString("playerState", playlist.playbackState.name());

                        // Set the current track
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Reconcile the cache records with the playlist once both services are connected
    private void startCacheSyncTask()
    {
        // Runs only with both services present and no task yet. cacheSyncTask is reset only in
        // onStop, so the sync runs at most once between onStart and onStop.
        if (audioService != null && audioCacheService != null && cacheSyncTask == null)
        {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    // Save the audio playlist
    private void savePlaylist()
    {
        // Save playlist in background
        Intent saveIntent = new Intent("com.VALREDEX.musicayletras.insurance.Audio491873.PlaylistManager.action.SAVE",
                null,
                this,
                Audio491873_PlaylistManager.class);

        saveIntent.putExtra("com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.FILENAME", "Audio491873_playlist.json");

        // Hand the current playlist to the manager for saving
        Audio491873_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    // Give the service the new playlist, keeping its track position
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Hands a new list to the service while keeping its position. If the service's list
        // describes different tracks, it is left alone. Otherwise the index is kept when it still
        // points at the service's current item, or found by item and then by uri in the new list.
        // The playback state is copied over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.touch();

                if (!servicePlaylist.isIdentical(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    int newIndex = servicePlaylist.getCurrentIndex();
                    // Example: service index 3 pointing at its current item keeps 3. Index -1 with
                    // the current item at 5 in the new list gives 5, and a track found nowhere
                    // gives -1, which hasIndex rejects.
                    if (newIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(newIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1)
                            {
                                // Fall back to matching by uri
                                newIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }

                    // Set to previous position, or at least that's our best guess
                    if (newPlaylist.hasIndex(newIndex))
                    {
                        // Only a valid index is applied; otherwise the new list keeps its own
                        // current index.
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Get service's playback state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also runs when the service had no list, which simply attaches the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Update controls from the audio service state
    private void updateControls()
    {
        // The seek bar is looked up on every call. When the service plays this list the bar is
        // enabled and loaded with duration, position, title and times; otherwise everything resets
        // to the no-track state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded())
                {
                    // Total track time
                    seekBar.setMax(audioService.getDuration());

                    // Track title
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    // Current time
                    String currentTime;
                    int seekPosition = audioService.getPosition();
                    // -1 means the service has no position, shown as 0:00 with the bar at 0.
                    if (seekPosition != -1)
                    {
                        // We have the current position, set time text and slider position
                        seekBar.setProgress(seekPosition);

                        currentTime = TimeFormatter.format(seekPosition);
                    }
                    else
                    {
                        // No position, reset time text and slider
                        seekBar.setProgress(0);

                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    // Total time
                    String totalTime;
                    int totalTrackTime = audioService.getDuration();
                    // -1 means no known duration, shown as 0:00.
                    if (totalTrackTime != -1)
                    {
                        totalTime = TimeFormatter.format(totalTrackTime);
                    }
                    else
                    {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);


                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second updater, which reposts itself while playback
                        // continues.
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service plays this list; the time text
                // follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                // Set seek position
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                // Update time text (this will be overwritten on playback position changed when running)
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Reached only when the service is connected, so isPlaying can be called here
                // without a null check.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                // Stop blinking
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only while the service is playing this list; otherwise play shows. Example:
        // the service playing another list leaves play visible.
        boolean buttonState = isPlaying && isPlayingCurrentPlaylist();

        // Play
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (buttonState)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (buttonState)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Play selected track
    private void playTrack(int trackIndex)
    {
        // Sets the list's current index and takes the item from the adapter, so nothing plays
        // until an adapter and a connected service exist. The service then gets this list and a
        // play intent for the index.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (trackItem != null && audioService != null)
        {
            // Set audio service's playlist in case the playlist has changed
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // Start current track
            Intent i = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            i.putExtra("com.VALREDEX.musicayletras.insurance.extra.TRACK_INDEX", trackIndex);

            startService(i);

            // Dropping the cached title view makes the next updateControls take the title from the
            // service.
            trackTitleView = null;

            // A service that is not yet bound is bound with the same play intent; otherwise the
            // controls update straight away.
            if (!audioServiceBound)
            {
                audioServiceBinding = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    // Audio service broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Every broadcast is ignored while the service is not playing this list.
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.VALREDEX.musicayletras.insurance.broadcast.STATE_CHANGED".equals(action))
            {
                String stateValue = intent.getStringExtra("com.VALREDEX.musicayletras.insurance.extra.STATE");
                intent.getIntExtra("com.VALREDEX.musicayletras.insurance.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws for anything
                // else, including null.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateValue);

                switch (playbackState)
                {
                    // Preparing resets the bar and time to 0:00 and shows the pause button before
                    // playback actually begins.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;

                    case Playing:
                    {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;

                    // Paused shows the play button and blinks the current time.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        // Indicate paused by blinking the current time
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                    break;

                    // Stopped resets the bar and time. The title is blanked unless it is already
                    // the no-track string.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;

                    default:
                        break;
                }

                // Rows redraw after every state broadcast so the playing row's look follows the
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.VALREDEX.musicayletras.insurance.broadcast.POSITION_CHANGED".equals(action))
            {
                // Get current track position
                if (seekBar != null)
                {
                    // A missing position extra counts as 0.
                    int currentPosition = intent.getIntExtra("com.VALREDEX.musicayletras.insurance.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(currentPosition);

                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.VALREDEX.musicayletras.insurance.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty title shows the no-track string. While the service is stopped, a real
                // title that is already shown is replaced with an empty one.
                String title = intent.getStringExtra("com.VALREDEX.musicayletras.insurance.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            title = "";
                        }
                    }
                }

                setTrackTitle(title);
            }
            else if ("com.VALREDEX.musicayletras.insurance.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.VALREDEX.musicayletras.insurance.broadcast.ERROR".equals(action))
            {
                // Only a non-null error message replaces the title.
                String error = intent.getStringExtra("com.VALREDEX.musicayletras.insurance.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.VALREDEX.musicayletras.insurance.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.VALREDEX.musicayletras.insurance.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    // Playlist manager broadcasts
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.VALREDEX.musicayletras.insurance.Audio491873.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out against the old list, before it is replaced: true when the service
                // has no list or its list matches this one.
                boolean playlistMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();

                // Replace active playlist, keeping track position
                Playlist newPlaylist = Audio491873_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // The loaded list takes the modes from preferences, so choices made here win
                    // over what the file held.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;

                    // Set the service playlist
                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    // Update shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist now that it's settled
                    savePlaylist();

                    // When the service was on this list or had none, it is given the new list
                    // again, after updateServicePlaylist.
                    if (playlistMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The blink is restarted below for a paused track, since updateControls does
                    // not start it.
                    updateControls();

                    // Indicate paused by blinking the current time
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.VALREDEX.musicayletras.insurance.Audio491873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file, or one too old, so the list is expanded from resources.
                expandPlaylist();
            }
            else if ("com.VALREDEX.musicayletras.insurance.Audio491873.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();

                // Replace active playlist, keeping track position
                Playlist newPlaylist = Audio491873_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;

                    // Set the service playlist
                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    // Update shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager supplied no list.
                hideRefreshProgress();
            }
            else if ("com.VALREDEX.musicayletras.insurance.Audio491873.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.VALREDEX.musicayletras.insurance.Audio491873.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String value = intent.getStringExtra("com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.STATUS");
                if (value != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(value);

                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only expansion errors hide the spinner; save and load errors change
                        // nothing here.
                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                        }
                        break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Current time text view
    private void setCurrentTimeText(String timeText)
    {
        // Lazy lookup, so the view can be found after the stub has inflated.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    // Total time text view
    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    // Track title text view
    private void setTrackTitle(String title)
    {
        // statusText is recorded even when the view is missing, so the title is still saved and
        // restored.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    // Return true if the audio service is playing from this playlist
    private boolean isPlayingCurrentPlaylist()
    {
        // This is false whenever the service or the playlist is missing; matches decides the rest.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    // Update seek bar and time on current track
    private Runnable seekBarUpdater = new Runnable()
    {
        // Stops rescheduling once the service is gone, the seek bar is dropped in onStop, or
        // playback has stopped. Example: while playing it runs every 1000 ms.
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                int updateDelayMilliseconds = 1000;

                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    // -1 goes to the bar, which limits progress to its range, so it shows 0.
                    seekBar.setProgress(position);

                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(this, updateDelayMilliseconds);
                }
            }
        }
    };

    // Apply theme colors to the controls
    private void applyThemeColors(int textColor)
    {
        // -1 takes the foreground color of the toolbar theme; with no toolbar theme activeColor
        // keeps its previous value. inactiveColor is a contrast of activeColor. The buttons, title
        // and times get the active color, and the shuffle and repeat indicators the inactive one
        // until their update methods run.
        if (textColor == -1)
        {
            // Use the toolbar theme's text color
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemeWrapper(this, toolbarTheme));
            }
        }
        else
        {
            activeColor = textColor;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getContrastColor(ThemeUtils.createThemeWrapper(this, toolbarTheme), activeColor);
        }

        // ---- Play ----

        ImageView control = (ImageView) findViewById(R.id.play);
        if (control != null)
        {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // ---- Pause ----

        control = (ImageView) findViewById(R.id.pause);
        if (control != null)
        {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // ---- Track title ----

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        // ---- Current time ----

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        // ---- Skip back ----

        control = (ImageView) findViewById(R.id.prev);
        if (control != null)
        {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // ---- Skip forward ----

        control = (ImageView) findViewById(R.id.next);
        if (control != null)
        {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // ---- Shuffle on ----

        control = (ImageView) findViewById(R.id.indicator_shuffle);
        if (control != null)
        {
            control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // ---- Repeat on ----

        control = (ImageView) findViewById(R.id.indicator_repeat);
        if (control != null)
        {
            control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // ---- Total time ----

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    // Stop control blink timer
    void stopBlinking()
    {
        // Only acts once the current time view is known, so no timer is stopped before the view
        // exists; the view is left visible.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Show message in the reusable toast
    private void showToast(String message)
    {
        // One toast is reused, so quick mode changes replace its text instead of queueing several
        // toasts.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Set the ringtone, notification, or alarm sound
    private void setAsSound(int listPosition, int soundType)
    {
        // listPosition is a playlist index. soundType must be one of the three RingtoneManager
        // types, because getSoundTypeName throws for any other value.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // Checks run in order: external storage mounted, a playlist, a valid index, an item,
            // not a live stream, and phone capability for ringtones. Only then is
            // SetRingtoneService started with the item, folder and type.
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.hasIndex(listPosition))
                {
                    item = playlist.getItem(listPosition);
                }

                if (item != null)
                {
                    if (item.stream.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setRingtone = new Intent(this, SetRingtoneService.class);
                    setRingtone.putExtra("com.VALREDEX.musicayletras.insurance.SetRingtoneService.AUDIO_ITEM", item);
                    // The playlist folder goes along with the item, as asset paths are relative to
                    // it.
                    setRingtone.putExtra("com.VALREDEX.musicayletras.insurance.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtone.putExtra("com.VALREDEX.musicayletras.insurance.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(setRingtone);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings()
    {
        // Before API 23 no settings-write permission exists, so this is always true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    private boolean isPhoneCapable()
    {
        // A missing TelephonyManager counts as phone capable; only PHONE_TYPE_NONE counts as not.
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Get sound type string
    private String getSoundTypeName(int soundType)
    {
        // Maps the three RingtoneManager types to display names; any other type throws
        // IllegalArgumentException.
        int stringId = 0;

        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                stringId = R.string.ringtone;
            }
            break;

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                stringId = R.string.notification_sound;
            }
            break;

            case RingtoneManager.TYPE_ALARM:
            {
                stringId = R.string.alarm_sound;
            }
            break;

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return getString(stringId);
    }

    // ------------------------------------------------
    // Refresh menu item control
    // ------------------------------------------------

    // Show refresh progress, or remember to once the menu item exists
    void updateRefreshMenu()
    {
        // Shows the spinner if the menu item exists, otherwise remembers to. Example: called from
        // onCreate before the menu is built, it sets refreshInProgress, and onCreateOptionsMenu
        // then calls it again with the item set.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
            refreshInProgress = false;
        }
        else
        {
            refreshInProgress = true;
        }
    }

    // Hide refresh progress
    private void hideRefreshProgress()
    {
        // Clears the spinner and the pending flag together, so a later menu build does not bring
        // the spinner back.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }

    // ------------------------------------------------
    // AsyncTasks
    // ------------------------------------------------

    // Sync audio cache with playlist
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute; the background thread reads the screen's playlist and services
         * through it.
         */
        Audio491873 owner;

        @Override
        protected final Object doInBackground(Object[] arguments)
        {
            // Walks the playlist once. Cache records are reconciled: pinned items are unpinned
            // when saving is off or their file is gone, and downloaded items are pinned when the
            // file exists, otherwise reset to NONE. With a service, queued downloads may start and
            // play states are updated. Returns whether anything changed.
            boolean updatedCache = false;

            if (owner.playlist != null && owner.audioCacheService != null)
            {
                // saveEnabled decides pinning; autoQueue decides whether queued downloads may
                // start.
                boolean saveEnabled = NetworkChecker.isWifi();
                boolean autoQueue = NetworkChecker.canDownload();

                // Get active track
                if (owner.audioService != null)
                {
                    boolean isPlayingFromThisPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service plays another list, an empty item is used as the current
                    // track, and the current-track branches below also require
                    // isPlayingFromThisPlaylist.
                    AudioItem currentTrack = isPlayingFromThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize; i++)
                    {
                        // Checked on every item, so cancel(true) from onStop ends the walk between
                        // items.
                        if (isCancelled())
                        {
                            // Stop if UI was detached
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String trackUrl = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentTrack);

                        // If the item is in the cache then check the state and make sure files exist and are enabled
                        if (owner.audioCacheService.isTracked(trackUrl))
                        {
                            CacheItem cacheItem = owner.audioCacheService.getItem(trackUrl);
                            // Example: a pinned record whose file no longer exists is unpinned
                            // even with saving enabled, and the change is reported.
                            if (cacheItem.pinned)
                            {
                                // Stop keeping the track if it can't be saved or its file is gone
                                if (!saveEnabled || ((owner.audioCacheService == null || cacheItem.filePath == null || cacheItem.filePath.length() <= 0 || !(new File(owner.audioCacheService.getFilePath(cacheItem.filePath))).exists())))
                                {
                                    owner.audioCacheService.setPinned(trackUrl, false);
                                    updatedCache = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                            {
                                // Should we keep this cached asset?
                                if (saveEnabled && ((owner.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && (new File(owner.audioCacheService.getFilePath(cacheItem.filePath))).exists())))
                                {
                                    owner.audioCacheService.setPinned(trackUrl, true);
                                }
                                else
                                {
                                    // Reset entry if file was deleted
                                    owner.audioCacheService.setStatus(trackUrl, CacheItem.Status.NONE);
                                }

                                updatedCache = true;
                            }

                            CacheItem.Status cacheState = cacheItem.status;
                            // Queued records start downloading only when
                            // NetworkChecker.canDownload() allows it and the item is cacheable and
                            // not live.
                            if (autoQueue && cacheState == CacheItem.Status.QUEUED)
                            {
                                // Start queued downloads
                                if (item.isCacheable() && !item.stream.isLive())
                                {
                                    owner.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if (cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING)
                            {
                                // Records marked playing or streaming for any track other than the
                                // service's current one in this list are set to STOPPED.
                                if (!isPlayingFromThisPlaylist || !isCurrentTrack)
                                {
                                    // Stop playing tracks
                                    owner.audioCacheService.setStatus(trackUrl, CacheItem.Status.STOPPED);

                                    updatedCache = true;
                                }
                            }
                        }

                        // Set the state of the track that is playing from this playlist
                        if (isPlayingFromThisPlaylist && isCurrentTrack)
                        {
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (owner.audioService.isPlaying())
                            {
                                if (owner.audioService.isStreaming())
                                {
                                    owner.audioCacheService.setStatus(trackUrl, CacheItem.Status.STREAMING);
                                }
                                else
                                {
                                    owner.audioCacheService.setStatus(trackUrl, CacheItem.Status.PLAYING);
                                }

                                updatedCache = true;
                            }
                            else if (owner.audioService.isPaused())
                            {
                                owner.audioCacheService.setStatus(trackUrl, CacheItem.Status.PAUSED);

                                updatedCache = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the pin and download reconciliation runs; no play
                    // states are touched.
                    int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize; i++)
                    {
                        if (isCancelled())
                        {
                            // Stop if UI was detached
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String trackUrl = item.uri;

                        if (owner.audioCacheService.isTracked(trackUrl))
                        {
                            CacheItem cacheItem = owner.audioCacheService.getItem(trackUrl);
                            if (cacheItem.pinned)
                            {
                                // Stop keeping the track if it can't be saved or its file is gone
                                if (!saveEnabled || ((owner.audioCacheService == null || cacheItem.filePath == null || cacheItem.filePath.length() <= 0 || !(new File(owner.audioCacheService.getFilePath(cacheItem.filePath))).exists())))
                                {
                                    owner.audioCacheService.setPinned(trackUrl, false);
                                    updatedCache = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                            {
                                // Should we keep this cached asset?
                                if (saveEnabled && ((owner.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && (new File(owner.audioCacheService.getFilePath(cacheItem.filePath))).exists())))
                                {
                                    owner.audioCacheService.setPinned(trackUrl, true);
                                }
                                else
                                {
                                    // Reset entry if file was deleted
                                    owner.audioCacheService.setStatus(trackUrl, CacheItem.Status.NONE);
                                }

                                updatedCache = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(updatedCache);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the UI thread; the rows redraw only when the task changed a record and was
            // not cancelled.
            final Boolean updated = (Boolean) result;

            // Update the list view
            if (!isCancelled() && updated && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
