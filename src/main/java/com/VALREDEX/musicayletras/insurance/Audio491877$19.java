package com.VALREDEX.musicayletras.insurance;

import android.widget.Toast;

final class Audio491877$19
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Audio491877$19(Audio491877 audio491877)
    {
        owner = audio491877;
    }

    final Audio491877 owner;
}
