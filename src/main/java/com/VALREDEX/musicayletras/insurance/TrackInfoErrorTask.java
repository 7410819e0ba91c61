package com.VALREDEX.musicayletras.insurance;

import android.widget.Toast;

/**
 * Closes DIALOG_GETTING_TRACK_INFO and shows a long toast. No track info field changes and blinking is not stopped.
 */
final class TrackInfoErrorTask
        implements Runnable {

    final Audio458242 owner;

    TrackInfoErrorTask(Audio458242 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio458242.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(
                owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).
                show();
    }

}
