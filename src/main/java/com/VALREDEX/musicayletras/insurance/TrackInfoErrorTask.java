package com.VALREDEX.musicayletras.insurance;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. No track info field changes and blinking is not stopped.
 */
final class TrackInfoErrorTask
        implements Runnable {

    final Audio458242 owner;

    TrackInfoErrorTask(Audio458242 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(
                owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).
                show();
    }

}
