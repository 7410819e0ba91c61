/*
 * Robolectric tests that first run on Audio491873 the same checks as the first screen's tests,
 * then the behaviour only this screen has: a pin entry for a running download, a live stream
 * without a status page that is not fetched again, a bundled track that cannot be opened, and a
 * stale cache record reset when the screen starts. The ScreenTestBase fields status and
 * statusRequests let a test change what the server returns and count the status fetches.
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
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The second screen's jobs, started as the launcher starts it, then the rules where it differs
 * from the first screen. Its playlist names the media host localhost:8080, which is this test's
 * server, reached through a proxy selector.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio491873Test extends ScreenTestBase<Audio491873> {

    public Audio491873Test() {
        super(Audio491873.class);
    }

    /**
     * Row 3's remote file, used both for the shadow tags and for the cache checks.
     */
    static final String REMOTE = "http://localhost:8080/tracks/track4.wav";

    @Test
    public void listShowsItsPlaylistWithTheExpandedRemoteTracks() {
        assertEquals("Second playlist", screen.getTitle());
        assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Track 1", ((TextView) row(0).findViewById(R.id.title)).getText());
        assertEquals("Remote track 5", ((TextView) row(5).findViewById(R.id.title)).getText());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void tapPlaysATrackAndTheSeekBarSeeks() {
        row(1).performClick();
        host.play(2_000);
        assertTrue(player().isPlaying());
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("2:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(row(1).isActivated());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60_000, true);
        host.settle();
        assertTrue(player().getPosition() >= 60_000);
        assertEquals("1:00", text(R.id.time_current));
    }

    @Test
    public void playPauseResumePreviousNextAndStop() {
        // Play with no current track starts the first row.
        click(R.id.play);
        assertEquals("Track 1", text(R.id.track_title));
        host.play(3_000);
        click(R.id.pause);
        assertTrue(player().isPaused());
        int pausedAt = player().getPosition();
        click(R.id.play);
        assertTrue(player().isPlaying());
        assertTrue(player().getPosition() >= pausedAt);

        click(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track 1", text(R.id.track_title));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(player().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatIndicatorsSetThePlayersModes() {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Two presses step repeat from off to one track and then to all tracks.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        row(0).performClick();
        host.play(100);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, player().getPlaylistOrder());
        // This screen is checked for ALL_TRACKS right away, while the first screen's test checks
        // ONE_TRACK after a restart.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
    }

    @Test
    public void trackInfoForABundledTrackARemoteFileAndALiveStream() {
        AlertDialog dialog = trackInfo(0);
        assertEquals("Track 1", dialogText(dialog, R.id.title_text));
        assertEquals("Bundled track", dialogText(dialog, R.id.description_text));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Only the album is set for this URL, so the artist text stays null.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        dialog = trackInfo(3);
        assertEquals("Album", dialogText(dialog, R.id.album_text));
        assertNull(dialogText(dialog, R.id.artist_text));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        dialog = trackInfo(4);
        assertTrue(dialogText(dialog, R.id.title_text).endsWith("Song on air"));
        // The listener line is expected to be built with 3 and 7 from the served status.
        assertTrue(dialogText(dialog, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 3, 7)));
    }

    @Test
    public void soundsAreHandedToTheRingtoneService() {
        // The app-op is allowed for this app's uid and package and the storage permission is
        // granted up front, so each choice goes straight to the service.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(23, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] titles = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        for (int i = 0; i < 3; i++) {
            // Rows 0 to 2 get ringtone, notification and alarm in turn; each choice starts the
            // service once, so each getNextStartedService call reads that choice's own intent.
            screen.onContextItemSelected(contextItem(i, titles[i]));
            Intent set = shadowOf(host.app).getNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
            assertEquals(types[i], set.getIntExtra(AppHost.P + "SetRingtoneService.RINGTONE_TYPE", 0));
            assertEquals("Track " + (i + 1), ((AudioItem) set.getParcelableExtra(AppHost.P + "SetRingtoneService.AUDIO_ITEM")).title);
            // AUDIO_FOLDER is the screen's asset folder, under which SetRingtoneService opens a
            // bundled track by its uri.
            assertEquals("Audio491873/playlist_885310_714959_491873", set.getStringExtra(AppHost.P + "SetRingtoneService.AUDIO_FOLDER"));
        }
    }

    @Test
    public void shareFromTheMenuAndTheContextMenu() {
        row(3).performClick();
        host.play(100);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote track " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));

        choose(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Track 1", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsWithProgress() {
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        host.settle();
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio491873_PlaylistManager.getStatus(screen));
    }

    @Test
    public void cacheEntriesDownloadPlayAndDeleteARemoteTrack() {
        assertNull(contextItem(0, R.string.audio_context_menu_cache));
        // Neither a bundled track nor the live stream offers caching.
        assertNull(contextItem(4, R.string.audio_context_menu_cache));
        choose(3, R.string.audio_context_menu_stream);
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(cache.isCached(REMOTE));
        assertTrue(player().isPlaying());
        assertFalse(player().isStreaming());

        choose(3, R.string.audio_context_menu_delete);
        assertFalse(cache.isCached(REMOTE));
        // After a delete, the cache entry downloads the track again.
        choose(3, R.string.audio_context_menu_cache);
        assertTrue(cache.isCached(REMOTE));
    }

    @Test
    public void currentRowPausesStopsAndGoesBackToTheStart() {
        // Pause is offered only on the current track's row: on no row before anything plays, and
        // not on row 1 while row 0 plays.
        assertNull(contextItem(0, R.string.audio_context_menu_pause));
        row(0).performClick();
        host.play(5_000);
        assertNull(contextItem(1, R.string.audio_context_menu_pause));
        // Scrub goes back to the start: after 5 s of play the position drops under 1 s.
        choose(0, R.string.audio_context_menu_scrub);
        assertTrue(player().getPosition() < 1_000);
        choose(0, R.string.audio_context_menu_pause);
        assertTrue(player().isPaused());
        choose(0, R.string.audio_context_menu_stop);
        assertTrue(player().isStopped());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRotationDoesNotReplayTheTrackThatTheLaunchAskedFor() {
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

    // Rules of this screen's own

    @Test
    public void keepTheDownloadPinsItWhereTheFirstScreenCancels() {
        // No cancel entry is offered for the download here; pin keeps it, so the track ends up
        // cached.
        assertNull(contextItem(3, R.string.audio_context_menu_stream_cancel));
        choose(3, R.string.audio_context_menu_pin);
        assertTrue(host.service(AudioCacheService.class).isCached(REMOTE));
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() {
        // With a body that is not a status page, the dialog falls back to the playlist's title and
        // shows no status text, after one fetch.
        status = "not a status page";
        AlertDialog dialog = trackInfo(4);
        assertEquals("Live stream", dialogText(dialog, R.id.title_text));
        assertNull(dialogText(dialog, R.id.shoutcast_text));
        assertEquals(1, statusRequests);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Asking again shows the playlist's description without a second fetch, so the screen
        // keeps the fact that this stream has no status page.
        dialog = trackInfo(4);
        assertEquals("A live stream on the media host", dialogText(dialog, R.id.description_text));
        assertEquals(1, statusRequests);
    }

    @Test
    public void aBundledTrackThatCannotBeOpenedShowsItsOwnTexts() {
        ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0).uri = "missing.wav";
        AlertDialog dialog = trackInfo(0);
        assertEquals("Track 1", dialogText(dialog, R.id.title_text));
        assertEquals("Bundled track", dialogText(dialog, R.id.description_text));
        assertNull(screen.pendingTrack);
    }

    @Test
    public void cacheSyncOnStartStopsAStalePlayingRecord() {
        controller.pause().stop();
        host.settle();
        // The remote entry is marked PLAYING while the screen is stopped and nothing plays; when
        // the screen starts again, its sync with the cache must set the entry back to STOPPED.
        host.service(AudioCacheService.class).setStatus(REMOTE, CacheItem.Status.PLAYING);
        controller.restart().resume();
        host.settle();
        assertEquals(CacheItem.Status.STOPPED, host.service(AudioCacheService.class).getItem(REMOTE).status);
    }
}
