package com.VALREDEX.musicayletras.insurance;

final class Audio491875$18
    implements Runnable
{
    final Audio491875 audio;
    final AudioItem item;

    Audio491875$18(Audio491875 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Unlike the result path, refreshPlaylistView runs here before the fields are filled and
        // before showingTrackInfo is set.
        audio.removeDialog(3);
        audio.resetTimeIndicator();
        audio.refreshPlaylistView();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showRefreshProgress();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
