/*
 * Robolectric tests that drive the Audio458242 screen through its list, player controls, menus,
 * dialogs and sound-setting flow. ScreenTestBase supplies the started screen, the AppHost and
 * helpers such as row, click, choose and trackInfo. Each test acts as a user would, then calls
 * host.settle or host.play so that service starts, background tasks and posted UI updates finish
 * before the assertions. Rows 0 and 1 are bundled tracks, row 3 a remote file and row 4 a live
 * stream.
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
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * The first screen's jobs, started as the launcher starts it. The media host that its playlist
 * names (localhost:8080) is this test's server, reached through a proxy selector.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio458242Test extends ScreenTestBase<Audio458242> {

    public Audio458242Test() {
        super(Audio458242.class);
    }

    @Test
    public void listShowsThePlaylistWithTheExpandedRemoteTracks() {
        assertEquals("Playlist", screen.getTitle());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Six rows once the remote entries are expanded; the now-playing title reads "No track"
        // until something plays.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Track 1", ((TextView) row(0).findViewById(R.id.title)).getText());
        assertEquals("Remote track 5", ((TextView) row(5).findViewById(R.id.title)).getText());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void tapPlaysATrackAndTheControlsFollow() {
        row(1).performClick();
        // Two seconds of clock let the player prepare and start; the 2:00 total comes from
        // AppHost's fixed 120_000 ms duration, which also sets the seek bar's maximum.
        host.play(2_000);
        assertTrue(player().isPlaying());
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("2:00", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(120_000, seekBar.getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(row(1).isActivated());

        // Calls the listener the way a user drag does, then settles so the seek reaches the player
        // and the current-time label reads 1:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60_000, true);
        host.settle();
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
        // Resuming is checked against the paused position, since play from there may only move
        // forward.
        int pausedAt = player().getPosition();
        click(R.id.play);
        assertTrue(player().isPlaying());
        assertTrue(player().getPosition() >= pausedAt);

        click(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track 1", text(R.id.track_title));

        // Stop is a menu item, not a button, and the player reports stopped only after a settle.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(player().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAcrossRestarts() {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // the repeat indicator cycles off, one track, all tracks, off
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // The menu sets repeat to one track after the indicator left it off, and that is the value
        // expected after the restart.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);

        // A full teardown and a fresh activity check that shuffle and repeat were stored, not just
        // held by the old screen.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio458242.class).setup();
        screen = controller.get();
        host.settle();
        // Rebuilding the menu makes its checked items reflect the restored modes.
        screen.invalidateOptionsMenu();
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        row(0).performClick();
        host.play(100);
        // The modes are read from the player once a track plays, so they reached it along with the
        // play request.
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, player().getPlaylistOrder());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
    }

    @Test
    public void trackInfoForABundledTrackARemoteFileAndALiveStream() {
        AlertDialog dialog = trackInfo(0);
        assertEquals("Track 1", dialogText(dialog, R.id.title_text));
        assertEquals("Bundled track", dialogText(dialog, R.id.description_text));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The shadow retriever returns these tags for row 3's exact URL; no album is added, so the
        // album text stays null.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8080/tracks/track4.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8080/tracks/track4.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        dialog = trackInfo(3);
        assertEquals("Artist", dialogText(dialog, R.id.artist_text));
        assertEquals("2001", dialogText(dialog, R.id.year_text));
        assertNull(dialogText(dialog, R.id.album_text));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Row 4 is the live stream; the assertions expect its served status to say online, 128
        // kbit/s and "Song on air".
        dialog = trackInfo(4);
        assertTrue(dialogText(dialog, R.id.title_text).endsWith("Song on air"));
        assertTrue(dialogText(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(dialogText(dialog, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void trackInfoSurvivesRecreation() {
        trackInfo(0);
        // recreate builds a new activity from the saved state, so the new screen must show the
        // dialog again.
        controller.recreate();
        screen = controller.get();
        host.settle();
        assertEquals("Track 1", dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void aRotationDoesNotReplayTheTrackThatTheLaunchAskedFor() {
        // launchPlaying starts the screen with a request to play row 1; after a stop, a rotation
        // must leave the player stopped, so the launch request is not acted on a second time.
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
        // While the screen is stopped, the paused time stays visible however much clock passes;
        // after the restart, two 500 ms steps must show different visibility, so the blink runs
        // again.
        controller.pause().stop();
        host.play(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        host.play(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        controller.restart().resume();
        host.play(500);
        int shown = time.getVisibility();
        host.play(500);
        assertNotEquals(shown, time.getVisibility());
    }

    @Test
    public void soundsAreSetThroughThePermissionDialogs() {
        // With the settings app-op refused, the screen first shows a dialog, and its positive
        // button leads to the system's write-settings screen.
        canWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(0, R.string.audio_context_menu_alarm_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        canWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Coming back from the settings screen with the app-op now allowed moves on to the storage
        // permission request, with request code 3.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        // The grant is made in the shadow as well as passed to onRequestPermissionsResult, so
        // later permission checks agree with the callback.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The service is only recorded as started, not run, so the test reads its extras straight
        // from the intent.
        Intent set = shadowOf(host.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(AppHost.P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Track 1", ((AudioItem) set.getParcelableExtra(AppHost.P + "SetRingtoneService.AUDIO_ITEM")).title);

        // with both permissions the notification sound is handed on at once
        screen.onContextItemSelected(contextItem(1, R.string.audio_context_menu_notification_sound));
        // Both grants from above still hold, so no dialog or request comes first.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, shadowOf(host.app).getNextStartedService().getIntExtra(AppHost.P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void liveStreamAndPhonelessRingtonesAreRefused() {
        canWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(4, R.string.audio_context_menu_ringtone);
        // A live stream has no file to copy, so it is refused with a toast naming the kind of
        // sound.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());

        // Without a phone the ringtone entry is left out of the context menu, while the alarm
        // entry stays.
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextItem(0, R.string.audio_context_menu_ringtone));
        assertNotNull(contextItem(0, R.string.audio_context_menu_alarm_sound));
    }

    @Test
    public void shareFromTheMenuAndTheContextMenu() {
        row(3).performClick();
        host.play(100);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The menu share names the playing remote track with its URL; the context-menu share of a
        // bundled track gives only its title.
        assertEquals("Listening to Remote track http://localhost:8080/tracks/track4.wav", share.getStringExtra(Intent.EXTRA_TEXT));

        choose(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Track 1", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void badRowIndexIsRefused() {
        MenuItem share = contextItem(0, R.string.audio_context_menu_share);
        // The item shares the real entries' group but has id 99, beyond the six rows; the screen
        // must toast an error and start nothing.
        MenuItem bad = new org.robolectric.fakes.RoboMenuItem(99);
        ((org.robolectric.fakes.RoboMenuItem) bad).setGroupId(share.getGroupId());
        screen.onContextItemSelected(bad);
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void refreshExpandsWithProgress() {
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // While refreshing, the refresh item carries a progress action view, which is removed once
        // the refresh finishes and the status reads SAVED.
        assertNotNull(refresh.getActionView());
        host.settle();
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio458242_PlaylistManager.readStatus(screen));
    }

    @Test
    public void cacheEntriesDownloadPlayAndDeleteARemoteTrack() {
        // A bundled track offers no cache entry.
        assertNull(contextItem(0, R.string.audio_context_menu_cache));
        // Stream on the remote track downloads it and plays from the cache, hence isStreaming is
        // false.
        choose(3, R.string.audio_context_menu_stream);
        host.play(100);
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = "http://localhost:8080/tracks/track4.wav";
        assertTrue(cache.isCached(uri));
        assertTrue(player().isPlaying());
        assertFalse(player().isStreaming());

        // Delete removes the download once the work settles.
        choose(3, R.string.audio_context_menu_delete);
        host.settle();
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        // Nothing has played yet in this test, so there is no current track to go to.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
