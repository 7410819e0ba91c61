package com.VALREDEX.musicayletras.insurance;

final class Audio491875$17
    implements TrackInfoCallback
{
    final Audio491875 audio;
    final AudioItem item;

    Audio491875$17(Audio491875 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The display is cleared before the fields are filled. A null trackinfo blanks artist,
        // album and year instead of keeping earlier values.
        audio.removeDialog(3);
        audio.clearTrackDisplay();
        audio.trackTitle = item.title;
    
        if(trackinfo != null)
        {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackYear = trackinfo.year;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.updateTrackView();
        // Set before refreshTrackInfo and showDialog(2) run.
        audio.showingTrackInfo = true;
        audio.refreshTrackInfo();
        audio.showDialog(2);
    }
}
