package com.VALREDEX.musicayletras.insurance;

final class Audio491873$17 implements TrackInfoCallback
{
    final Audio491873 audio;
    final AudioItem item;
    
    Audio491873$17(final Audio491873 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio491873.hideLoadingDialog(this.audio);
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
        Audio491873.updateTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        // Here the reset runs after the views are updated. The fallback runnable resets before it
        // assigns the fields.
        Audio491873.resetTrackInfoFields(this.audio);
        this.audio.showDialog(2);
    }
}
