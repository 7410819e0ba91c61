package com.VALREDEX.musicayletras.insurance;

import android.widget.Toast;

final class Audio491875$19
    implements Runnable
{
    final Audio491875 audio;

    Audio491875$19(Audio491875 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is removed first. A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
