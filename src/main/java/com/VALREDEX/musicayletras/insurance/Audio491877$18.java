package com.VALREDEX.musicayletras.insurance;

final class Audio491877$18
    implements Runnable
{

    @Override
    public final void run()
    {
        // This path has no lookup result, so only the item's title and description are shown and
        // every other field is blanked.
        owner.removeDialog(3);
        owner.resetTimeIndicator();
        owner.refreshPlaylistView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showRefreshProgress();
        owner.showingTrackInfo = true;
        // Opens only after all fields have been reset.
        owner.showDialog(2);
    }

    Audio491877$18(Audio491877 audio491877, AudioItem audioitem)
    {
        owner = audio491877;
        item = audioitem;
    }

    final Audio491877 owner;
    final AudioItem item;
}
