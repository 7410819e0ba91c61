/*
 * Reads one asset's tags off the main thread into a TrackInfo and releases both the retriever and
 * the descriptor before the result is delivered.
 */
package com.VALREDEX.musicayletras.insurance;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from its AssetFileDescriptor and hands them to its
 * TrackInfoCallback on the main thread (null when the track can't be read).
 */
public class AssetMetadataTask extends AudioInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only files[0] is read; its start offset and length select the asset's byte range
            // within the descriptor's file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                // The descriptor is closed here on success and failure alike, so the caller must
                // not use it after execute.
                files[0].close();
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
