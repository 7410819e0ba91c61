/*
 * Adds a capability query to MediaPlayer, so callers can ask supports(SEEK_TO) before they offer a
 * seek bar.
 */
package com.VALREDEX.musicayletras.insurance;

import android.media.MediaPlayer;

/**
 * The playback service's MediaPlayer, which also tells what the loaded track allows.
 */
public class PlayerControl extends MediaPlayer {

    public enum Capability {SEEK_TO}

    /**
     * Seeking needs a track of known length: a live stream has none.
     */
    public boolean supports(Capability capability) {
        // MediaPlayer's getDuration() returns -1 when no duration is known, which makes SEEK_TO
        // unsupported.
        return (capability == Capability.SEEK_TO) && (getDuration() > 0);
    }
}
