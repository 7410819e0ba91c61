/*
 * A one-shot background read: doInBackground opens the first URL with MediaMetadataRetriever and
 * builds a TrackInfo from it, then onPostExecute passes the result, or null after any runtime
 * failure, to the callback.
 */
package com.VALREDEX.musicayletras.insurance;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file that is not a live stream, from its URL, and hands them to its
 * TrackInfoCallback on the main thread (null when the file can't be read).
 */
public class StreamMetadataTask extends AudioInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    public StreamMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers overload is the one that takes a network URL rather than a file path.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // The retriever is released on every path, success or failure, after TrackInfo has
                // copied its tags.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
