package com.VALREDEX.musicayletras.insurance;

final class Audio491877$17
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The request is over, as in the owner's showTrackInfo.
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.removeDialog(3);
        owner.resetTimeIndicator();
        owner.trackInfoTitle = item.title;
        // When no track info is returned, artist, album and year are blanked rather than keeping
        // earlier values.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The fields are filled before showDialog(2), so the dialog opens with this track's data.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showRefreshProgress();
        owner.showingTrackInfo = true;
        owner.refreshPlaylistView();
        owner.showDialog(2);
    }

    Audio491877$17(Audio491877 audio491877, AudioItem audioitem)
    {
        owner = audio491877;
        item = audioitem;
    }

    final Audio491877 owner;
    final AudioItem item;
}
