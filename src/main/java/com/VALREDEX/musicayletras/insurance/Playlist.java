package com.VALREDEX.musicayletras.insurance;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The ordered tracks of one screen. The list order is what the screen shows; in SHUFFLE order the
 * tracks play in a shuffled play order instead. The current index is a list index, -1 for none.
 */
public class Playlist {

    public enum PlaylistOrder {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ExpandMode {AUTOMATIC}

    /**
     * MANUAL is the listener's next, AUTOMATIC the end of a track.
     */
    public enum AdvanceType {MANUAL, AUTOMATIC}

    private static Random random = new Random();

    String id;
    /**
     * The playlist's root path; its asset tracks live in the asset folder of that name.
     */
    String name;
    String folder;
    PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    final List<AudioItem> items = new ArrayList<>();
    private List<Integer> playOrder;
    private int currentIndex = -1;

    /**
     * Starts a fresh random sequence for the next shuffles.
     */
    static void touch() {
        random = new Random();
    }

    public int size() {
        return items.size();
    }

    public boolean hasIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        return hasIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * True for the row the playlist is on, which is the one a pause, stop or scrub acts on.
     */
    public boolean isPlayableIndex(int index) {
        return hasIndex(index) && (index == currentIndex);
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if ((uri != null) && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same logical playlist: the same id, whatever its tracks.
     */
    public boolean matches(Playlist other) {
        return (other != null) && (id != null) && id.equals(other.id);
    }

    public boolean isIdentical(Object other) {
        return this == other;
    }

    /**
     * True when each track of this playlist is in the other one.
     */
    public boolean isSubsetOf(Playlist other) {
        if (other == null) {
            return false;
        }
        for (AudioItem item : items) {
            if (other.indexOf(item.uri) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new play order that starts with the current track, so the rest follow at random.
     */
    public void shuffle() {
        playOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            playOrder.add(i);
        }
        Collections.shuffle(playOrder, random);
        if (hasIndex(currentIndex)) {
            playOrder.remove((Integer) currentIndex);
            playOrder.add(0, currentIndex);
        }
    }

    private List<Integer> getPlayOrder() {
        if (order != PlaylistOrder.SHUFFLE) {
            List<Integer> sequence = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                sequence.add(i);
            }
            return sequence;
        }
        if ((playOrder == null) || (playOrder.size() != items.size())) {
            shuffle();
        }
        return playOrder;
    }

    /**
     * Goes to the next track in play order. At the end of a track ONE_TRACK stays on it; past the
     * last track ALL_TRACKS starts over and OFF leaves no current track (-1).
     */
    public void moveToNext(AdvanceType type) {
        if ((type == AdvanceType.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && hasIndex(currentIndex)) {
            return;
        }
        List<Integer> sequence = getPlayOrder();
        int position = sequence.indexOf(currentIndex) + 1;
        if (position >= sequence.size()) {
            position = (repeatMode == RepeatMode.ALL_TRACKS) ? 0 : -1;
        }
        currentIndex = (position >= 0) && (position < sequence.size()) ? sequence.get(position) : -1;
    }

    /**
     * Goes back one track in play order; before the first, ALL_TRACKS wraps to the last and the
     * other modes stay on the first.
     */
    public void moveToPrevious() {
        List<Integer> sequence = getPlayOrder();
        if (sequence.isEmpty()) {
            currentIndex = -1;
            return;
        }
        int position = sequence.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = (repeatMode == RepeatMode.ALL_TRACKS) ? sequence.size() - 1 : 0;
        }
        currentIndex = sequence.get(position);
    }

    /**
     * Builds a playlist from a screen's four track arrays: files (asset paths or URLs), titles,
     * descriptions and track types (asset, remote, live or playlist).
     */
    static class PlaylistExpander {

        String storageKey;
        String id;
        ExpandMode expandMode;
        PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        private Context context;
        private final List<AudioItem> items = new ArrayList<>();

        PlaylistExpander(Context context) {
            this.context = context;
        }

        PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
            return this;
        }

        void addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], descriptions[i], files[i],
                        AudioItem.StreamType.valueOf(types[i].toUpperCase(Locale.US))));
            }
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = storageKey;
            playlist.folder = storageKey;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }
    }
}
