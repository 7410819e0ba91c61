package com.VALREDEX.musicayletras.insurance;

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

import com.VALREDEX.musicayletras.insurance.Playlist.PlaylistOrder;
import com.VALREDEX.musicayletras.insurance.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The same instance serves as click listener for the control buttons, as track-selected listener
 * and as context-menu listener, which is why refreshAdapter passes this three times to the
 * PlaylistAdapter constructor.
 */
public class Audio458242 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener
  {
  private static boolean initialized = true;
  /**
   * Static, so one checker is shared by every instance; isParentReachable asks it whether the
   * "material" theme is in use.
   */
  private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

  // Request codes
  private static final int REQUEST_SETTINGS_PERMISSION = 50;

  // Dialogs
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;

  // Preference keys
  private static final String PREF_LIST_INDEX = "listIndex";
  private static final String PREF_PLAYER_STATE = "playerState";
  private static final String PREF_CURRENT_TRACK = "currentTrack";
  private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

  // Context menu groups
  private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
  private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
  private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
  private static final int CONTEXT_MENU_GROUP_SHARE = 4;
  private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
  private static final int CONTEXT_MENU_GROUP_STREAM = 11;
  private static final int CONTEXT_MENU_GROUP_CACHE = 12;
  private static final int CONTEXT_MENU_GROUP_STREAM_CANCEL = 13;
  private static final int CONTEXT_MENU_GROUP_PLAY = 14;
  private static final int CONTEXT_MENU_GROUP_PLAY_STREAM = 15;
  private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
  private static final int CONTEXT_MENU_GROUP_STOP = 17;
  private static final int CONTEXT_MENU_GROUP_SCRUB = 18;
  private static final int CONTEXT_MENU_GROUP_DELETE = 19;

  /**
   * Background colour of the music controls, set from the toolbar swatch in onToolbarSwatchReady.
   */
  private int toolbarColor;
  private String statusText;
  /**
   * Set in onServiceConnected and cleared in onDestroy; almost every method checks it for null,
   * because the binding arrives asynchronously after onStart.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set to true in onStart as soon as bindService is requested, not when the connection arrives,
   * so that onStop unbinds even if the cache service never connected.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Non-null once a reconciliation pass has started; startTrackInfoTask refuses to start another
   * while it is set, and onStop cancels and clears it, so one pass runs per start of the screen.
   */
  private Audio458242.CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Contents of the track info dialog; onTrackInfoLoaded fills them, onPrepareDialog shows them,
   * and they are saved and restored through the instance state so the dialog survives recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched for the progress dialog; it is parcelled into the saved state
   * so the fetch can be restarted after recreation.
   */
  AudioItem pendingItem;
  /**
   * Running metadata fetch, kept so that cancelling the progress dialog or destroying the activity
   * can cancel it.
   */
  AudioInfoTask metadataTask;
  /**
   * Compared against a live stream's uri by isNewBadHtml; it is saved and restored with the
   * instance state.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resource arrays need expanding by the playlist manager rather than being
   * built directly in onCreate; it decides whether onStop saves the playlist and onRestart reloads
   * it.
   */
  private boolean playlistExpandable;
  /**
   * Asks for track 0 to be played once both a playlist and the service exist; onCreate clears it,
   * and refreshAdapter or onServiceConnected clear it again after acting.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Remembers a request to show the refresh spinner that came before the options menu existed;
   * onCreateOptionsMenu applies it.
   */
  private boolean refreshPending;
  /**
   * Whether the options menu keeps its refresh item; set only when the playlist is expandable.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private PendingLoader cacheItemHolder;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means no accent chosen yet; onCreate replaces it with the default accent, and the share
   * fallback text names this colour.
   */
  int accentColor = -1;
  /**
   * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist index of a sound-setting request
   * waiting on a permission; -1 means none. They carry the request across the permission dialog,
   * the settings screen and recreation of the activity.
   */
  private int pendingPermissionCode = -1;
  private int pendingPermissionArg = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Both start with the same value; applyColorTheme, called at the end of onCreate and from
   * onToolbarSwatchReady, overwrites them from the theme.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;
  /**
   * serviceBinding is set when bindService is requested and serviceBound when the connection
   * arrives; onStart binds only when both are false and onStop unbinds only when serviceBinding is
   * set.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Switches for the context-menu entries; onContextItemSelected checks them again before acting.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  /**
   * Visibility phase of the current-time text while blinking, flipped on each blink tick.
   */
  private boolean blinkState = false;
  /**
   * Created on the thread that constructs the activity, so runnables posted to it run on the UI
   * thread whichever thread posts them.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation recorded in onCreate.
   */
  private int rotation = -1;
  /**
   * Index of a track to start automatically once both playlist and service are ready; -1 means
   * none.
   */
  private int autoPlayTrackIndex = -1;

  /**
   * Receives the AudioService binding; on connect it refreshes the UI, restores the blink for a
   * paused track, reconciles the playlists and performs any pending auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
    {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
      {
      // The binder must be a ServiceBinder; the reference read from it is checked for null below
      // before use.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;

      // Runs first so the seek bar, times and buttons reflect the service before the playlist is
      // reconciled.
      refreshPlaybackUi();

      // onStop stops the blinking, so a track that is still paused on this playlist gets its
      // flashing time back here.
      if( (audioService != null) && isServiceTrackActive() )
        {
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
          {
          if (blinkTimer != null)
            {
            blinkTimer.start();
            }
          }
        }

      // Reconciles the two playlists. When the service already holds a non-empty playlist matching
      // this screen's, the screen adopts the service's object so both share one current index and
      // state; when the service list is empty or absent, this screen's playlist is pushed into the
      // service.
      if( (playlist != null) && (audioService != null) )
        {
        Playlist svc = audioService.getPlaylist();
        if( (svc != null) && (svc.size() != 0) )
          {
          if( playlist.matches( svc ) )
            {
            playlist = svc;
            audioService.startIndex = 0;
            audioService.setAutoStart( false );

            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if( adapter != null )
              {
              adapter.setPlaylist( svc );
              }
            }
          }
        else
          {
          // In every branch the service is told to start from index 0 without auto-starting, so
          // binding alone never starts playback.
          audioService.setPlaylist( playlist );
          audioService.startIndex = 0;
          audioService.setAutoStart( false );
          }

        // An explicit track index requested through the launching intent wins over the plain
        // auto-play flag, which plays track 0; both are cleared after use so the request plays
        // once.
        if( autoPlayTrackIndex >= 0 )
          {
          playTrackAt( autoPlayTrackIndex );
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
          }
        else if( autoPlayPending )
          {
          playTrackAt( 0 );
          autoPlayPending = false;
          }
        }

      // The indicators show the modes saved in preferences. startTrackInfoTask needs both
      // services, so it is called from this callback and from the cache connection; whichever
      // connects second starts the task.
      updateShuffleIndicator( getSavedShuffleMode() );
      updateRepeatIndicator( getSavedRepeatMode() );
      startTrackInfoTask();
      }

    @Override
    public void onServiceDisconnected(ComponentName className)
      {
      serviceBound = false;
      }
    };

  /**
   * Receives the AudioCacheService binding and loads its records before the reconciliation task
   * may start.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
    {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
      {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      // Both file names are fixed; switchTo is called before loadAndMerge on every connection.
      audioCacheService.switchTo( "audio_cache.dat" );
      audioCacheService.loadAndMerge( "Audio458242_cache.dat" );
      startTrackInfoTask();
      }
    @Override
    public void onServiceDisconnected(ComponentName className)
      {
      // A lost connection clears the flag, so the next onStop does not unbind it.
      cacheBound = false;
      cacheItemHolder = null;
      }
    };

  /**
   * Each tick toggles the current-time text between visible and invisible, making the time flash
   * while a track is paused; it is started on the Paused state and stopped through stopBlinking.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
    @Override
    public void run()
      {
      if( currentTimeView != null )
        {
        currentTimeView.setVisibility( blinkState ? View.VISIBLE : View.INVISIBLE );
        blinkState = !blinkState;
        }
      }
    });

  /**
   * Polls the service position once a second while a track plays: each run updates the seek bar
   * and time text and re-posts itself only if the service still reports playing, so polling ends
   * by itself on pause or stop.
   */
  private Runnable progressRunnable = new Runnable()
    {
    @Override
    public void run()
      {
      if( (audioService != null) && (seekBar != null))
        {
        int pos = audioService.getPosition();
        // The service reports -1 when it has no position; the text then falls back to "0:00".
        if( pos != -1 )
          {
          seekBar.setProgress( pos );
          setCurrentTimeText( TimeFormatter.format( pos ) );
          }
        else
          {
          seekBar.setProgress( pos );
          setCurrentTimeText( "0:00" );
          }
        if( audioService.isPlaying() )
          {
          // Re-schedule during playback, cancel at other times
          seekBar.postDelayed( progressRunnable, 1000 );
          }
        }
      }
    };

  /**
   * Builds the share text for a track from title, artist, album, year and uri, formatted into
   * R.string.listening_to. For title "Song", artist "A", no album and year "1999", the text is
   * "Song (A, 1999)"; with album "B" only it is "Song (B)". When the item has a uri, it follows
   * after a space. An item with no title uses its uri alone, and a null item gives an empty
   * detail.
   */
  private String getListeningToText( AudioItem theItem )
    {
    String statusText = "";

    if( theItem != null )
      {
      String title = theItem.title;
      if( ( title != null ) && ( title.length() > 0 ) )
        {
        String artist = theItem.artist;
        String album = theItem.album;
        String year = theItem.year;
        boolean haveArtist = (artist != null ) && ( artist.length() > 0 );
        boolean haveAlbum  = (album != null ) && ( album.length() > 0 );
        boolean haveYear   = (year != null ) && ( year.length() > 0 );

        // The parenthesis is added only when at least one detail exists, so a title without
        // details stays bare, and each detail after the first is joined by ", ".
        if( (haveArtist || haveAlbum || haveYear) )
          {
          String details = title + " (";
          if( haveArtist )
            {
            details += artist;
            if( haveAlbum )
              {
              details += ", " + album;
              }
            if( haveYear )
              {
              details += ", " + year;
              }
            }
          else if( haveAlbum)
            {
            details += album;
            if( haveYear )
              {
              details += ", " + year;
              }
            }
          else if( haveYear )
            {
            details += year;
            }
          title = details + ")";
          }
        if( theItem.hasUri() )
          {
          statusText = ( ( title.length() > 0 ) ? title + " " : title ) + theItem.uri;
          }
        else
          {
          statusText = title;
          }
        }
      else if( (theItem.uri != null) && (theItem.uri.length() > 0) )
        {
        statusText = theItem.uri;
        }
      }

    return getString( R.string.listening_to, statusText );
    }

  /**
   * Sets a sound from track index for type 1 (ringtone), 2 (notification) or 3 (alarm) once
   * storage write permission is held. The type doubles as the permission request code, so
   * onRequestPermissionsResult can tell the sound type from the code alone and takes the index
   * from pendingPermissionArg.
   */
  private void requestStorageAndSet( int type, int index )
    {
    pendingPermissionCode = type;
    pendingPermissionArg = index;
    // Without the permission the request is handed to the system and this method returns; the
    // sound is set later from onRequestPermissionsResult.
    if( ContextCompat.checkSelfPermission( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
      {
      // When the platform asks for a rationale, a confirmation dialog comes first; OK requests the
      // permission, and Cancel or dismissing clears the pending request so nothing runs later.
      if( ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
        {
        showConfirmDialog( getString( R.string.file_save_permission_request ), (DialogInterface dialog, int which) ->
          {
          switch( which )
            {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions( Audio458242.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode );
              break;

            default:
              pendingPermissionCode = -1;
              pendingPermissionArg = -1;
              break;
            }
          }, (DialogInterface dialog) ->
            {
            pendingPermissionCode = -1;
            pendingPermissionArg = -1;
            });
        return;
        }
      ActivityCompat.requestPermissions( this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type );
      return;
      }

    // With the permission already granted the sound is set now; any type other than 1, 2 or 3 does
    // nothing.
    switch( type )
      {
      case 1:
        setRingtoneFromTrack( index, RingtoneManager.TYPE_RINGTONE );
      break;
      case 2:
        setRingtoneFromTrack( index, RingtoneManager.TYPE_NOTIFICATION );
      break;
      case 3:
        setRingtoneFromTrack( index, RingtoneManager.TYPE_ALARM );
      break;
      }

    // The pending request is finished in both the granted and the no-op case, so a later
    // permission result cannot reuse it.
    pendingPermissionCode = -1;
    pendingPermissionArg = -1;
    }

  /**
   * Asks the playlist manager service to load the saved playlist file, passing the maximum age
   * along. The outcome comes back as a broadcast to PlaylistManagerReceiver: PLAYLIST_LOADED
   * installs the playlist, PLAYLIST_NOT_LOADED falls back to expandPlaylist.
   */
  private void loadPlaylistWithMaxAge( long maxAgeMilliSecs )
    {
    Intent intent = new Intent( "com.VALREDEX.musicayletras.insurance.Audio458242.PlaylistManager.action.LOAD", null, this, Audio458242_PlaylistManager.class );
    intent.putExtra( "com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.FILENAME", "Audio458242_playlist.json" );
    intent.putExtra( "com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs );
    startService( intent );
    }

  /**
   * Called by the metadata fetchers and directly by onPrepareDialog. The fetch fields are cleared
   * at once so the progress dialog's cancel listener finds no task; the dialog work is posted to
   * handler so it runs on the UI thread whichever thread calls this.
   */
  void onTrackInfoLoaded( final AudioItem item, final TrackMetadata result )
    {
    metadataTask = null;
    pendingItem = null;
    if (handler != null)
      {
      handler.post( new Runnable()
        {
        @Override
        public void run()
          {
          removeDialog( DIALOG_GETTING_TRACK_INFO );
          String html;
          // Metadata equal by reference to TrackMetadata.empty() is treated like a failed fetch,
          // showing only the item title and description.
          if( (result != null) && (result != TrackMetadata.empty()) )
            {
            final String lineSeparator = System.getProperty( "line.separator" );
            // A stream title is appended after a blank line, so title "Radio" and stream title
            // "Live set" show as "Radio", an empty line, then "Live set".
            trackInfoTitle = (result.getStreamTitle().length() > 0 ) ? item.title + lineSeparator + lineSeparator + result.getStreamTitle() : item.title;
            // One line per value, joined with the platform line separator: online status, current
            // and total listeners, peak, maximum and bitrate.
            html = getString( (result.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline ) + lineSeparator +
                   getString( R.string.metadata_current_listeners, result.currentListeners, result.totalListeners ) + lineSeparator +
                   getString( R.string.metadata_peak_listeners, result.peakListeners ) + lineSeparator +
                   getString( R.string.metadata_max_listeners, result.maxListeners ) + lineSeparator +
                   getString( R.string.metadata_bitrate, result.bitrate );
            }
          else
            {
            trackInfoTitle = item.title;
            html = "";
            }
          // This path shows no artist, album or year, so they are blanked and onPrepareDialog
          // hides those sections; scroll is reset to the top.
          trackInfoShoutcast = html;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog( DIALOG_TRACK_INFO );
          isNewBadHtml( item.uri );
          }
        });
      }
    }

  /**
   * Shows the shuffle state. SEQUENTIAL sets the shuffle drawable and falls through with the
   * inactive colour, SHUFFLE keeps the current drawable in the active colour, and any other order
   * gets the drawable in the inactive colour.
   */
  private void updateShuffleIndicator( PlaylistOrder playlistMode )
    {
    ImageButton shuffleIndicator = (ImageButton) findViewById( R.id.indicator_shuffle );
    if( shuffleIndicator != null )
      {
      int color = activeColor;
      switch( playlistMode )
        {
        default:
          shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
          shuffleIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
          return;

        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
          color = inactiveColor;
        // falling through

        case SHUFFLE:
          shuffleIndicator.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        break;
        }
      }
    }

  /**
   * Applies a shuffle mode to this screen's playlist and to the service's, persists it and shows
   * an optional toast. Both copies are changed because the service may hold a different Playlist
   * object from this screen (see onServiceConnected and syncServicePlaylist).
   */
  private void setShuffleMode( PlaylistOrder newShuffleMode, String statusText )
    {
    if( playlist != null )
      {
      playlist.order = newShuffleMode;
      if( newShuffleMode == PlaylistOrder.SHUFFLE )
        {
        playlist.shuffle();
        }
      }

    // The service's list is reshuffled only when svc.isSubsetOf(playlist) is false.
    Playlist svc = (audioService != null) ? audioService.getPlaylist() : null;
    if( svc != null )
      {
      svc.order = newShuffleMode;
      if( newShuffleMode == PlaylistOrder.SHUFFLE )
        {
        boolean needShuffle = true;
        if( playlist != null )
          {
          if( svc.isSubsetOf( playlist ) )
            {
            needShuffle = false;
            }
          }
        if( needShuffle )
          {
          svc.shuffle();
          }
        }
      }

    updateShuffleIndicator( newShuffleMode );

    SharedPreferences prefs = getPrefs();
    if( prefs != null )
      {
      SharedPreferences.Editor edit = prefs.edit();
      if( edit != null )
        {
        // Stored by enum name and read back with PlaylistOrder.valueOf in getSavedShuffleMode, so
        // renaming a constant makes a stored name unreadable; commit writes synchronously before
        // returning.
        edit.putString( PREFS_PLAYLIST_MODE, newShuffleMode.name() );
        edit.commit();
        }
      }

    if( (statusText != null) && (statusText.length() > 0) )
      {
      showToast( statusText );
      }
    }

  /**
   * Shows the repeat state. OFF sets the inactive colour and falls into the ONE_TRACK branch,
   * which picks the single-track drawable only for ONE_TRACK; ALL_TRACKS ends in the active
   * colour.
   */
  private void updateRepeatIndicator( RepeatMode repeatMode )
    {
    ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
    if( repeatIndicator != null )
      {
      int color = activeColor;
      switch( repeatMode )
        {
        case OFF:
          repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
          color = inactiveColor;
        // fall through
        case ONE_TRACK:
          repeatIndicator.setImageDrawable( getResources().getDrawable((repeatMode == RepeatMode.ONE_TRACK ) ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp ) );
          repeatIndicator.setColorFilter( color, PorterDuff.Mode.SRC_IN );
          break;

        case ALL_TRACKS:
          repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
          repeatIndicator.setColorFilter( ThemeUtils.getThemeColor( this, R.attr.colorPrimary ));
          repeatIndicator.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        break;

        default:
          repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));
          repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN );
        break;
        }
      }

    }

  /**
   * Applies a repeat mode to the service and this screen's playlist, updates the indicator,
   * persists the mode by enum name under PREFS_REPEAT_MODE and shows an optional toast.
   */
  private void setRepeatMode( RepeatMode repeatMode, String statusText )
    {
    if( audioService != null )
      {
      audioService.setRepeatMode( repeatMode );
      }

    if( playlist != null )
      {
      playlist.repeatMode = repeatMode;
      }

    updateRepeatIndicator( repeatMode );

    SharedPreferences prefs = getPrefs();
    if( prefs != null )
      {
      SharedPreferences.Editor edit = prefs.edit();
      if( edit != null )
        {
        edit.putString( PREFS_REPEAT_MODE, repeatMode.name() );
        edit.commit();
        }
      }

    if( (statusText != null) && (statusText.length() > 0) )
      {
      showToast( statusText );
      }
    }

  /**
   * The same listener serves OK and Cancel, so it must tell them apart by the which argument;
   * dismissing the dialog without a button goes to cancelListener instead.
   */
  private void showConfirmDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener )
    {
    new android.support.v7.app.AlertDialog.Builder( this )
       .setMessage( message )
       .setPositiveButton( android.R.string.ok, listener )
       .setNegativeButton( android.R.string.cancel, listener )
       .setOnCancelListener( cancelListener )
       .create()
       .show();
    }

  /**
   * Shows exactly one of the play and pause buttons. Pause is shown only when the service plays
   * this screen's playlist, so a service busy with another list leaves play visible. Buttons are
   * looked up lazily because onStop does not keep them.
   */
  private void updatePlayButtons( boolean playing )
    {
    playing = playing && isServiceTrackActive(); // disable button if a different track
    if( playButton == null )
      {
      playButton = (ImageButton) findViewById( R.id.play );
      }
    if( playButton != null )
      {
      if( playing )
        {
        playButton.setVisibility( View.GONE );
        }
      else
        {
        playButton.setVisibility( View.VISIBLE );
        }
      }
    if( pauseButton == null )
      {
      pauseButton = (ImageButton) findViewById( R.id.pause );
      }
    if( pauseButton != null )
      {
      if( playing )
        {
        pauseButton.setVisibility( View.VISIBLE );
        }
      else
        {
        pauseButton.setVisibility( View.GONE );
        }
      }
    }

  // True when the cached file for the given name is present on storage.
  private boolean cacheFileExists( String fileName )
    {
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File( audioCacheService.getFilePath( fileName ) ).exists();
    }

  /**
   * onPrepareDialog fetches a live stream's page metadata only when this returns true, and shows
   * the dialog without metadata otherwise; a null uri gives false.
   */
  private boolean isNewBadHtml( String uri )
    {
    return (uri != null) && !uri.equals( lastBadHtml );
    }

  /**
   * Used on API 23 and later when the app may not write system settings: OK opens the system
   * screen for this package, and onActivityResult resumes with requestStorageAndSet using the
   * stored type and index. Cancel or dismissing clears the pending request.
   */
  private void requestSettingsAndSet( int type, int index )
    {
    pendingPermissionCode = type;
    pendingPermissionArg = index;
    showConfirmDialog( getString( R.string.write_settings_permission_request), (DialogInterface dialog, int which) ->
      {
      switch( which )
        {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
          intent.setData( Uri.parse( "package:com.VALREDEX.musicayletras.insurance" ));
          startActivityForResult( intent, REQUEST_SETTINGS_PERMISSION );
          break;
        default:
          pendingPermissionCode = -1;
          pendingPermissionArg = -1;
          break;
        }
     }, (DialogInterface dialog) ->
      {
      pendingPermissionCode = -1;
      pendingPermissionArg = -1;
      });
    }

  // Applies the current playlist to the service, keeping the service's current track where possible.
  private void syncServicePlaylist( Playlist newPlaylist )
    {
    // Nothing happens until the service is bound; with no service playlist yet, the new playlist
    // is handed over without index recovery.
    if( (audioService != null) && (newPlaylist != null) )
      {
      Playlist audioServicePlaylist = audioService.getPlaylist();
      if( audioServicePlaylist != null )
        {
        Playlist.touch();
        // When the service already holds this screen's own playlist object, no index recovery is
        // needed; otherwise a service list that does not match the new one is left alone and the
        // method returns without handing over the new list.
        if( !audioServicePlaylist.isIdentical( playlist ) )
          {
          if( !audioServicePlaylist.matches( newPlaylist ) )
            {
            return;
            }
          // Keeps the service's current track selected in the new list. The service's index is
          // trusted only if it points at the item the service is playing; otherwise the item is
          // searched in the new list, first as an item, then by uri. For example, a current item
          // found at position 5 makes 5 the new current index, and an index outside the new list
          // is ignored.
          int index = audioServicePlaylist.getCurrentIndex();
          if( (index == -1) || !AudioItem.isSameTrack( audioServicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
            {
            AudioItem item = audioService.getCurrentItem();
            if( item != null )
              {
              index = newPlaylist.indexOf( item );
              if( index == -1 )
                {
                index = newPlaylist.indexOf( item.uri );
                }
              }
            else
              {
              index = -1;
              }
            }
          if( newPlaylist.hasIndex( index ) )
            {
            newPlaylist.setCurrentIndex( index );
            }
          }
        // Copies the service's playback state into the new list so the rows can show it.
        newPlaylist.playbackState = audioService.getPlaybackState();
        }
      // startIndex 0 matches every other place that hands a playlist to the service.
      audioService.setPlaylist( newPlaylist );
      audioService.startIndex = 0;
      }
    }

  /**
   * One Toast object is created on first use and reused, so a new message replaces its text
   * instead of creating another toast; empty and null texts are ignored.
   */
  private void showToast( String text )
    {
    if( (text != null) && (text.length() > 0) )
      {
      if( toast == null )
        {
        toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
        }
      if( toast != null )
        {
        toast.setText( text );
        toast.show();
        }
      }
    }

  /**
   * Computes the active and inactive control colours and paints the controls. -1 means derive the
   * active colour from the toolbar theme's foreground; any other value is used directly. The
   * inactive colour is the theme's contrast colour for the active one, and equals it when no
   * toolbar theme is set.
   */
  private void applyColorTheme( int primarySwatch )
    {
    // With -1 and no toolbar theme, activeColor keeps its previous value.
    if( primarySwatch == -1 )
      {
      int themeResId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
      if( themeResId != 0 )
        {
        activeColor = ThemeUtils.getForegroundColor( ThemeUtils.createThemeWrapper( this, themeResId ) );
        }
      }
    else
      {
      activeColor = primarySwatch;
      }
    inactiveColor = activeColor;
    int themeResId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
    if( themeResId != 0 )
      {
      inactiveColor = ThemeUtils.getContrastColor( ThemeUtils.createThemeWrapper( this, themeResId ), activeColor );
      }

    // Apply active swatch
    ImageView image = (ImageView) findViewById( R.id.play);
    if( image != null )
      {
      image.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
      }

    image = (ImageView) findViewById( R.id.pause);
    if( image != null )
      {
      image.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
      }

    TextView title = (TextView) findViewById( R.id.track_title );
    if( title != null )
      {
      title.setTextColor( activeColor );
      }

    TextView time = (TextView) findViewById( R.id.time_current );
    if( time != null )
      {
      time.setTextColor( activeColor );
      }

    image = (ImageView) findViewById( R.id.prev );
    if( image != null )
      {
      image.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
      }

    image = (ImageView) findViewById( R.id.next );
    if( image != null )
      {
      image.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
      }

    // Apply inactive swatch
    image = (ImageView) findViewById( R.id.indicator_shuffle);
    if( image != null )
      {
      image.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
      }
    image = (ImageView) findViewById( R.id.indicator_repeat);
    if( image != null )
      {
      image.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
      }

    time = (TextView) findViewById( R.id.time_total );
    if( time != null )
      {
      time.setTextColor( activeColor );
      }
    }

  /**
   * Checks in order that external storage is mounted, that a playlist exists, that the index is in
   * range, that the track is not a live stream and that a ringtone is only set on a device with
   * telephony; each failure shows a toast. On success SetRingtoneService receives the item, the
   * playlist folder and the RingtoneManager type.
   */
  private void setRingtoneFromTrack( int index, int type )
    {
    if( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
      {
      if( playlist != null )
        {
        AudioItem item = playlist.hasIndex( index ) ? playlist.getItem( index ) : null;
        if( item != null )
          {
          if( item.stream.isLive() )
            {
            Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeLabel( type ) ), Toast.LENGTH_LONG ).show();
            return;
            }

          if( !hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE ) )
            {
            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
            }
          else
            {
            Intent theIntent = new Intent( this, SetRingtoneService.class );
            theIntent.putExtra( "com.VALREDEX.musicayletras.insurance.SetRingtoneService.AUDIO_ITEM", item );
            theIntent.putExtra( "com.VALREDEX.musicayletras.insurance.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
            theIntent.putExtra( "com.VALREDEX.musicayletras.insurance.SetRingtoneService.RINGTONE_TYPE", type );
            startService( theIntent );
            }
          }
        else
          {
          Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
          }
        }
      else
        {
        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        }
      }
    else
      {
      Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeLabel( type ) ), Toast.LENGTH_LONG ).show();
      }
    }

  /**
   * Looks the view up lazily because onStop and recreation leave the field null or stale.
   */
  private void setTotalTimeText( String text )
    {
    if( totalTimeView == null )
      {
      totalTimeView = (TextView) findViewById( R.id.time_total );
      }
    if( totalTimeView != null )
      {
      totalTimeView.setText( text );
      }
    }

  /**
   * Makes index the current track and asks the service to play it. The local current index changes
   * even when nothing is played; playback starts only when the adapter has an item there and the
   * service is bound.
   */
  private void playTrackAt( int index )
    {
    if( playlist != null )
      {
      playlist.setCurrentIndex( index );
      }
    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
    if( ((adapter != null) ? adapter.getItem( index ) : null) != null && (audioService != null) )
      {
      // The service takes this screen's playlist before the play intent names the index, so the
      // index refers to this list.
      audioService.setPlaylist( playlist );
      audioService.startIndex = 0;
      audioService.setAutoStart( false );
      Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
      intent.putExtra( "com.VALREDEX.musicayletras.insurance.extra.TRACK_INDEX", index );
      startService( intent );
      // Clearing the view makes refreshPlaybackUi look it up again and replace the title with the
      // service's current title.
      trackTitleView = null;
      // When the connection has dropped, the play intent is used to bind again and the UI refresh
      // waits for onServiceConnected.
      if( !serviceBound )
        {
        serviceBinding = true;
        bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
        return;
        }
      refreshPlaybackUi();
      }
    }

  private void setCurrentTimeText( String text )
    {
    if( currentTimeView == null )
      {
      currentTimeView = (TextView) findViewById( R.id.time_current );
      }
    if( currentTimeView != null )
      {
      currentTimeView.setText( text );
      }
    }

  /**
   * Returns "audio_event".
   */
  private static String getEventName()
    {
    return "Audio".toLowerCase() + "_event";
    }

  /**
   * Maps a RingtoneManager type to its display label; any other type throws
   * IllegalArgumentException, so callers pass only alarm, notification or ringtone.
   */
  private String getSoundTypeLabel( int type )
    {
    int resId = 0;
    switch( type )
      {
      default:
        throw new IllegalArgumentException( "Invalid type: " + type );

      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
      break;

      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
      break;

      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
      break;
      }
    return getString( resId );
    }

  /**
   * statusText records the shown title; it is saved with the instance state and compared with
   * R.string.no_track elsewhere to decide whether a title may be replaced.
   */
  private void setTrackTitle( String title )
    {
    statusText = title;
    if( trackTitleView == null )
      {
      trackTitleView = (TextView) findViewById( R.id.track_title );
      }
    if( trackTitleView != null)
      {
      trackTitleView.setText( title );
      }
    }

  /**
   * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
   * to the JSON file afterwards. A playlist built here without resources, carrying the saved modes
   * and this class's name as id, is registered as the manager's current playlist before the EXPAND
   * service starts. The result arrives as PLAYLIST_EXPANDED, which hides the spinner shown here.
   */
  private void expandPlaylist()
    {
    Intent intent = new Intent( "com.VALREDEX.musicayletras.insurance.Audio458242.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio458242_PlaylistManager.class );

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
    expander.storageKey = "Audio458242/playlist_885310_714959_458242";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.order = getSavedShuffleMode();
    expander.repeatMode = getSavedRepeatMode();
    expander.id = getClass().getName();
    Audio458242_PlaylistManager.setCurrentPlaylist( expander.build() );

    intent.putExtra( "com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.FILES_RES_ID", R.array.Audio458242_track_files );
    intent.putExtra( "com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio458242_track_titles );
    intent.putExtra( "com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio458242_track_descriptions );
    intent.putExtra( "com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio458242_track_types );
    intent.putExtra( "com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.FILENAME", "Audio458242_playlist.json" );
    intent.putExtra( "com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
    startService( intent );

    showRefreshProgress();
    }

  /**
   * Creates the list adapter the first time and later swaps its playlist, restores the scroll
   * position saved by savePlaybackState, then performs any pending auto-play. Nothing happens
   * before onCreate has found the recycler.
   */
  void refreshAdapter()
    {
    if( recycler == null )
      {
      return;
      }

    if( recycler.getAdapter() == null )
      {
      recycler.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio458242 ) );
      }
    else
      {
      PlaylistAdapter playlistAdapter = ( PlaylistAdapter ) recycler.getAdapter();
      if( playlistAdapter != null )
        {
        playlistAdapter.setPlaylist( playlist );
        }
      }

    SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
    if( prefs != null )
      {
      int pos = prefs.getInt( PREF_LIST_INDEX, 0 );
      if( layoutManager != null )
        {
        layoutManager.scrollToPosition( pos );
        }
      }

    // Auto-play needs both a playlist and a bound service; otherwise the request stays pending for
    // onServiceConnected.
    if( (playlist != null) && (audioService != null) )
      {
      if( autoPlayTrackIndex >= 0 )
        {
        // A requested track starts only if the service is stopped, or paused on a different
        // playlist, so playback already running or paused on this list is not restarted; the index
        // is cleared either way.
        boolean playlistMatch = playlist.matches( audioService.getPlaylist() );
        if( audioService.isStopped() || (audioService.isPaused() && !playlistMatch ) )
          {
          playTrackAt( autoPlayTrackIndex );
          }
        autoPlayTrackIndex = -1;
        }
      else
        {
        // With no pending request the method ends here and leaves the flag untouched.
        if( !autoPlayPending )
          {
          return;
          }
        boolean playlistMatch = playlist.matches( audioService.getPlaylist() );
        if( audioService.isStopped() || (audioService.isPaused() && !playlistMatch ) )
          {
          playTrackAt( 0 );
          }
        }
      autoPlayPending = false;
      }
    }

  /**
   * Named preferences file holding the shuffle and repeat modes, kept apart from the
   * activity-private file used by savePlaybackState.
   */
  private SharedPreferences getPrefs()
    {
    return getSharedPreferences( "com.VALREDEX.musicayletras.insurance.AudioActivity", Context.MODE_PRIVATE );
    }

  /**
   * Reads the stored repeat mode, defaulting to OFF when none is stored. RepeatMode.valueOf throws
   * for a name that matches no constant and never returns null, so the fallback to the playlist's,
   * the service's or OFF applies only when getPrefs returns null.
   */
  private RepeatMode getSavedRepeatMode()
    {
    RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    repeatMode = (prefs != null) ? RepeatMode.valueOf( prefs.getString( PREFS_REPEAT_MODE, RepeatMode.OFF.name() ) ) : null;
    if( repeatMode == null )
      {
      repeatMode = (playlist != null) ? playlist.repeatMode : (audioService != null) ? audioService.getRepeatMode() : RepeatMode.OFF;
      }
    return repeatMode;
    }

  /**
   * Same scheme as getSavedRepeatMode, defaulting to SEQUENTIAL; the fallback chain runs only when
   * getPrefs returns null.
   */
  private PlaylistOrder getSavedShuffleMode()
    {
    PlaylistOrder shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    shuffleMode = (prefs != null) ? PlaylistOrder.valueOf( prefs.getString( PREFS_PLAYLIST_MODE, PlaylistOrder.SEQUENTIAL.name() ) ) : null;
    if( shuffleMode == null )
      {
      shuffleMode = (playlist != null) ? playlist.order : (audioService != null) ? audioService.getPlaylistOrder() : PlaylistOrder.SEQUENTIAL;
      }
    return shuffleMode;
    }

  /**
   * Stores the first fully visible row, the playlist's playback state name and its current index
   * in the activity-private preferences; called on every onPause and before a refresh.
   */
  private void savePlaybackState()
    {
    if( layoutManager != null )
      {
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
      // When no row is fully visible, 0 is saved instead.
      if( pos == RecyclerView.NO_POSITION )
        {
        pos = 0;
        }
      SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
      if( prefs != null )
        {
        SharedPreferences.Editor edit = prefs.edit();
        if( edit != null )
          {
          edit.putInt( PREF_LIST_INDEX, pos );
          if( playlist != null )
            {
            edit.putString( PREF_PLAYER_STATE, playlist.playbackState.name() );
            edit.putInt( PREF_CURRENT_TRACK, playlist.getCurrentIndex() );
            }
          edit.commit();
          }
        }
      }
    }

  /**
   * True only when this screen's playlist matches the one the service holds. Controls, broadcasts
   * and the seek bar consult it so that a service busy with another list does not drive this
   * screen.
   */
  private boolean isServiceTrackActive()
    {
    return (audioService != null) && (playlist != null) && playlist.matches( audioService.getPlaylist() );
    }

  /**
   * Below API 23 writing system settings needs no runtime grant, so true is returned.
   */
  private boolean canWriteSettings()
    {
    boolean hasPermission = true;
    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
      {
      hasPermission = Settings.System.canWrite( this );
      }
    return hasPermission;
    }

  /**
   * PHONE_TYPE_NONE means the device has no voice radio, so no ringtone can be set; a missing
   * TelephonyManager counts as having telephony.
   */
  private boolean hasTelephony()
    {
    TelephonyManager telMan = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
    return (telMan == null) || (telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

  /**
   * Replaces the refresh item with the progress layout. Before the menu exists, the request is
   * stored in refreshPending and onCreateOptionsMenu calls this again.
   */
  void showRefreshProgress()
    {
    if( refreshItem != null )
      {
      android.support.v4.view.MenuItemCompat.setActionView( refreshItem, R.layout.audio_refresh_progress );
      refreshPending = false;
      }
    else
      {
      refreshPending = true;
      }
    }

  private void hideRefreshProgress()
    {
    if( refreshItem != null )
      {
      android.support.v4.view.MenuItemCompat.setActionView( refreshItem, null );
      }
    // refreshPending is cleared even when there is no menu item, so a later onCreateOptionsMenu
    // does not call showRefreshProgress.
    refreshPending = false;
    }

  /**
   * Rebuilds the playback area from the service. With this screen's list active, the seek bar
   * range becomes the track duration, position and times are shown and polling starts while
   * playing; otherwise everything resets to "no track" and the rows are redrawn. The seek bar is
   * looked up anew on each call because onStop clears it.
   */
  private void refreshPlaybackUi()
    {
    seekBar = (SeekBar) findViewById( R.id.seekbar );
    if( seekBar != null )
      {
      if( (audioService != null) && isServiceTrackActive() )
        {
        seekBar.setEnabled( true );
        // Before a track is loaded only the progress is reset, leaving the range and times as they
        // were.
        if( audioService.isTrackLoaded() )
          {
          seekBar.setMax( audioService.getDuration() );
          // The title is taken from the service only when nothing meaningful is shown, so text set
          // by NOW_PLAYING_TEXT broadcasts is kept.
          if( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track )) )
            {
            setTrackTitle( audioService.getCurrentTitle() );
            }
          int pos = audioService.getPosition();
          if( pos != -1 )
            {
            seekBar.setProgress( pos );
            setCurrentTimeText( TimeFormatter.format( pos ) );
            }
          else
            {
            seekBar.setProgress( 0 );
            setCurrentTimeText( "0:00" );
            }
          int duration = audioService.getDuration();
          String durationText = (duration != -1) ? TimeFormatter.format( duration ) : "0:00";

          setTotalTimeText( durationText );
          if( audioService.isPlaying() )
            {
            seekBar.postDelayed( progressRunnable, 1000 );
            }
          }
        else
          {
          seekBar.setProgress( 0 );
          }
          // User drags seek the service only while this screen's list is active, but the time text
          // follows the thumb in either case; programmatic progress changes are ignored through
          // the fromUser flag.
          seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
              if (fromUser && audioService != null) {
                if( isServiceTrackActive() )
                  {
                  audioService.seekTo(progress);
                  }
                setCurrentTimeText( TimeFormatter.format( progress ) );
              }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
          });
        updatePlayButtons( audioService.isPlaying() );
        return;
        }
      // The inactive path also redraws the rows so none keeps a playing state.
      seekBar.setEnabled( false );
      seekBar.setProgress( 0 );
      updatePlayButtons( false );
      setCurrentTimeText( "0:00" );
      setTotalTimeText( "0:00" );
      setTrackTitle( getString( R.string.no_track ));
      stopBlinking();

      final RecyclerView.Adapter adapter = recycler.getAdapter();
      if( adapter != null )
        {
        adapter.notifyDataSetChanged();
        }
      }
    }

  /**
   * Reconciles the cache records with the playlist once both services are connected.
   */
  private void startTrackInfoTask()
    {
    // Needs both services connected; a task already started blocks a second one until onStop
    // clears cacheSyncTask. The task reads this activity's fields, so activity is set before
    // execute.
    if( (audioService != null) && (audioCacheService != null) && (cacheSyncTask == null) )
      {
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
      }
    }

  /**
   * Hands the playlist object to the manager's static holder, then starts the SAVE action that
   * writes it to the same JSON file loadPlaylistWithMaxAge reads.
   */
  private void savePlaylist()
    {
    Intent intent = new Intent( "com.VALREDEX.musicayletras.insurance.Audio458242.PlaylistManager.action.SAVE", null, this, Audio458242_PlaylistManager.class );
    intent.putExtra( "com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.FILENAME", "Audio458242_playlist.json" );
    Audio458242_PlaylistManager.setCurrentPlaylist( playlist );
    startService( intent );
    }

  /**
   * Leaves the time visible, since the timer may stop during its invisible phase.
   */
  void stopBlinking()
    {
    if( ( blinkTimer != null ) && ( currentTimeView != null ) )
      {
      blinkTimer.stop();
      currentTimeView.setVisibility( View.VISIBLE );
      }
    }

  @Override
  public final void onTrackSelected( int position )
    {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if( position < 0 )
      {
      return;
      }

    playTrackAt( position );

    getEventName();
    getActivityTitleForAnalytics();
    }

  /**
   * Builds the long-press menu for one row. Every entry carries the row position as its item id.
   * Sound and share entries follow the enable flags, the ringtone entry also needs telephony, and
   * playback and cache entries depend on the item's kind and the service state.
   */
  @Override
  public final void onTrackContextMenu( ContextMenu menu, int itemPosition )
    {
    if( (playlist != null) && playlist.hasIndex( itemPosition ) )
      {
      final AudioItem item = playlist.getItem( itemPosition );
      if( item != null )
        {
        menu.setHeaderTitle( item.title );
        // The info entry is offered only when the row has an item; otherwise the header falls back
        // to a generic title.
        menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, itemPosition, Menu.NONE, R.string.audio_context_menu_track_info );
        }
      else
        {
        menu.setHeaderTitle( R.string.audio_context_menu_title );
        }

      if( ringtoneEnabled && hasTelephony() )
        {
        menu.add( CONTEXT_MENU_GROUP_RINGTONE, itemPosition, Menu.NONE, R.string.audio_context_menu_ringtone );
        }

      if( notificationEnabled )
        {
        menu.add( CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, itemPosition, Menu.NONE, R.string.audio_context_menu_notification_sound );
        }

      if( alarmEnabled )
        {
        menu.add( CONTEXT_MENU_GROUP_ALARM_SOUND, itemPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound );
        }

      if( shareEnabled )
        {
        menu.add( CONTEXT_MENU_GROUP_SHARE, itemPosition, Menu.NONE, R.string.audio_context_menu_share );
        }

      // The playback and cache entries, each offered where its handler acts.
      if( item != null )
        {
        // One play entry per row, labelled and grouped by whether the item is an app asset or a
        // stream; onContextItemSelected treats both groups alike.
        menu.add( item.isAsset() ? CONTEXT_MENU_GROUP_PLAY : CONTEXT_MENU_GROUP_PLAY_STREAM, itemPosition, Menu.NONE, item.isAsset() ? R.string.audio_context_menu_play : R.string.audio_context_menu_play_stream );
        // Pause, stop and scrub act through the service, so they appear only when the service
        // holds this list and the index is playable.
        if( isServiceTrackActive() && playlist.isPlayableIndex( itemPosition ) )
          {
          menu.add( CONTEXT_MENU_GROUP_PAUSE, itemPosition, Menu.NONE, R.string.audio_context_menu_pause );
          menu.add( CONTEXT_MENU_GROUP_STOP, itemPosition, Menu.NONE, R.string.audio_context_menu_stop );
          menu.add( CONTEXT_MENU_GROUP_SCRUB, itemPosition, Menu.NONE, R.string.audio_context_menu_scrub );
          }
        // Cache entries appear only for cacheable tracks that are not live streams; cancelling a
        // download also needs the bound cache service.
        if( item.isCacheable() && !item.stream.isLive() )
          {
          menu.add( CONTEXT_MENU_GROUP_STREAM, itemPosition, Menu.NONE, R.string.audio_context_menu_stream );
          menu.add( CONTEXT_MENU_GROUP_CACHE, itemPosition, Menu.NONE, R.string.audio_context_menu_cache );
          menu.add( CONTEXT_MENU_GROUP_DELETE, itemPosition, Menu.NONE, R.string.audio_context_menu_delete );
          if( audioCacheService != null )
            {
            menu.add( CONTEXT_MENU_GROUP_STREAM_CANCEL, itemPosition, Menu.NONE, R.string.audio_context_menu_stream_cancel );
            }
          }
        }
      }
    }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio458242_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor(){
    return false;
  }

  /**
   * Parent screens come from the activity_000_classes string array.
   */
  @Override
  public String[] getParentClassNamesArray() {
     return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
    {
    return false;
    }

  /**
   * The parent screen is reachable only with the "material" theme.
   */
  @Override
  protected boolean isParentReachable(){
    return themeChecker.isTheme(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * resultCode is ignored; whether the settings permission was granted is read again through
   * canWriteSettings once the settings screen returns.
   */
  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
    switch( requestCode )
      {
      default:
      break;

      case REQUEST_SETTINGS_PERMISSION:
        if( canWriteSettings() )
          {
          // A granted permission continues with the storage permission step for the stored
          // request; index 0 is valid, so only -1 marks an empty request.
          if( (pendingPermissionCode != -1) && (pendingPermissionArg != -1) )
            {
            requestStorageAndSet( pendingPermissionCode, pendingPermissionArg );
            }
          }
        else
          {
          pendingPermissionCode = -1;
          pendingPermissionArg = -1;
          }
      break;
      }

    // The base class also sees every result.
    super.onActivityResult( requestCode, resultCode, data );
    }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the control buttons. Prev and next drive the service only when it plays this list;
   * otherwise they just move the local cursor and redraw the rows without starting playback.
   */
  @Override
  public void onClick( View view )
    {
    if( view == null )
      {
      return;
      }
    int id = view.getId();
    // Play hands this screen's playlist to the service and plays its current index, or index 0
    // without a playlist; player type 0 is sent with it.
    if( id == R.id.play )
      {
      if( audioService != null )
        {
        audioService.setPlaylist( playlist );
        audioService.startIndex = 0;
        Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
        intent.putExtra( "com.VALREDEX.musicayletras.insurance.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0 );
        intent.putExtra( "com.VALREDEX.musicayletras.insurance.extra.PLAYER_TYPE", 0 );
        startService( intent );
        getEventName();
        getActivityTitleForAnalytics();
        }
      }
    else if( id == R.id.pause )
      {
      if( audioService != null )
        {
        startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
        }
      }
    else if( id == R.id.stop )
      {
      if( audioService != null )
        {
        startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
        }
      }
    else if( id == R.id.prev )
      {
      // When the service is on another list, only the highlighted track moves.
      if( isServiceTrackActive() )
        {
        startService( new Intent( audioService.getPrevAction(), null, this, audioService.getClass() ) );
        }
      else if( playlist != null )
        {
        playlist.moveToPrevious();
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if( adapter != null )
          {
          adapter.notifyDataSetChanged();
          }
        }
      else
        {
        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        }
      }
    else if( id == R.id.next )
      {
      if( isServiceTrackActive() )
        {
        startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
        }
      else if( playlist != null )
        {
        playlist.moveToNext( Playlist.AdvanceType.MANUAL );
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if( adapter != null )
          {
          adapter.notifyDataSetChanged();
          }
        }
      else
        {
        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        }
      }
    else if( id == R.id.indicator_shuffle )
      {
      // The shuffle button toggles between SEQUENTIAL and SHUFFLE starting from the saved mode,
      // not from the indicator's look.
      if( getSavedShuffleMode() == PlaylistOrder.SEQUENTIAL )
        {
        setShuffleMode( PlaylistOrder.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
        }
      else
        {
        setShuffleMode( PlaylistOrder.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
        }
      }
    else if( id == R.id.indicator_repeat )
      {
      // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its
      // toast.
      switch( getSavedRepeatMode() )
        {
        case OFF:
          setRepeatMode( RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
        break;
        case ONE_TRACK:
          setRepeatMode( RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
        break;
        case ALL_TRACKS:
          setRepeatMode( RepeatMode.OFF, getString( R.string.repeat_is_off ) );
        break;
        default:
        break;
        }
      }
    }

  /**
   * Carries out a context-menu entry; the item id is the playlist position given in
   * onTrackContextMenu. Known groups return true even when their preconditions fail, so the menu
   * is consumed; unknown groups and id -1 go to the base class.
   */
  @Override
  public boolean onContextItemSelected( MenuItem item )
    {
    final int itemId = item.getItemId();
    if( itemId != -1 )
      {
      switch( item.getGroupId() )
        {
        // Only records the item and shows the progress dialog; onPrepareDialog starts the actual
        // fetch for pendingItem.
        case CONTEXT_MENU_GROUP_TRACK_INFO:
          if( playlist != null )
            {
            AudioItem theItem = playlist.getItem( itemId );
            if( theItem != null )
              {
              theItem.stream.isLive();
              pendingItem = theItem;
              showDialog( DIALOG_GETTING_TRACK_INFO );
              }
            }
          break;

        // The sound entries first need the write-settings permission (requestSettingsAndSet), then
        // storage permission (requestStorageAndSet); the numbers 1, 2 and 3 become the permission
        // request codes handled in onRequestPermissionsResult.
        case CONTEXT_MENU_GROUP_RINGTONE:
          if( ringtoneEnabled )
            {
            if( canWriteSettings() )
              {
              requestStorageAndSet( 1, itemId );
              }
            else
              {
              requestSettingsAndSet( 1, itemId );
              }
            return true;
            }
          break;

        case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
          if( notificationEnabled )
            {
            if( canWriteSettings() )
              {
              requestStorageAndSet( 2, itemId );
              }
            else
              {
              requestSettingsAndSet( 2, itemId );
              }
            return true;
            }
          break;

        case CONTEXT_MENU_GROUP_ALARM_SOUND:
          if( alarmEnabled )
            {
            if( canWriteSettings() )
              {
              requestStorageAndSet( 3, itemId );
              }
            else
              {
              requestSettingsAndSet( 3, itemId );
              }
            return true;
            }
          break;

        case CONTEXT_MENU_GROUP_SHARE:
          if( shareEnabled )
            {
            Intent intent = null;
            if( playlist != null )
              {
              AudioItem shareItem = playlist.getItem( itemId );
              if( shareItem != null )
                {
                String statusText = getListeningToText( shareItem );
                // When the listening-to text is empty, it falls back to naming the accent colour.
                if( statusText.length() == 0 )
                  {
                  statusText = getString( R.string.listening_to, ColorUtils.getColorName( this, accentColor ));
                  }
                intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, statusText );
                }
              else
                {
                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
              }
            else
              {
              Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
              }
            if( intent != null )
              {
              startActivity( intent );
              return true;
              }
            }
          break;

        // Downloads the track and plays it when done. Two PendingIntents travel with the download:
        // one to play this index through AudioService, and one to reload the playlist file, so
        // playback can start even if this screen is gone.
        case CONTEXT_MENU_GROUP_STREAM:
          if( playlist != null )
            {
            AudioItem audioItem = playlist.getItem( itemId );
            if( ( audioItem != null ) && audioItem.isCacheable() && !audioItem.stream.isLive() )
              {
              // Each PendingIntent gets its own request code from IdGenerator; Android treats
              // PendingIntents with equal intents and request codes as one, so shared codes would
              // make them overwrite each other.
              int requestCode = IdGenerator.next();
              Playlist currentPlaylist = playlist;
              String trackTitle = audioItem.title;
              Intent playIntent = new Intent( "com.VALREDEX.musicayletras.insurance.audio.action.PLAY", null, this, AudioService.class );
              playIntent.putExtra( "com.VALREDEX.musicayletras.insurance.extra.TRACK_INDEX", itemId );
              playIntent.putExtra( "com.VALREDEX.musicayletras.insurance.extra.PLAYER_TYPE", 0 );
              if (currentPlaylist != null) {
                playIntent.putExtra( "com.VALREDEX.musicayletras.insurance.extra.PLAYLIST_ID", currentPlaylist.id );
              }
              playIntent.putExtra( "com.VALREDEX.musicayletras.insurance.extra.PLAYLIST_MANAGER_PREFIX", Audio458242_PlaylistManager.getActionPrefix() );
              if( (trackTitle != null) && !trackTitle.isEmpty() )
                {
                playIntent.putExtra( "com.VALREDEX.musicayletras.insurance.extra.TITLE", trackTitle );
                }
              Intent loadIntent = Audio458242_PlaylistManager.createLoadIntent( this, "Audio458242_playlist.json" );
              playIntent.putExtra( "com.VALREDEX.musicayletras.insurance.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ) );
              // Without a PendingIntent the download is not started, and the toast reports it.
              PendingIntent proceed = PendingIntent.getService( this, requestCode, playIntent, 0 );
              if( proceed == null )
                {
                Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                return true;
                }
              // A bound cache service is called directly; otherwise its DOWNLOAD action is started
              // with AUTOPLAY true and the play intent.
              if( audioCacheService != null )
                {
                audioCacheService.startDownload( audioItem.uri, false, true, proceed );
                }
              else
                {
                Intent intent = new Intent( "com.VALREDEX.musicayletras.insurance.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                intent.putExtra( "com.VALREDEX.musicayletras.insurance.extra.FROM_URI", audioItem.uri );
                intent.putExtra( "com.VALREDEX.musicayletras.insurance.extra.AUTOPLAY", true );
                intent.putExtra( "com.VALREDEX.musicayletras.insurance.extra.AUTOPLAY_INTENT", proceed );
                startService( intent );
                }
              getEventName();
              getActivityTitleForAnalytics();
              return true;
              }
            }
          break;

        // Same as streaming but without playback afterwards; the service fallback sends AUTOPLAY
        // false.
        case CONTEXT_MENU_GROUP_CACHE:
          if( playlist != null)
            {
            AudioItem cacheItem = playlist.getItem( itemId );
            if( (cacheItem != null) && cacheItem.isCacheable() && !cacheItem.stream.isLive() )
              {
              if( audioCacheService != null )
                {
                audioCacheService.downloadFile( cacheItem.uri );
                return true;
                }
              Intent intent = new Intent( "com.VALREDEX.musicayletras.insurance.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
              intent.putExtra( "com.VALREDEX.musicayletras.insurance.extra.FROM_URI", cacheItem.uri );
              intent.putExtra( "com.VALREDEX.musicayletras.insurance.extra.AUTOPLAY", false );
              startService( intent );
              return true;
              }
            }
          break;

        // Cancelling needs the bound cache service; there is no intent fallback here.
        case CONTEXT_MENU_GROUP_STREAM_CANCEL:
          if ( (playlist != null) && (audioCacheService != null) )
            {
            AudioItem cancelItem = playlist.getItem( itemId );
            if( cancelItem != null )
              {
              audioCacheService.cancelDownload( cancelItem.uri );
              return true;
              }
            }
          break;

        // Asset and stream entries both play through playTrackAt.
        case CONTEXT_MENU_GROUP_PLAY:
        case CONTEXT_MENU_GROUP_PLAY_STREAM:
          playTrackAt( itemId );
          getEventName();
          getActivityTitleForAnalytics();
          return true;

        // Pause and stop re-check that the service still holds this list, because the menu may
        // have been built before the service changed lists.
        case CONTEXT_MENU_GROUP_PAUSE:
          if( (audioService != null) && (playlist != null) && playlist.matches( audioService.getPlaylist() ) && playlist.isPlayableIndex( itemId ) )
            {
            audioService.startIndex = 0;
            audioService.setAutoStart( false );
            startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
            return true;
            }
          break;

        case CONTEXT_MENU_GROUP_STOP:
          if( (audioService != null) && (playlist != null) && playlist.matches( audioService.getPlaylist() ) && playlist.isPlayableIndex( itemId ) )
            {
            audioService.startIndex = 0;
            audioService.setAutoStart( false );
            startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
            return true;
            }
          break;

        // Scrub rewinds: with this list playing, the service seeks to 0; the stored progress for
        // the uri is reset in the cache service in either case. Rows are redrawn only when
        // something changed.
        case CONTEXT_MENU_GROUP_SCRUB:
          if( (audioService != null) && (playlist != null) )
            {
            boolean handled = false;
            if( playlist.matches( audioService.getPlaylist() ) && playlist.isPlayableIndex( itemId ) )
              {
              audioService.startIndex = 0;
              audioService.setAutoStart( false );
              audioService.seekTo( 0 );
              if( audioCacheService != null )
                {
                audioCacheService.setProgress( playlist.getItemUri( itemId ), 0 );
                }
              handled = true;
              }
            else if( audioCacheService != null )
              {
              audioCacheService.setProgress( playlist.getItemUri( itemId ), 0 );
              handled = true;
              }
            if( handled )
              {
              final RecyclerView.Adapter adapter = recycler.getAdapter();
              if( adapter != null )
                {
                adapter.notifyDataSetChanged();
                return true;
                }
              }
            }
          break;

        // Deletes the cached file directly through a bound cache service, or else through its
        // DELETE action.
        case CONTEXT_MENU_GROUP_DELETE:
          if( playlist != null )
            {
            AudioItem deleteItem = playlist.getItem( itemId );
            if( deleteItem != null )
              {
              if( audioCacheService != null )
                {
                audioCacheService.deleteCachedFile( deleteItem.uri );
                return true;
                }
              Intent intent = new Intent( "com.VALREDEX.musicayletras.insurance.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
              intent.putExtra( "com.VALREDEX.musicayletras.insurance.extra.FROM_URI", deleteItem.uri );
              startService( intent );
              return true;
              }
            }
          break;

        default:
          return super.onContextItemSelected( item );
        }
      return true;
      }

    return super.onContextItemSelected( item );
    }

  /**
   * Wires the controls, restores the saved state, reads any auto-play request and starts or builds
   * the playlist. The order matters: views must exist before listeners and colours are applied,
   * and the saved state must be restored before deciding how old a loaded playlist may be.
   */
  @Override
  public void onCreate( Bundle savedInstanceState )
    {
    super.onCreate( savedInstanceState );

    // The receivers registered in onStart use this manager, so it must be set here first.
    broadcastManager = LocalBroadcastManager.getInstance( this );

    setToolbarTitle(R.string.Audio458242_activity_title );
    // The music controls are inflated from a stub; a failed inflation hides the stub.
    ViewStub audioControls = (ViewStub) findViewById( R.id.music_controls );
    if( audioControls != null )
      {
      audioControls.setLayoutResource( R.layout.music_controls );
      // View.NO_ID makes the inflated view keep the id from its own layout.
      audioControls.setInflatedId( View.NO_ID );
      View inflatedView = audioControls.inflate();
      if( inflatedView == null )
        {
        audioControls.setVisibility( View.GONE );
        }
      }

    if( playButton == null )
      {
      playButton = (ImageButton) findViewById( R.id.play );
      }
    if( playButton != null )
      {
      playButton.setOnClickListener( this );
      }

    if( pauseButton == null )
      {
      pauseButton = (ImageButton) findViewById( R.id.pause );
      }
    if( pauseButton != null )
      {
      pauseButton.setOnClickListener( this );
      }

    ImageButton button = (ImageButton) findViewById( R.id.prev );
    if( button != null )
      {
      button.setOnClickListener( this );
      }

    button = (ImageButton) findViewById( R.id.next );
    if( button != null )
      {
      button.setOnClickListener( this );
      }

    button = (ImageButton) findViewById( R.id.indicator_shuffle );
    if( button != null )
      {
      button.setOnClickListener( this );
      }

    button = (ImageButton) findViewById( R.id.indicator_repeat );
    if( button != null )
      {
      button.setOnClickListener( this );
      }

    // The list view and its layout manager must exist before refreshAdapter or savePlaybackState
    // run.
    recycler = (RecyclerView) findViewById( R.id.recycler );
    recycler.setHasFixedSize( true );

    layoutManager = new LinearLayoutManager( this );
    recycler.setLayoutManager( layoutManager );

    if (accentColor == -1) {
      accentColor = ColorUtils.getDefaultAccent(this);
    }

    // Tracks whether an info dialog was open or being fetched before recreation; a restored
    // pendingItem counts as open.
    boolean wasShowingTrackInfo = false;
    if( savedInstanceState != null )
      {
      // The bundle keys must stay identical to those written in onSaveInstanceState, including
      // "LastBad7Html".
      wasShowingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
      showingTrackInfo = wasShowingTrackInfo;
      lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
      pendingItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
      if( pendingItem != null )
        {
        wasShowingTrackInfo = true;
        }
      trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
      trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
      trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
      trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
      trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
      trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
      trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
      statusText = savedInstanceState.getString( "StatusText" );
      if( statusText != null )
        {
        setTrackTitle( statusText );
        }
      // Restores the spinner request and the expandability flag so the menu and onRestart behave
      // as before recreation.
      refreshPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
      needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
      playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
      pendingPermissionCode = savedInstanceState.getInt( "PendingPermissionCode", -1 );
      pendingPermissionArg = savedInstanceState.getInt( "PendingPermissionArg", -1 );
      }

    Intent intent = getIntent();
    if( intent != null )
      {
      // "AutoPlayTrack" names a track to start once the service is connected; -1 means none. A
      // screen made anew (e.g. on a rotation) keeps the request its predecessor had not yet played.
      autoPlayTrackIndex = (savedInstanceState != null) ? savedInstanceState.getInt( "AutoPlayTrack", -1 ) : intent.getIntExtra( "AutoPlayTrack", -1 );
      intent.getBooleanExtra( "fromNotification", false);
      }
    // A recreated screen never inherits the plain auto-play flag; only an explicit track index
    // carries over.
    autoPlayPending = false;

    // When the manager is idle, the playlist is started here; when it is still busy, a request
    // from an earlier instance is in flight and its broadcast will deliver the playlist.
    if( !Audio458242_PlaylistManager.isBusyLoading( this ) )
      {
      playlistExpandable = Playlist.isExpandable( this, R.array.Audio458242_track_types, R.array.Audio458242_track_files);
      if( playlistExpandable )
        {
        needRefreshAction = true;
        // While an info dialog is open or being fetched, the maximum age passed is 0 instead of 24
        // hours (86,400,000 ms).
        loadPlaylistWithMaxAge( (!showingTrackInfo && !wasShowingTrackInfo) ? TimeUnit.HOURS.toMillis( 24 ) : 0 );
        }
      else
        {
        // A non-expandable playlist is built straight from the resource arrays with the saved
        // modes, and the list is shown at once without waiting for a broadcast.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.storageKey = "Audio458242/playlist_885310_714959_458242";
        Playlist.PlaylistExpander resourceExpander = expander.withResources( this, R.array.Audio458242_track_files, R.array.Audio458242_track_titles, R.array.Audio458242_track_descriptions, R.array.Audio458242_track_types );
        resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceExpander.order = getSavedShuffleMode();
        resourceExpander.repeatMode = getSavedRepeatMode();
        resourceExpander.id = getClass().getName();
        playlist = resourceExpander.build();
        refreshAdapter();
        }
      }
    else // playlist is busy loading or expanding
      {
      // Expandability is recomputed only on a fresh start; after recreation the restored value is
      // kept.
      if( savedInstanceState == null )
        {
        needRefreshAction = playlistExpandable = Playlist.isExpandable( this, R.array.Audio458242_track_types, R.array.Audio458242_track_files );
        }
      if( Audio458242_PlaylistManager.isExpanding( this ) )
        {
        showRefreshProgress();
        }
      }

    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream( AudioManager.STREAM_MUSIC );

    AdHelper.showBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

    WindowManager wm = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
    Display display = wm.getDefaultDisplay();
    if( display != null )
      {
      rotation = display.getRotation();
      }

    // Colours come last, after the views they paint exist; -1 derives them from the toolbar theme.
    applyColorTheme( -1 );
    }

  /**
   * Builds a dialog once per id; onPrepareDialog fills it before each showing. The info dialog
   * keeps its inflated view in trackInfoView so onPrepareDialog and onSaveInstanceState can reach
   * its fields.
   */
  @Override
  protected Dialog onCreateDialog( int id )
    {
    final Dialog dialog;

    switch( id )
      {
      default:
        dialog = super.onCreateDialog( id );
      break;

      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from( this );
        trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
        dialog = new android.support.v7.app.AlertDialog.Builder( this )
          .setCancelable( true )
          .setView( trackInfoView )
          .setPositiveButton( android.R.string.ok, (DialogInterface dlg, int which) ->
            {
            // Closing by OK or cancel clears showingTrackInfo so the dialog is not reopened after
            // recreation.
            showingTrackInfo = false;
            })
          .setOnCancelListener( (DialogInterface dlg) ->
            {
            showingTrackInfo = false;
            })
          .create();
      break;

      // Indeterminate progress shown while metadata is fetched.
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progress = new ProgressDialog( this );
        progress.setMessage( getString( R.string.getting_track_info ) );
        progress.setIndeterminate( true );
        // Cancelling stops the fetch and removes the dialog so the next request builds a fresh
        // one; with no task running, nothing is cleared.
        progress.setOnCancelListener( new DialogInterface.OnCancelListener()
          {
          @Override
          public void onCancel( DialogInterface di )
            {
            if( metadataTask != null )
              {
              metadataTask.cancel( true );
              metadataTask = null;
              pendingItem = null;
              removeDialog( DIALOG_GETTING_TRACK_INFO );
              }
            }
          });
        dialog = progress;
      break;
      }

    return dialog;
    }

  /**
   * The share item is removed when hidden and pinned to the action bar otherwise; the refresh item
   * is kept only for expandable playlists, and a spinner requested earlier is applied now that the
   * item exists.
   */
  @Override
  public boolean onCreateOptionsMenu( Menu menu )
    {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if( !shareMenuVisible )
      {
      menu.removeItem( R.id.share );
      }
    else
      {
      MenuItem item = menu.findItem( R.id.share );
      if( item != null )
        {
        item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
        if( item != null )
          {
          item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
          item.setIcon( R.drawable.ic_share_black_24dp);
          }
        }
      }

    if( needRefreshAction )
      {
      refreshItem = menu.findItem( R.id.refresh );
      if( refreshPending )
        {
        showRefreshProgress();
        }
      }
    else
      {
      refreshItem = null;
      menu.removeItem( R.id.refresh );
      }

    return super.onCreateOptionsMenu( inflater, menu, false );
    }

  /**
   * After the delayed ad load the banner is shown again in the same layout.
   */
  @Override
  public void onDelayedAdLoad()
    {
    super.onDelayedAdLoad();
    AdHelper.showBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    }

  /**
   * Cancels a running metadata fetch and drops the service reference, so a later progressRunnable
   * run finds no service and does nothing.
   */
  @Override
  protected void onDestroy()
    {
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
    }

  /**
   * Handles the options menu. The shuffle entries leave consumed false so the base class also sees
   * them; the repeat entries are consumed only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected( MenuItem item )
    {
    boolean consumed = true;
    switch( item.getItemId() )
      {
      default:
        consumed = false;
      break;

      case R.id.stop:
        if( audioService != null )
          {
          startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
          }
      break;

      case R.id.shuffle_mode_on:
        setShuffleMode( PlaylistOrder.SHUFFLE, null );
        consumed = false;
      break;

      case R.id.shuffle_mode_off:
        setShuffleMode( PlaylistOrder.SEQUENTIAL, null );
        consumed = false;
      break;

      case R.id.repeat_mode_off:
        if( playlist != null )
          {
          setRepeatMode( RepeatMode.OFF, null );
          }
        else
          {
          consumed = false;
          }
      break;

      case R.id.repeat_mode_single:
        if( playlist != null )
          {
          setRepeatMode( RepeatMode.ONE_TRACK, null );
          }
        else
          {
          consumed = false;
          }
      break;

      case R.id.repeat_mode_all:
        if( playlist != null )
          {
          setRepeatMode( RepeatMode.ALL_TRACKS, null );
          }
        else
          {
          consumed = false;
          }
      break;

      case R.id.goto_current_track:
        Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
        consumed = true;
      break;

      // The scroll position and playback state are saved before the playlist is rebuilt from
      // resources.
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        consumed = true;
      break;

      // The share text prefers the service's loaded track: its title, unless it is the no-track
      // label, then the item uri after a space. Without a loaded track it uses the local current
      // item through getListeningToText, and as a last resort the accent colour's name.
      case R.id.share:
        String statusText = "";
        if( ( audioService != null ) && audioService.isTrackLoaded() )
          {
          String title = audioService.getCurrentTitle();
          if( ( title != null) && (title.length() > 0) && !title.equals( getString( R.string.no_track ) ) )
            {
            statusText = getString( R.string.listening_to, title );
            }
          AudioItem currentItem = audioService.getCurrentItem();
          if( ( currentItem != null) && currentItem.hasUri() )
            {
            if( statusText.length() > 0 )
              {
              statusText += " ";
              }
            statusText += currentItem.uri ;
            }
          }
        else if( ( playlist != null ) && ( playlist.getCurrentIndex() != -1) )
          {
          statusText = getListeningToText( playlist.getCurrentItem() );
          }
        if( statusText.length() == 0)
          {
          statusText = getString( R.string.listening_to, ColorUtils.getColorName( this, accentColor ) );
          }
        Intent shareIntent = new Intent( Intent.ACTION_SEND );
        shareIntent.setType( "text/plain" );
        shareIntent.putExtra( Intent.EXTRA_TEXT, statusText );
        startActivity( shareIntent );
        consumed = true;
      break;
      }
    // Unhandled items go to the base class.
    return consumed || super.onOptionsItemSelected( item );
    }

  /**
   * The list position and playback state are saved on every pause, so they are current when the
   * screen is left.
   */
  @Override
  protected void onPause()
    {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
    }

  /**
   * Runs before each showing of a dialog. For the info dialog it fills the fields; for the
   * progress dialog it starts the metadata fetch for pendingItem.
   */
  @Override
  protected void onPrepareDialog( int id, Dialog dialog )
    {
    super.onPrepareDialog( id, dialog );
    if( id == DIALOG_TRACK_INFO )
      {
      if( showingTrackInfo && (trackInfoView != null) )
        {
        TextView titleView = (TextView) trackInfoView.findViewById( R.id.title_text );
        if( titleView != null )
          {
          titleView.setText( ( (trackInfoTitle != null) && (trackInfoTitle.length() > 0 ) ) ? trackInfoTitle : getString( R.string.track_has_no_title ) );
          }

        View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
        View artistLine = trackInfoView.findViewById( R.id.artist_line );
        TextView artistView = (TextView) trackInfoView.findViewById( R.id.artist_text );

        // Each value has a heading, a divider line and a text; all three are hidden for an empty
        // or null value and shown with the text otherwise. The same pattern repeats for album,
        // year, shoutcast and description.
        if( (trackInfoArtist ==  null) || (trackInfoArtist.length() == 0) )
          {
          if( artistHeading != null )
            {
            artistHeading.setVisibility( View.GONE );
            }
          if( artistLine != null )
            {
            artistLine.setVisibility( View.GONE );
            }
          if( artistView != null )
            {
            artistView.setVisibility( View.GONE );
            }
          }
        else
          {
          if( artistHeading != null )
            {
            artistHeading.setVisibility( View.VISIBLE );
            }
          if( artistLine != null )
            {
            artistLine.setVisibility( View.VISIBLE );
            }
          if( artistView != null )
            {
            artistView.setText( trackInfoArtist );
            artistView.setVisibility( View.VISIBLE );
            }
          }
        View albumHeading = trackInfoView.findViewById( R.id.album_heading );
        View albumLine = trackInfoView.findViewById( R.id.album_line );
        TextView albumView = (TextView) trackInfoView.findViewById( R.id.album_text );

        if( (trackInfoAlbum ==  null) || (trackInfoAlbum.length() == 0) )
          {
          if( albumHeading != null )
            {
            albumHeading.setVisibility( View.GONE );
            }
          if( albumLine != null )
            {
            albumLine.setVisibility( View.GONE );
            }
          if( albumView != null )
            {
            albumView.setVisibility( View.GONE );
            }
          }
        else
          {
          if( albumHeading != null )
            {
            albumHeading.setVisibility( View.VISIBLE );
            }
          if( albumLine != null )
            {
            albumLine.setVisibility( View.VISIBLE );
            }
          if( albumView != null )
            {
            albumView.setText( trackInfoAlbum );
            albumView.setVisibility( View.VISIBLE );
            }
          }
        View yearHeading = trackInfoView.findViewById( R.id.year_heading );
        View yearLine = trackInfoView.findViewById( R.id.year_line );
        TextView yearView = (TextView) trackInfoView.findViewById( R.id.year_text );

        if( (trackInfoYear ==  null) || (trackInfoYear.length() == 0) )
          {
          if( yearHeading != null )
            {
            yearHeading.setVisibility( View.GONE );
            }
          if( yearLine != null )
            {
            yearLine.setVisibility( View.GONE );
            }
          if( yearView != null )
            {
            yearView.setVisibility( View.GONE );
            }
          }
        else
          {
          if( yearHeading != null )
            {
            yearHeading.setVisibility( View.VISIBLE );
            }
          if( yearLine != null )
            {
            yearLine.setVisibility( View.VISIBLE );
            }
          if( yearView != null )
            {
            yearView.setText( trackInfoYear );
            yearView.setVisibility( View.VISIBLE );
            }
          }

        View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
        View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
        TextView shoutcastView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );

        if( (trackInfoShoutcast ==  null) || (trackInfoShoutcast.length() == 0) )
          {
          if( shoutcastHeading != null )
            {
            shoutcastHeading.setVisibility( View.GONE );
            }
          if( shoutcastLine != null )
            {
            shoutcastLine.setVisibility( View.GONE );
            }
          if( shoutcastView != null )
            {
            shoutcastView.setVisibility( View.GONE );
            }
          }
        else
          {
          if( shoutcastHeading != null )
            {
            shoutcastHeading.setVisibility( View.VISIBLE );
            }
          if( shoutcastLine != null )
            {
            shoutcastLine.setVisibility( View.VISIBLE );
            }
          if( shoutcastView != null )
            {
            shoutcastView.setText( trackInfoShoutcast );
            shoutcastView.setVisibility( View.VISIBLE );
            }
          }

        View descHeading = trackInfoView.findViewById( R.id.description_heading );
        View descLine = trackInfoView.findViewById( R.id.description_line );
        TextView descView = (TextView) trackInfoView.findViewById( R.id.description_text );

        if( (trackInfoDescription ==  null) || (trackInfoDescription.length() == 0) )
          {
          if( descHeading != null )
            {
            descHeading.setVisibility( View.GONE );
            }
          if( descLine != null )
            {
            descLine.setVisibility( View.GONE );
            }
          if( descView != null )
            {
            descView.setVisibility( View.GONE );
            }
          }
        else
          {
          if( descHeading != null )
            {
            descHeading.setVisibility( View.VISIBLE );
            }
          if( descLine != null )
            {
            descLine.setVisibility( View.VISIBLE );
            }
          if( descView != null )
            {
            descView.setText( trackInfoDescription );
            descView.setVisibility( View.VISIBLE );
            // The saved scroll is applied after layout through post; the scroll view has no
            // content height before then. This happens only when a description is shown.
            final ScrollView scrollView = ( ScrollView ) trackInfoView.findViewById( R.id.scrollview );
            if( scrollView != null )
              {
              scrollView.post( new Runnable()
                {
                @Override
                public void run()
                  {
                  scrollView.scrollTo( 0, trackInfoScrollY );
                  }
                });
              }
            }
          }
        }
      }
    else if( id == DIALOG_GETTING_TRACK_INFO )
      {
      AudioItem theItem = pendingItem;
      if( theItem != null )
        {
        // Live streams get page metadata through HtmlMetadataTask for a new uri; for a repeated
        // one the dialog appears at once without metadata.
        if( theItem.stream.isLive() )
          {
          if( isNewBadHtml( theItem.uri ) )
            {
            pendingItem = theItem;
            AudioLoadListener listener = new AudioLoadListener( this, theItem );
            HtmlMetadataTask htmlTask = new HtmlMetadataTask( listener );
            metadataTask = htmlTask;
            htmlTask.execute( new String[] { theItem.uri } );
            }
          else
            {
            onTrackInfoLoaded( theItem, TrackMetadata.empty() );
            }
          }
        else
          {
          // Other tracks use file metadata: assets are read from the app's assets through a file
          // descriptor, anything else is fetched from the uri.
          pendingItem = theItem;
          AudioInfoCallback callback = new AudioInfoCallback( this, theItem );
          if( theItem.isAsset() )
            {
            AssetMetadataTask assetTask = new AssetMetadataTask( callback );
            metadataTask = assetTask;
            try
              {
              // Asset paths are relative to the playlist folder when one is set. For example,
              // folder "tracks" and uri "a.mp3" open "tracks/a.mp3". Until the playlist has loaded
              // (e.g. after a rotation) no folder is known, and the catch below shows the item.
              String fileName = theItem.uri;
              String folder = (playlist != null) ? playlist.folder : null;
              if( (folder != null) && !"".equals( folder ) )
                {
                fileName = folder + "/" + fileName;
                }
              assetTask.execute( new AssetFileDescriptor[] { getAssets().openFd( fileName ) } );
              }
            catch( IOException e )
              {
              // When the asset cannot be opened, the fetch state is cleared and AudioInfoFallback
              // is posted so the user still gets a dialog.
              e.printStackTrace();
              metadataTask = null;
              pendingItem = null;
              if( handler != null )
                {
                handler.post( new AudioInfoFallback( this, theItem ) );
                }
              }
            }
          else
            {
            // Non-asset tracks are read from their uri.
            StreamMetadataTask streamTask = new StreamMetadataTask( callback );
            metadataTask = streamTask;
            streamTask.execute( new String[] { theItem.uri } );
            }
          }
        }
      else
        {
        // Without an item to inspect, TrackInfoErrorTask is posted.
        if( handler != null )
          {
          handler.post( new TrackInfoErrorTask( this ));
          }
        }
      }
    }

  /**
   * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu
   * opens; an unexpected repeat mode checks "off".
   */
  @Override
  public boolean onPrepareOptionsMenu( Menu menu )
    {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if( item != null )
      {
      SubMenu submenu = item.getSubMenu();
      if( submenu != null )
        {
        PlaylistOrder shuffleMode = getSavedShuffleMode();
        item = submenu.findItem( ( shuffleMode == PlaylistOrder.SEQUENTIAL ) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
        if( item != null )
          {
          item.setChecked( true );
          }
        }
      }

    item = menu.findItem(R.id.repeat_mode);
    if( item != null )
      {
      SubMenu submenu = item.getSubMenu();
      if( submenu != null )
        {
        RepeatMode repeatMode = getSavedRepeatMode();
        int id = R.id.repeat_mode_off;
        switch( repeatMode )
          {
          case OFF:
          default:
            id = R.id.repeat_mode_off;
          break;

          case ONE_TRACK:
            id = R.id.repeat_mode_single;
          break;

          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
          break;
          }
        item = submenu.findItem( id );
        if( item != null )
          {
          item.setChecked( true );
          }
        }
      }

    return super.onPrepareOptionsMenu( menu );
    }

  /**
   * Codes 1, 2 and 3 come from requestStorageAndSet and map to ringtone, notification and alarm;
   * the track index comes from pendingPermissionArg. A denied or empty result sets nothing.
   */
  @Override
  public void onRequestPermissionsResult( final int requestCode, final String[] permissions, final int[] grantResults )
    {
    switch( requestCode )
      {
      default:
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
      break;

      case 1:
        if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
          {
          setRingtoneFromTrack( pendingPermissionArg, RingtoneManager.TYPE_RINGTONE );
          }
      break;

      case 2:
        if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
          {
          setRingtoneFromTrack( pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION );
          }
      break;

      case 3:
        if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
          {
          setRingtoneFromTrack( pendingPermissionArg, RingtoneManager.TYPE_ALARM );
          }
      break;
      }

    // The pending request is cleared after any permission result, including codes handled by the
    // base class.
    pendingPermissionCode = -1;
    pendingPermissionArg = -1;
    }

  /**
   * On return from the stopped state, an expandable playlist is refreshed: an EXPANDED status
   * triggers a new expansion, SAVED a reload with a 24-hour maximum age, and other statuses do
   * nothing.
   */
  @Override
  protected void onRestart()
    {
    super.onRestart();
    if( playlistExpandable )
      {
      AdHelper.resume();

      PlaylistStatus playlistStatus = Audio458242_PlaylistManager.readStatus(this);
      if( playlistStatus == PlaylistStatus.EXPANDED )
        {
        expandPlaylist();
        }
      else if( playlistStatus == PlaylistStatus.SAVED )
        {
        loadPlaylistWithMaxAge( TimeUnit.HOURS.toMillis( 24 ) );
        }
      }
    }

  @Override
  protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
    super.onRestoreInstanceState( savedInstanceState );
    }

  @Override
  protected void onResume()
    {
    super.onResume();
    }

  /**
   * Set just before a configuration change hands over the instance; onPause clears it again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
    {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
    }

  /**
   * Saves what onCreate restores under the same keys. The info dialog's scroll offset is read from
   * its view here, because only the view knows the current value.
   */
  @Override
  public void onSaveInstanceState( Bundle outState )
    {
    super.onSaveInstanceState( outState );

    if( pendingItem != null )
      {
      outState.putParcelable( "GettingTrackInfo", pendingItem );
      }
    outState.putString( "LastBad7Html", lastBadHtml );
    outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

    if( showingTrackInfo && (trackInfoView != null)  )
      {
      View scrollView = trackInfoView.findViewById( R.id.scrollview );
      if( scrollView != null )
        {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
        }
      }

    outState.putString( "TrackInfoTitle", trackInfoTitle );
    outState.putString( "TrackInfoAlbum", trackInfoAlbum );
    outState.putString( "TrackInfoArtist", trackInfoArtist );
    outState.putString( "TrackInfoYear", trackInfoYear );
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString( "TrackInfoDescription", trackInfoDescription );
    outState.putBoolean( "StartProgressWhenActionReady", refreshPending );
    outState.putBoolean( "NeedRefreshAction", needRefreshAction );
    outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
    outState.putString( "StatusText", statusText );
    outState.putInt( "PendingPermissionCode", pendingPermissionCode );
    outState.putInt( "PendingPermissionArg", pendingPermissionArg );
    outState.putInt( "AutoPlayTrack", autoPlayTrackIndex );
    }

  /**
   * Reads the player type, binds both services once, registers the three local receivers and
   * refreshes the playback area.
   */
  @Override
  protected void onStart()
    {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // The cache binding is requested together with the audio binding, and cacheBound is set before
    // its connection arrives so onStop always unbinds it.
    if( !serviceBound && !serviceBinding )
      {
      serviceBinding = true;
      Intent theIntent = new Intent( "com.VALREDEX.musicayletras.insurance.audio.action.START", null, this, AudioService.class );
      theIntent.putExtra( "com.VALREDEX.musicayletras.insurance.extra.PLAYER_TYPE", 0 );
      bindService( theIntent, audioConnection, Context.BIND_AUTO_CREATE );
      bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
      cacheBound = true;
      }

    // Each receiver is registered only while its field is null; onStop unregisters and nulls it,
    // so start and stop stay balanced.
    if( audioServiceReceiver == null )
      {
      IntentFilter audioFilter = new IntentFilter( "com.VALREDEX.musicayletras.insurance.broadcast.STATE_CHANGED" );
      audioFilter.addAction( "com.VALREDEX.musicayletras.insurance.broadcast.NOW_PLAYING_TEXT_CHANGED" );
      audioFilter.addAction( "com.VALREDEX.musicayletras.insurance.broadcast.POSITION_CHANGED" );
      audioFilter.addAction( "com.VALREDEX.musicayletras.insurance.broadcast.TRACK_CHANGED" );
      audioFilter.addAction( "com.VALREDEX.musicayletras.insurance.broadcast.ERROR" );
      audioFilter.addCategory( Intent.CATEGORY_DEFAULT );

      audioServiceReceiver = new AudioServiceReceiver();
      if( audioServiceReceiver != null )
        {
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        broadcastManager.registerReceiver( audioServiceReceiver, audioFilter );
        }
      }

    if( ringtoneReceiver == null )
      {
      IntentFilter ringtoneFilter = new IntentFilter( "com.VALREDEX.musicayletras.insurance.SetRingtoneService.RINGTONE_SET" );
      ringtoneFilter.addAction( "com.VALREDEX.musicayletras.insurance.SetRingtoneService.ERROR" );
      ringtoneFilter.addCategory( Intent.CATEGORY_DEFAULT );

      ringtoneReceiver = new SetRingtoneReceiver();
      if( ringtoneReceiver != null )
        {
        broadcastManager.registerReceiver( ringtoneReceiver, ringtoneFilter );
        }
      }

    if( playlistReceiver == null )
      {
      IntentFilter filter = new IntentFilter( "com.VALREDEX.musicayletras.insurance.Audio458242.PlaylistManager.broadcast.PLAYLIST_LOADED" );
      filter.addAction( "com.VALREDEX.musicayletras.insurance.Audio458242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
      filter.addAction( "com.VALREDEX.musicayletras.insurance.Audio458242.PlaylistManager.broadcast.PLAYLIST_SAVED" );
      filter.addAction( "com.VALREDEX.musicayletras.insurance.Audio458242.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
      filter.addAction( "com.VALREDEX.musicayletras.insurance.Audio458242.PlaylistManager.broadcast.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );

      playlistReceiver = new PlaylistManagerReceiver();
      if( playlistReceiver != null )
        {
        broadcastManager.registerReceiver( playlistReceiver, filter );
        }
      }

    // A service reference left from an earlier binding is used right away; without one, the area
    // shows no track until onServiceConnected.
    refreshPlaybackUi();
    }

  /**
   * Saves the playlist, stops the sync task, unbinds both services, unregisters the receivers and
   * drops cached views. The views are nulled because the lazy lookups find them again after
   * restart.
   */
  @Override
  protected void onStop()
    {
    super.onStop();

    // An expandable playlist is saved unless the manager is already saving.
    if( playlistExpandable && !Audio458242_PlaylistManager.isSaving( this ) )
      {
      savePlaylist();
      }
    if( cacheSyncTask != null )
      {
      cacheSyncTask.cancel( true );
      cacheSyncTask = null;
      }

    // Unbinding follows the binding request, not the connection, so a bind that never connected is
    // still released.
    if( serviceBinding )
      {
      unbindService( audioConnection );
      serviceBound = false;
      serviceBinding = false;
      }
    if( cacheBound )
      {
      unbindService( cacheConnection );
      cacheBound = false;
      }

    if( audioServiceReceiver != null )
      {
      broadcastManager.unregisterReceiver( audioServiceReceiver );
      audioServiceReceiver = null;
      }
    if( ringtoneReceiver != null )
      {
      broadcastManager.unregisterReceiver( ringtoneReceiver );
      ringtoneReceiver = null;
      }
    if( playlistReceiver != null )
      {
      broadcastManager.unregisterReceiver( playlistReceiver );
      playlistReceiver = null;
      }
    // The blinking stops while stopped; onServiceConnected starts it again for a paused track.
    stopBlinking();
    trackTitleView = null;
    seekBar = null;

    hideRefreshProgress();
    }

  /**
   * primary -1 means no toolbar colour, leaving the controls' background unchanged; secondary is
   * passed to applyColorTheme, where -1 likewise means derive from the theme.
   */
  @Override
  protected void onToolbarSwatchReady( int primary, int secondary )
    {
    if( primary != -1 )
      {
      toolbarColor = primary;

      LinearLayout layout = (LinearLayout) findViewById( R.id.music_controls );
      if( layout != null )
        {
        layout.setBackgroundColor( toolbarColor );
        }
      }
    applyColorTheme( secondary );
    }

  @Override
  protected void onUserLeaveHint()
    {
    }

  /**
   * The audio_main layout supplies the views looked up in onCreate, including the recycler, the
   * seek bar and the music controls stub.
   */
  @Override
  protected void setContentView()
    {
    setContentView( R.layout.audio_main );
    }

  /**
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive( Context context, Intent intent ) {
      String action = intent.getAction();
      if( !"com.VALREDEX.musicayletras.insurance.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
        "com.VALREDEX.musicayletras.insurance.SetRingtoneService.ERROR".equals( action );
      }
    }
  }

  /**
   * Installs playlists delivered by the manager. LOADED and EXPANDED both take the manager's
   * current playlist, reapply the saved modes, sync the service, refresh the list and indicators;
   * LOADED also saves the playlist and refreshes playback, EXPANDED hides the spinner. NOT_LOADED
   * falls back to expandPlaylist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive( Context context, Intent intent )
      {
      String action = intent.getAction();
      if( "com.VALREDEX.musicayletras.insurance.Audio458242.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
        {
        // Computed before the field is replaced, so the test compares the service's list with the
        // previous playlist: the service takes the new list if it had none or held the old one.
        boolean playlistMatch = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches( playlist ));

        RepeatMode repeatMode = getSavedRepeatMode();
        PlaylistOrder shuffleMode = getSavedShuffleMode();
        final Playlist currentPlaylist = Audio458242_PlaylistManager.getCurrentPlaylist();
        if( currentPlaylist != null ) {
          playlist = currentPlaylist;
          // Saved modes win over those stored with the loaded playlist.
          playlist.repeatMode = repeatMode; // May have been cached
          playlist.order = shuffleMode; // May have been cached
          // Syncing first lets the service keep its current track; refreshAdapter may then
          // auto-play.
          syncServicePlaylist( playlist );
          refreshAdapter();
          updateShuffleIndicator( getSavedShuffleMode() );
          updateRepeatIndicator( getSavedRepeatMode() );
          savePlaylist();
          if( playlistMatch ) {
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
          }
          refreshPlaybackUi();
          // A track paused on this list starts blinking again, since the new playlist replaced
          // what onServiceConnected had seen.
          if( (audioService != null) && isServiceTrackActive() )
            {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
              {
              if (blinkTimer != null)
                {
                blinkTimer.start();
                }
              }
            }
          }
        }
      else if( "com.VALREDEX.musicayletras.insurance.Audio458242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
        {
        // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
        expandPlaylist();
        }
      else if( "com.VALREDEX.musicayletras.insurance.Audio458242.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
        {
        boolean playlistMatch = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches( playlist ));

        RepeatMode repeatMode = getSavedRepeatMode();
        PlaylistOrder shuffleMode = getSavedShuffleMode();
        final Playlist currentPlaylist = Audio458242_PlaylistManager.getCurrentPlaylist();
        if( currentPlaylist != null ) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode; // May have been cached
          playlist.order = shuffleMode; // May have been cached
          syncServicePlaylist( playlist );
          refreshAdapter();
          updateShuffleIndicator( getSavedShuffleMode() );
          updateRepeatIndicator( getSavedRepeatMode() );
          if( playlistMatch ) {
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
          }
        }
        hideRefreshProgress();
        }
      else if( !"com.VALREDEX.musicayletras.insurance.Audio458242.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
               && "com.VALREDEX.musicayletras.insurance.Audio458242.PlaylistManager.broadcast.ERROR".equals( action ) )
        {
        // The STATUS extra must name a PlaylistStatus constant, or valueOf throws; only an
        // expansion error needs the spinner hidden, since loading and saving errors never showed
        // it.
        String statusText = intent.getStringExtra( "com.VALREDEX.musicayletras.insurance.PlaylistManager.extra.STATUS" );
        if( statusText != null ) {
          switch( PlaylistStatus.valueOf( statusText ) )
            {
            default:
            break;

            case ERROR_SAVING:
            case ERROR_LOADING:
            break;

            case ERROR_EXPANDING:
              hideRefreshProgress();
            break;
            }
          }
        }
      }
    }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive( Context context, Intent intent ) {}
  }

  /**
   * Updates the playback area from service broadcasts, ignoring all of them while the service
   * holds a playlist not matching this screen's.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive( Context context, Intent intent )
      {
      String action = intent.getAction();
      if( !isServiceTrackActive() )
        {
        return;
        }

      // The STATE extra must name an AudioService.PlaybackState constant; Enum.valueOf throws for
      // an unknown or missing name.
      if( "com.VALREDEX.musicayletras.insurance.broadcast.STATE_CHANGED".equals( action ) )
        {
        final String stateStr = intent.getStringExtra( "com.VALREDEX.musicayletras.insurance.extra.STATE" );
        intent.getIntExtra( "com.VALREDEX.musicayletras.insurance.extra.PLAYER_TYPE", 0 );
        // Playing refreshes everything and stops blinking; Preparing shows the new title and
        // resets the time; Paused shows play and starts blinking; Stopped resets the seek bar and
        // time and blanks a real title. After any state the rows are redrawn.
        switch( AudioService.PlaybackState.valueOf( stateStr ) )
          {
          default:
          break;

          case Playing:
            refreshPlaybackUi();
            updatePlayButtons( true );
            stopBlinking();
          break;

          case Preparing:
            if( audioService != null )
              {
              setTrackTitle( audioService.getCurrentTitle() );
              }
            updatePlayButtons( true );
            stopBlinking();
            if( seekBar != null )
              {
              seekBar.setProgress( 0 );
              }
            setCurrentTimeText( "0:00" );
            break;

          case Paused:
            updatePlayButtons( false );
            if( blinkTimer != null )
              {
              blinkTimer.start();
              }
            break;

          // The seek bar is looked up again because onStop clears the field.
          case Stopped:
            if (seekBar == null)
              {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
            if (seekBar != null)
              {
              seekBar.setProgress(0);
              }
            setCurrentTimeText("0:00");
            updatePlayButtons( false );
            stopBlinking();
            // A stopped track blanks a shown title but leaves the no-track label in place.
            if ((statusText != null) && !statusText.equals( getString( R.string.no_track ))) {
              setTrackTitle("");
            }
            break;
          }

        final RecyclerView.Adapter adapter = recycler.getAdapter();
        if( adapter != null )
          {
          adapter.notifyDataSetChanged();
          }
        }
      else if( "com.VALREDEX.musicayletras.insurance.broadcast.POSITION_CHANGED".equals( action ) )
        {
        // Moves the seek bar and time text to the reported position, in the same units as the
        // service's getPosition.
        if( seekBar != null )
          {
          int position = intent.getIntExtra( "com.VALREDEX.musicayletras.insurance.extra.SEEK_POSITION", 0 );
          seekBar.setProgress( position );
          setCurrentTimeText( TimeFormatter.format( position ) );
          }
        }
      else if( "com.VALREDEX.musicayletras.insurance.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
        {
        // An empty now-playing text shows the no-track label. While stopped with a real title
        // shown, the text is blanked instead, matching the Stopped branch above.
        String nowPlaying = intent.getStringExtra( "com.VALREDEX.musicayletras.insurance.extra.NOW_PLAYING_TEXT" );
        if( (nowPlaying == null) || (nowPlaying.length() == 0) )
          {
          nowPlaying = getString( R.string.no_track );
          }
        else if( (audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals( getString( R.string.no_track ) ) )
          {
          nowPlaying = "";
          }
        setTrackTitle( nowPlaying );
        }
      else if( !"com.VALREDEX.musicayletras.insurance.broadcast.TRACK_CHANGED".equals( action )
               && "com.VALREDEX.musicayletras.insurance.broadcast.ERROR".equals( action ) )
        {
        // A reported error message replaces the title; without a message the title stays.
        String errorMessage = intent.getStringExtra( "com.VALREDEX.musicayletras.insurance.extra.ERROR_MESSAGE" );
        if( errorMessage != null )
          {
          setTrackTitle( errorMessage );
          }
        }
      }
    }

  /**
   * Reconciles cache records with the playlist on a background thread, reading the activity's
   * fields directly; activity must be set before execute. Pinned files stay pinned only on wifi
   * with the file present, downloaded files become pinned under the same rule or drop to NONE,
   * queued tracks start downloading when allowed, and stale PLAYING or STREAMING marks become
   * STOPPED. The current track's record follows the service's state.
   */
  final class CacheSyncTask extends AsyncTask
    {
    /**
     * Set by startTrackInfoTask before execute; every step below reads through it.
     */
    Audio458242 activity;

    @Override
    protected final Object doInBackground( Object[] params )
      {
      Playlist playlist = activity.playlist;
      boolean updated = false;
      if( (playlist != null) && (activity.audioCacheService != null) )
        {
        // Both network checks are read once per pass, so every track is judged under the same
        // conditions.
        boolean wifi = NetworkChecker.isWifi();
        boolean autoQueue = NetworkChecker.canDownload();
        if( activity.audioService != null )
          {
          boolean playlistMatch = activity.playlist.matches( activity.audioService.getPlaylist() );
          // When the service plays another list, AudioItem.empty() stands as the current item, so
          // no track of this list is treated as current.
          AudioItem currentItem = playlistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for( int i = 0; (i < count) && !isCancelled(); i++ )
            {
            AudioItem item = activity.playlist.getItem( i );
            if( item == null )
              {
              continue;
              }
            String uri = item.uri;
            boolean isCurrent = item.isSameAs( currentItem );
            if( activity.audioCacheService.isTracked( uri ) )
              {
              CacheItem cacheItem = activity.audioCacheService.getItem( uri );
              // A pinned record loses its pin unless on wifi with the file present; for example, a
              // pinned track whose file was deleted is unpinned and marked updated.
              if( cacheItem.pinned )
                {
                if( !(wifi && activity.cacheFileExists( cacheItem.filePath )) )
                  {
                  activity.audioCacheService.setPinned( uri, false );
                  updated = true;
                  }
                }
              else if( cacheItem.status == CacheItem.Status.DOWNLOADED )
                {
                // A downloaded, unpinned record with its file present on wifi is pinned; without
                // wifi or the file it is reset to NONE.
                if( wifi && activity.cacheFileExists( cacheItem.filePath ) )
                  {
                  activity.audioCacheService.setPinned( uri, true );
                  }
                else
                  {
                  activity.audioCacheService.setStatus( uri, CacheItem.Status.NONE );
                  }
                updated = true;
                }
              CacheItem.Status status = cacheItem.status;
              // Queued cacheable tracks that are not live start downloading only when
              // NetworkChecker.canDownload allows it.
              if( autoQueue && ( status == CacheItem.Status.QUEUED ) )
                {
                if( item.isCacheable() && !item.stream.isLive() )
                  {
                  activity.audioCacheService.downloadFile( item.uri );
                  }
                }
              else if( ( ( status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING) ) && (!playlistMatch || !isCurrent) )
                {
                // Any PLAYING or STREAMING mark on a track that is not the service's current one
                // is downgraded to STOPPED.
                activity.audioCacheService.setStatus( uri, CacheItem.Status.STOPPED );
                updated = true;
                }
              }
            // The current track's record follows the service: STREAMING or PLAYING while playing,
            // PAUSED while paused; in any other state the record is left as it is.
            if( playlistMatch && isCurrent )
              {
              CacheItem.Status newStatus;
              if( activity.audioService.isPlaying() )
                {
                newStatus = activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                }
              else
                {
                if( !activity.audioService.isPaused() )
                  {
                  continue;
                  }
                newStatus = CacheItem.Status.PAUSED;
                }
              activity.audioCacheService.setStatus( uri, newStatus );
              updated = true;
              }
            }
          }
        else
          {
          // Without a service there is no current track, so only the pin and download rules are
          // applied.
          int count = activity.playlist.size();
          for( int i = 0; (i < count) && !isCancelled(); i++ )
            {
            AudioItem item = activity.playlist.getItem( i );
            if( item != null )
              {
              String uri = item.uri;
              if( activity.audioCacheService.isTracked( uri ) )
                {
                CacheItem cacheItem = activity.audioCacheService.getItem( uri );
                if( cacheItem.pinned )
                  {
                  if( wifi && activity.cacheFileExists( cacheItem.filePath ) )
                    {
                    continue;
                    }
                  activity.audioCacheService.setPinned( uri, false );
                  }
                else
                  {
                  // Unpinned records that are not DOWNLOADED are left alone.
                  if( cacheItem.status != CacheItem.Status.DOWNLOADED )
                    {
                    continue;
                    }
                  if( wifi && activity.cacheFileExists( cacheItem.filePath ) )
                    {
                    activity.audioCacheService.setPinned( uri, true );
                    }
                  else
                    {
                    activity.audioCacheService.setStatus( uri, CacheItem.Status.NONE );
                    }
                  }
                updated = true;
                }
              }
            }
          }
        }

      // The result reports whether any record changed, which decides the redraw in onPostExecute.
      return new Boolean( updated );
      }

    @Override
    protected final void onCancelled()
      {
      }

    @Override
    protected final void onPostExecute( Object result )
      {
      // Rows are redrawn on the UI thread only when the pass finished without cancellation and
      // changed at least one record.
      if( !isCancelled() && ((Boolean) result).booleanValue() && (activity.recycler != null) )
        {
        final RecyclerView.Adapter adapter = activity.recycler.getAdapter();
        if( adapter != null )
          {
          adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
