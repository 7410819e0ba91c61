/*
 * Holds one screen's track list together with its order, repeat mode and current position, and
 * moves that position through the tracks. Navigation reads a play order: either the list indexes
 * in sequence, or a shuffled list cached in playOrder and redrawn when its size no longer matches
 * the items. PlaylistExpander builds a Playlist from string arrays or expanded M3U lists, and
 * PlaylistFileIO saves and restores one as JSON. Both write the package-private fields directly
 * rather than through setters.
 */
package com.VALREDEX.musicayletras.insurance;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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

    /**
     * Shared by all playlists; touch() replaces it.
     */
    private static Random random = new Random();

    /**
     * Compared by matches(); a null id never matches anything.
     */
    String id;
    /**
     * The playlist's root path; its asset tracks live in the asset folder of that name.
     */
    String name;
    String folder;
    /**
     * Header fields the managers copy from a playlist to its expansion; they are saved with it.
     */
    String version;
    String format;
    String source;
    String options;
    PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * In list order. currentIndex, the adapter rows and the entries of playOrder all refer to
     * indexes in this list.
     */
    final List<AudioItem> items = new ArrayList<>();
    /**
     * Null until the first shuffle. getPlayOrder redraws it whenever its size differs from items,
     * so adding or removing tracks forces a new shuffle.
     */
    private List<Integer> playOrder;
    /**
     * -1 or an index into items. setCurrentIndex does not check the range, so readers go through
     * hasIndex or getItem.
     */
    private int currentIndex = -1;

    /**
     * Starts a fresh random sequence for the next shuffles.
     */
    static void touch() {
        random = new Random();
    }

    /**
     * True when the track arrays hold a remote playlist entry, which a manager expands.
     */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Stops at the shorter array, so a type without a matching file is ignored; only the types
        // decide the answer.
        for (int i = 0; (i < types.length) && (i < files.length); i++) {
            // Compared ignoring case, so "playlist" and "PLAYLIST" both count.
            if (AudioItem.StreamType.PLAYLIST.name().equalsIgnoreCase(types[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean hasIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        // An index out of range, -1 included, gives null instead of throwing.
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
            // A null uri matches nothing and gives -1. When a uri appears more than once, the
            // first match wins.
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
        // Compares references, unlike matches(), which compares ids.
        return this == other;
    }

    /**
     * True when each track of this playlist is in the other one.
     */
    public boolean isSubsetOf(Playlist other) {
        if (other == null) {
            return false;
        }
        // Compares by uri, so an empty playlist is a subset of any non-null playlist.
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
        // For example, four tracks with current track 2 may shuffle to [3,2,0,1], which the next
        // lines turn into [2,3,0,1].
        Collections.shuffle(playOrder, random);
        if (hasIndex(currentIndex)) {
            // The cast makes remove take a value rather than a position; without it the element at
            // position currentIndex would be removed instead.
            playOrder.remove((Integer) currentIndex);
            playOrder.add(0, currentIndex);
        }
    }

    private List<Integer> getPlayOrder() {
        if (order != PlaylistOrder.SHUFFLE) {
            // A new identity order is built on every call, so SEQUENTIAL mode never touches
            // playOrder.
            List<Integer> sequence = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                sequence.add(i);
            }
            return sequence;
        }
        // Reshuffles lazily: on first use in SHUFFLE, or when the track count no longer matches.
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
        // Only an automatic advance repeats a track; a MANUAL next under ONE_TRACK moves on as
        // usual.
        if ((type == AdvanceType.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && hasIndex(currentIndex)) {
            return;
        }
        List<Integer> sequence = getPlayOrder();
        // A current index of -1, or one missing from the order, makes indexOf return -1, so
        // position is 0 and play starts at the first track in play order.
        int position = sequence.indexOf(currentIndex) + 1;
        if (position >= sequence.size()) {
            // For example, with order [2,0,1] on track 1, position is 3. ALL_TRACKS wraps to
            // position 0, which is track 2; the other modes end at -1. An empty playlist also ends
            // at -1.
            position = (repeatMode == RepeatMode.ALL_TRACKS) ? 0 : -1;
        }
        // This check covers the wrap to 0 on an empty order, where sequence.get(0) would throw.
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
        // For example, with order [2,0,1] on track 2, position is -1, which gives track 1 under
        // ALL_TRACKS and keeps track 2 otherwise. With no current track, indexOf gives -1 and
        // position -2, which falls back the same way.
        int position = sequence.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = (repeatMode == RepeatMode.ALL_TRACKS) ? sequence.size() - 1 : 0;
        }
        currentIndex = sequence.get(position);
    }

    /**
     * Builds a playlist from a screen's four track arrays: files (asset paths or URLs), titles,
     * descriptions and track types (asset, remote, live or playlist). expand() also replaces each
     * remote playlist entry by the tracks of the M3U list it names; it can be cancelled.
     */
    static class PlaylistExpander {

        String storageKey;
        String id;
        ExpandMode expandMode;
        PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String version;
        String format;
        String source;
        String options;

        /**
         * Filled in array order. expand() edits this list in place, and build() copies it.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These flags are volatile so that another thread can poll progress and set cancelled
         * while expand() runs.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        /**
         * A screen's expander; its tracks come from withResources.
         */
        PlaylistExpander(Context context) {
        }

        /**
         * The name is the playlist's root path, so it is the storage key of the expansion.
         */
        PlaylistExpander(String id, String name) {
            this.id = id;
            this.storageKey = name;
        }

        PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
            return this;
        }

        void addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The loop is driven by files, so each of the other arrays needs at least as many
            // entries or it throws ArrayIndexOutOfBoundsException. An unknown type makes valueOf
            // throw IllegalArgumentException. Upper-casing with Locale.US keeps the match with the
            // constant names independent of the device language.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], descriptions[i], files[i],
                        AudioItem.StreamType.valueOf(types[i].toUpperCase(Locale.US))));
            }
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            // name and folder both take storageKey.
            playlist.name = storageKey;
            playlist.folder = storageKey;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.version = version;
            playlist.format = format;
            playlist.source = source;
            playlist.options = options;
            // The playlist gets its own list holding the same AudioItem objects, so later changes
            // to the expander's list do not alter it.
            playlist.items.addAll(items);
            return playlist;
        }

        /**
         * Adds the tracks, then fetches each remote playlist entry and puts its tracks in its
         * place. An entry that can't be fetched is dropped; the other tracks stay.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            addTracks(files, titles, descriptions, types);
            // running is set before started is cleared, so a poller never sees both flags false
            // while work remains.
            running = true;
            started = false;
            // Walks backwards, so replacing entry i with any number of tracks does not move the
            // entries still to visit, which all sit below i. After a cancel, the entries not yet
            // reached stay in the list as PLAYLIST items.
            for (int i = items.size() - 1; (i >= 0) && !cancelled; i--) {
                AudioItem entry = items.get(i);
                if (entry.stream == AudioItem.StreamType.PLAYLIST) {
                    // The entry is removed before the fetch, so a failed fetch leaves it out.
                    items.remove(i);
                    try {
                        items.addAll(i, fetchTracks(entry));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            running = false;
            return this;
        }

        /**
         * Reads an M3U list: each line not starting with '#' is a track URL (relative ones resolve
         * against the list's own URL), titled by the #EXTINF line before it, else by the entry.
         */
        private List<AudioItem> fetchTracks(AudioItem entry) throws IOException {
            URL url = new URL(entry.uri);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + entry.uri);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                List<AudioItem> tracks = new ArrayList<>();
                String title = null;
                String line;
                // A cancel ends the read early and returns the tracks found so far.
                while (((line = reader.readLine()) != null) && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The title is everything after the first comma, so "#EXTINF:215,Artist -
                        // Song" gives "Artist - Song". With no comma, indexOf returns -1 and the
                        // whole line is kept.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if ((line.length() > 0) && !line.startsWith("#")) {
                        tracks.add(new AudioItem((title != null) ? title : entry.title, entry.description,
                                new URL(url, line).toString(), AudioItem.StreamType.REMOTE));
                        // Reset so that each #EXTINF names only the next track.
                        title = null;
                    }
                }
                return tracks;
            } finally {
                connection.disconnect();
            }
        }

        Playlist toPlaylist() {
            // Each call builds a new Playlist from the current items.
            return build();
        }

        boolean isStarted() {
            return started;
        }

        boolean isRunning() {
            return running;
        }

        boolean isCancelled() {
            return cancelled;
        }

        void cancel() {
            cancelled = true;
        }
    }


    /**
     * Reads and writes a playlist as a JSON file in the app's files directory, with the time it
     * was saved. A read can be cancelled by setting state to CANCELLED; a write runs to its end.
     */
    static class PlaylistFileIO {

        enum LoaderState {IDLE, STARTED, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * volatile so that the read loop sees a cancel set by another thread.
         */
        volatile LoaderState state = LoaderState.IDLE;
        /**
         * When the file read was saved, in ms since the epoch.
         */
        long timestamp;

        /**
         * Given by the constructor for a write and replaced by a successful read; null when
         * neither has happened.
         */
        private Playlist playlist;

        PlaylistFileIO() {
        }

        PlaylistFileIO(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException for a bad one; after a
         * cancel it returns with no playlist read.
         */
        void read(Context context, String file) throws IOException {
            setState(LoaderState.STARTED);
            try {
                InputStream in = context.openFileInput(file);
                StringBuilder text = new StringBuilder();
                try {
                    setState(LoaderState.RUNNING);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    char[] buffer = new char[4096];
                    int count;
                    // Checks for a cancel before each 4096-char chunk, so a cancel stops the read
                    // between chunks.
                    while (!isCancelled() && ((count = reader.read(buffer)) != -1)) {
                        text.append(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // A cancelled read skips parsing and leaves playlist and timestamp as they were,
                // with state still CANCELLED.
                if (isCancelled()) {
                    return;
                }
                fromJson(new JSONObject(text.toString()));
                setState(LoaderState.DONE);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            } catch (JSONException | RuntimeException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Bad playlist file " + file, e);
            }
        }

        Playlist toPlaylist(Context context) {
            // Ignores the context and returns the playlist that was given or read, or null.
            return playlist;
        }

        void write(Context context, String file) throws IOException {
            setState(LoaderState.STARTED);
            try {
                // Set before serialising, so the saved value and this field agree.
                timestamp = System.currentTimeMillis();
                // The bytes are built before the file is opened. Opening with MODE_PRIVATE
                // truncates the file, so a JSON failure leaves the old file as it was.
                byte[] bytes = toJson().toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    setState(LoaderState.RUNNING);
                    out.write(bytes);
                } finally {
                    out.close();
                }
                setState(LoaderState.DONE);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        private JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            // org.json's put removes a key whose value is null, so null fields are left out and
            // come back as null through optString(key, null).
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            // Only these header fields and the tracks are stored; currentIndex, the play order and
            // the playback state are not saved.
            json.put("order", playlist.order.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("version", playlist.version);
            json.put("format", playlist.format);
            json.put("source", playlist.source);
            json.put("options", playlist.options);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("title", item.title);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("description", item.description);
                track.put("uri", item.uri);
                track.put("stream", item.stream.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private void fromJson(JSONObject json) throws JSONException {
            // Parsed into a fresh Playlist that is assigned only at the end, so a failure part-way
            // keeps the previous playlist. The result starts with current index -1 and Stopped.
            Playlist read = new Playlist();
            // timestamp, order, repeatMode and tracks are required, and so are each track's uri
            // and stream; a missing one makes the getter throw JSONException.
            timestamp = json.getLong("timestamp");
            read.id = json.optString("id", null);
            read.name = json.optString("name", null);
            read.folder = json.optString("folder", null);
            read.order = PlaylistOrder.valueOf(json.getString("order"));
            read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            read.version = json.optString("version", null);
            read.format = json.optString("format", null);
            read.source = json.optString("source", null);
            read.options = json.optString("options", null);
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
                        track.getString("uri"), AudioItem.StreamType.valueOf(track.getString("stream")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                read.items.add(item);
            }
            playlist = read;
        }

        /**
         * A cancel set from another thread is never overwritten.
         */
        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        boolean isStarted() {
            return state == LoaderState.STARTED;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
