/*
 * Receives the tag-read result for one AudioItem on an Audio491877 screen, ends its pending
 * request and opens TRACK_INFO_DIALOG_ID filled from the item and the tags.
 */
package com.VALREDEX.musicayletras.insurance;

final class Audio491877_InfoCallback
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The request is over, as in the owner's showTrackInfo.
        owner.infoTask = null;
        owner.pendingItem = null;
        // removeDialog drops the wait dialog, so a later showDialog builds it anew.
        owner.removeDialog(Audio491877.GET_TRACK_INFO_DIALOG_ID);
        owner.resetTimeIndicator();
        // Title and description come from the item, never from the tags.
        owner.trackInfoTitle = item.title;
        // When no track info is returned, artist, album and year are blanked rather than keeping
        // earlier values.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The fields are filled before showDialog(TRACK_INFO_DIALOG_ID), so the dialog opens with this track's data.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showRefreshProgress();
        // Set before refreshPlaylistView, which runs here after the fields are filled, the reverse
        // of the fallback's order.
        owner.showingTrackInfo = true;
        owner.refreshPlaylistView();
        owner.showDialog(Audio491877.TRACK_INFO_DIALOG_ID);
    }

    Audio491877_InfoCallback(Audio491877 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    final Audio491877 owner;
    final AudioItem item;
}
