/*
 * Checks how a Playlist moves its current index at the two ends under the repeat modes, and how
 * its lookups answer. Lookups are tested with indexes out of range, an unset current index, null
 * and other playlists. The playlist helper builds every fixture, so each test starts from a fresh
 * playlist with no current index.
 */
package com.VALREDEX.musicayletras.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlaylistTest {

    /**
     * Each item is given the same string as its first and its third argument (the uri), so indexOf
     * and the subset checks can find items by that string.
     */
    private static Playlist playlist(String id, String... uris) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        for (String uri : uris) {
            playlist.items.add(new AudioItem(uri, "", uri, AudioItem.StreamType.REMOTE));
        }
        return playlist;
    }

    @Test
    public void moveRulesAtTheEnds() {
        Playlist playlist = playlist("p", "a", "b");
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // From index 1 of 2 under ONE_TRACK, a MANUAL advance passes the end to -1 instead of
        // replaying track 1 or wrapping to 0.
        playlist.moveToNext(Playlist.AdvanceType.MANUAL);    // a listener's next leaves the repeated track
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.moveToPrevious();                           // stays on the first
        assertEquals(0, playlist.getCurrentIndex());
        playlist.moveToPrevious();
        assertEquals(0, playlist.getCurrentIndex());
        // With ALL_TRACKS, previous from index 0 wraps to size - 1, here 1; without repeat it
        // stayed at 0 above.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.moveToPrevious();                           // wraps to the last
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void queriesAnswerForBadIndexesAndOtherPlaylists() {
        Playlist playlist = playlist("p", "a", "b");
        assertNull(playlist.getItem(2));
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getCurrentItem());
        assertEquals(1, playlist.indexOf("b"));
        assertEquals(-1, playlist.indexOf("c"));
        // An index is playable only once a current index is set; before that even index 0 is
        // refused.
        assertFalse(playlist.isPlayableIndex(0));
        playlist.setCurrentIndex(0);
        assertTrue(playlist.isPlayableIndex(0));

        assertFalse(playlist.matches(null));
        // Two playlists match on the same id even when their items differ, and do not match on a
        // different id even when the items are the same.
        assertTrue(playlist.matches(playlist("p")));
        assertFalse(playlist.matches(playlist("q", "a", "b")));
        assertTrue(playlist("q", "b").isSubsetOf(playlist));
        assertFalse(playlist("q", "b", "c").isSubsetOf(playlist));
        assertTrue(AudioItem.isSameTrack(playlist.getItem(0), playlist("q", "a").getItem(0)));
        assertFalse(AudioItem.isSameTrack(playlist.getItem(0), null));
    }
}
