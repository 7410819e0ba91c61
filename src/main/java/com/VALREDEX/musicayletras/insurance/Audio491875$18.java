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
        // Unlike the result path, refreshTrackInfo runs here before the fields are filled and
        // before showingTrackInfo is set.
        audio.removeDialog(3);
        audio.clearTrackDisplay();
        audio.refreshTrackInfo();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.updateTrackView();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
