/*
 * Result handler for one AudioItem's tag read on an Audio491873 screen. It ends the pending
 * request and copies the item's title and description, plus any tags, into the screen's trackInfo
 * fields. It then opens DIALOG_TRACK_INFO once every field is set.
 */
package com.VALREDEX.musicayletras.insurance;

final class Audio491873_InfoCallback implements TrackInfoCallback
{
    final Audio491873 audio;
    final AudioItem item;
    
    Audio491873_InfoCallback(final Audio491873 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // The request is over, as in the owner's showTrackInfo.
        this.audio.metadataTask = null;
        this.audio.pendingTrack = null;
        // removeDialog discards the wait dialog entirely, so a later showDialog of it builds a
        // fresh one.
        this.audio.removeDialog(Audio491873.DIALOG_WAIT_FOR_TRACK);
        this.audio.stopBlinking();
        // The title comes from the item, never from the tags.
        this.audio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog. Artist, album and year are blank in that case.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // This field is always cleared here, whatever the result holds.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateRefreshMenu();
        this.audio.showingTrackInfo = true;
        // Here the list refresh runs after the refresh item is updated. The fallback runnable
        // refreshes the list before it assigns the fields.
        this.audio.refreshAdapter();
        // Opened last, after every trackInfo field and showingTrackInfo are set.
        this.audio.showDialog(Audio491873.DIALOG_TRACK_INFO);
    }
}
