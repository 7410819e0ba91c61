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
        // The request is over, as in the owner's showTrackInfo.
        audio.infoTask = null;
        audio.pendingItem = null;
        // The display is cleared before the fields are filled. A null trackinfo blanks artist,
        // album and year instead of keeping earlier values.
        audio.removeDialog(3);
        audio.resetTimeIndicator();
        audio.trackInfoTitle = item.title;
    
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showRefreshProgress();
        // Set before refreshPlaylistView and showDialog(2) run.
        audio.showingTrackInfo = true;
        audio.refreshPlaylistView();
        audio.showDialog(2);
    }
}
