/*
 * Drives the Audio491877 screen under Robolectric through the screen, controller and host fields
 * it inherits. Each test clicks rows, buttons or menu items, then moves time on with host.play or
 * runs pending work with host.settle before it asserts. A test that rebuilds or recreates the
 * activity must read screen from controller again and settle, because the old reference points at
 * the destroyed instance. The tests on track info, caching and sounds check what the screen's
 * dialogs, services and started intents leave behind, and the status and statusRequests fields set
 * and count the live stream's status page.
 */
package com.VALREDEX.musicayletras.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio491877 screen's jobs, started as the launcher starts it, then its own rules: track info
 * shows what its helpers found, and the cache records are reconciled once both services are bound.
 * The media host its playlist names (localhost:8080) is this test's server, reached through a proxy
 * selector.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio491877Test extends ScreenTestBase<Audio491877> {

    /**
     * Tells ScreenTestBase which activity these tests drive.
     */
    public Audio491877Test() {
        super(Audio491877.class);
    }

    /**
     * The playlist entry at row 3 points to this URL. The metadata, share and cache tests key on
     * it, so it must match the playlist text exactly.
     */
    static final String REMOTE = "http://localhost:8080/tracks/track7.wav";

    @Test
    public void listShowsThePlaylistWithTheExpandedRemoteTracks() {
        assertEquals("Third playlist", screen.getTitle());
        // The expanded playlist must give six rows, 0 to 5, and the last one is a remote track.
        assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Track 1", ((TextView) row(0).findViewById(R.id.title)).getText());
        assertEquals("Remote track 5", ((TextView) row(5).findViewById(R.id.title)).getText());
        // Before any tap the now-playing line shows the "No track" text.
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void tapPlaysATrackAndTheControlsFollow() {
        row(1).performClick();
        // Moves time on 2,000 ms so the player starts. The total "2:00" is the track length in
        // minutes and seconds.
        host.play(2_000);
        assertTrue(player().isPlaying());
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("2:00", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(row(1).isActivated());

        // Fires the listener with fromUser set to true, as a drag would. 60,000 ms must seek the
        // player and show "1:00", so the bar's progress is in milliseconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60_000, true);
        host.settle();
        // Uses >= because playback can pass the seek point before the position is read.
        assertTrue(player().getPosition() >= 60_000);
        assertEquals("1:00", text(R.id.time_current));
    }

    @Test
    public void pauseResumePreviousNextAndStop() {
        row(0).performClick();
        host.play(3_000);
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player().isPlaying());

        // Next and previous move between rows 0 and 1 and update the title at once, with no settle
        // needed.
        click(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track 1", text(R.id.track_title));

        // the context menu's pause, stop and restart are offered for the playing row alone
        assertNull(contextItem(1, R.string.audio_context_menu_pause));
        choose(0, R.string.audio_context_menu_pause);
        assertTrue(player().isPaused());

        // Stop comes from the options menu and needs a settle before the player reports stopped.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(player().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAcrossRestarts() {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The menu sets repeat-all after the indicator set repeat-current, so the last choice is
        // the one that must be kept.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

        // Fully destroys the activity and builds a new one, so the modes must come from stored
        // settings and not from the old instance.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio491877.class).setup();
        screen = controller.get();
        host.settle();
        // Rebuilds the options menu so its checked states are read again from the restored modes.
        screen.invalidateOptionsMenu();
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        row(0).performClick();
        host.play(100);
        // Playing a track after the restart also hands both modes to the player.
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, player().getPlaylistOrder());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
    }

    @Test
    public void trackInfoShowsWhatWasFoundForABundledTrackARemoteFileAndALiveStream() {
        AlertDialog dialog = trackInfo(0);
        assertEquals("Track 1", dialogText(dialog, R.id.title_text));
        // A bundled track's info takes its description from the playlist, with no metadata lookup.
        assertEquals("Bundled track", dialogText(dialog, R.id.description_text));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Registers retriever metadata for REMOTE only. The year is never set, so the year field
        // must stay null.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        dialog = trackInfo(3);
        assertEquals("Artist", dialogText(dialog, R.id.artist_text));
        assertEquals("Album", dialogText(dialog, R.id.album_text));
        assertNull(dialogText(dialog, R.id.year_text));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        dialog = trackInfo(4);
        // For the live stream at row 4, the title joins the stream name and the current song with
        // a blank line. The shoutcast text begins with the online status and holds the listener
        // line formatted with 3 and 7.
        assertEquals("Live stream\n\nSong on air", dialogText(dialog, R.id.title_text));
        String shoutcast = dialogText(dialog, R.id.shoutcast_text);
        assertTrue(shoutcast.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(shoutcast.contains(screen.getString(R.string.metadata_current_listeners, 3, 7)));

        // Recreates the activity while the dialog is open. After settling, the dialog must come
        // back with the same text.
        controller.recreate();
        screen = controller.get();
        host.settle();
        assertEquals("Live stream\n\nSong on air", dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void aBadStatusPageIsNotAskedForAgain() {
        // The status page served for the live stream is replaced by plain HTML.
        status = "<html><body>not a status page</body></html>";
        AlertDialog dialog = trackInfo(4);
        assertEquals("Live stream", dialogText(dialog, R.id.title_text));
        assertNull(dialogText(dialog, R.id.shoutcast_text));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        status = STATUS;
        // Even with a good page restored, the info keeps the plain title and statusRequests stays
        // at 1, so the bad answer is remembered.
        assertEquals("Live stream", dialogText(trackInfo(4), R.id.title_text));
        assertEquals(1, statusRequests);
    }

    @Test
    public void progressWithoutATrackEndsWithAToast() {
        // Dialog 3 is the progress dialog. With no track to look up, it must close and a toast
        // explains why.
        screen.showDialog(3);
        host.settle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void aRotationDoesNotReplayTheTrackThatTheLaunchAskedFor() {
        // Starts the screen as if launched with a request to play row 1. After a stop and a
        // rotation, the saved state must stop that launch request from replaying the track.
        launchPlaying(1);
        assertEquals("Track 2", text(R.id.track_title));
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(player().isStopped());
        rotate();
        assertTrue(player().isStopped());
    }

    @Test
    public void aRotationWhileABundledTrackIsAskedForItsInfoShowsTheTrack() {
        // Choosing track info on row 0 must report the item as handled and start the lookup before
        // the recreate.
        assertTrue(screen.onContextItemSelected(contextItem(0, R.string.audio_context_menu_track_info)));
        controller.recreate();
        screen = controller.get();
        // Android shows the saved progress dialog again at once; Robolectric saves no managed dialog.
        screen.showDialog(3);
        host.settle();
        assertEquals("Track 1", dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void thePausedTimeBlinksOnlyWhileTheScreenIsStarted() {
        row(0).performClick();
        host.play(1_000);
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        // Once the screen is stopped, two 500 ms steps must both leave the paused time visible.
        controller.pause().stop();
        host.play(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        host.play(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        controller.restart().resume();
        host.play(500);
        int shown = time.getVisibility();
        host.play(500);
        // After a restart and resume, visibility must differ between two readings 500 ms apart,
        // which shows the blinking has resumed.
        assertNotEquals(shown, time.getVisibility());
    }

    @Test
    public void soundsAreSetThroughThePermissionDialogs() {
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        // Sets op 23 to errored for this uid and package. That makes the ringtone choice open the
        // write-settings screen first, once the dialog is confirmed.
        shadowOf(appOps).setMode(23, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(23, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Returning RESULT_OK with the op now allowed moves on to the storage permission request
        // with code 1. Granting it starts SetRingtoneService.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(host.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // The service intent carries the ringtone type, the row 0 item and the playlist's folder,
        // under keys that begin with AppHost.P.
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(AppHost.P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Track 1", ((AudioItem) set.getParcelableExtra(AppHost.P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio491877/playlist_885310_714959_491877", set.getStringExtra(AppHost.P + "SetRingtoneService.AUDIO_FOLDER"));
    }

    @Test
    public void shareFromTheMenuAndTheContextMenu() {
        row(3).performClick();
        host.play(100);
        shadowOf(screen).clickMenuItem(R.id.share);
        // Sharing from the options menu uses the current track, the remote row 3, and appends its
        // URL. Sharing row 0 from the context menu gives the title alone.
        assertEquals("Listening to Remote track " + REMOTE, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        choose(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Track 1", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsWithProgress() {
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item shows an action view while it runs. After settling the view is cleared
        // and the playlist status is SAVED.
        assertNotNull(refresh.getActionView());
        host.settle();
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio491877_PlaylistManager.readStatus(screen));
    }

    @Test
    public void cacheEntriesDownloadPlayAndDeleteARemoteTrack() {
        // Only the remote row offers caching. The bundled row 0 and the live row 4 do not.
        assertNull(contextItem(0, R.string.audio_context_menu_cache));
        assertNull(contextItem(4, R.string.audio_context_menu_cache));
        choose(3, R.string.audio_context_menu_stream);
        host.play(100);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Streaming row 3 caches the file and then plays it from the cache, so the player is
        // playing but not streaming.
        assertTrue(cache.isCached(REMOTE));
        assertTrue(player().isPlaying());
        assertFalse(player().isStreaming());

        choose(3, R.string.audio_context_menu_delete);
        host.settle();
        assertFalse(cache.isCached(REMOTE));
    }

    @Test
    public void cacheRecordsAreReconciledWhenBothServicesAreBound() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Marks REMOTE as PLAYING while nothing plays. A stop and restart cycle rebinds both
        // services, and the record must then be reset to STOPPED.
        cache.setStatus(REMOTE, CacheItem.Status.PLAYING);
        controller.pause().stop().restart().resume();
        host.settle();
        assertEquals(CacheItem.Status.STOPPED, cache.getItem(REMOTE).status);
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        // With nothing played yet, the menu item can only report that there is no current track.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
