/*
 * Runnable for one Audio491873 screen and AudioItem; running it ends the wait like the result
 * callback does, but fills no tag fields.
 */
package com.VALREDEX.musicayletras.insurance;

/**
 * Fallback that opens the track info dialog with only the item's title and description.
 */
final class Audio491873_InfoFallback implements Runnable {
    final Audio491873 audio;
    final AudioItem item;
    
    Audio491873_InfoFallback(final Audio491873 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Unlike the result callback, metadataTask and pendingTrack are not cleared here.
        this.audio.removeDialog(Audio491873.DIALOG_WAIT_FOR_TRACK);
        this.audio.stopBlinking();
        // The list refresh comes first, before the values below are assigned.
        this.audio.refreshAdapter();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateRefreshMenu();
        // Set, like every trackInfo field, before showDialog so the dialog opens on this item.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio491873.DIALOG_TRACK_INFO);
    }
}
