/*
 * Runnable bound to one Audio491877 screen that ends its track info wait with a long toast instead
 * of the info dialog.
 */
package com.VALREDEX.musicayletras.insurance;

import android.widget.Toast;

final class Audio491877_InfoErrorTask
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(Audio491877.GET_TRACK_INFO_DIALOG_ID);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio491877_InfoErrorTask(Audio491877 owner)
    {
        this.owner = owner;
    }

    final Audio491877 owner;
}
