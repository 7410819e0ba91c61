/*
 * Reads the player kind stored by name under "player_type", falling back to STREAM; a stored name
 * that matches no PlayerType makes valueOf throw.
 */
package com.VALREDEX.musicayletras.insurance;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The listener's playback preferences.
 */
public class PodcastPreferences {

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
