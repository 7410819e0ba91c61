/*
 * Holds the artist, album and year a MediaMetadataRetriever reports, read once in the constructor
 * so the caller can release the retriever right afterwards, as StreamMetadataTask does.
 */
package com.VALREDEX.musicayletras.insurance;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one track: artist, album and year, each null when the track has no such tag.
 */
public class TrackInfo {

    final String artist;
    final String album;
    final String year;

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        this.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        this.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        this.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
