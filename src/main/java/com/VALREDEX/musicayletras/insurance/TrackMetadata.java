/*
 * An immutable snapshot of a live stream's server status, built once from already parsed values
 * and read through its package-level fields.
 */
package com.VALREDEX.musicayletras.insurance;

/**
 * A live stream's status as a SHOUTcast v1 server lists it: online (1) or offline (0), the
 * listener counts, the bitrate in kbit/s and the current stream title. empty() is the one shared
 * "no status" value; the screens tell it apart by reference.
 */
public class TrackMetadata {

    /**
     * All counters are zero and the title is empty, so code that reads a missing status sees
     * offline with no title instead of null; a parsed offline status with the same values is still
     * a different object from this one.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int totalListeners;
    final int bitrate;
    /**
     * Unlike the counters, the title is reached only through getStreamTitle.
     */
    private final String streamTitle;

    TrackMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
            int totalListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.totalListeners = totalListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * The title the stream is playing now; empty, never null, when there is none.
     */
    public String getStreamTitle() {
        return streamTitle;
    }
}
