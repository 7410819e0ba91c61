/*
 * Runnable that holds one Audio491873 screen; it acts only on the wait dialog and a toast.
 */
package com.VALREDEX.musicayletras.insurance;

import android.widget.Toast;

/**
 * Failure path: closes the pending dialog and shows a toast, and no track info dialog opens.
 */
final class Audio491873_InfoErrorTask implements Runnable
{
    final Audio491873 audio;
    
    Audio491873_InfoErrorTask(final Audio491873 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        // metadataTask, pendingTrack and the trackInfo fields keep their values, unlike in the
        // result callback.
        this.audio.removeDialog(Audio491873.DIALOG_WAIT_FOR_TRACK);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
