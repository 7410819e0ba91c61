package com.VALREDEX.musicayletras.insurance;

/**
 * Receives, on the main thread, the tags an AssetMetadataTask or a StreamMetadataTask read.
 */
public interface TrackInfoCallback {
    /**
     * The track's tags, or null when the track could not be read.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
