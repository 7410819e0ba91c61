/*
 * Runnable bound to one Audio491877 screen and AudioItem that ends the track info wait by opening
 * TRACK_INFO_DIALOG_ID with blank tag fields.
 */
package com.VALREDEX.musicayletras.insurance;

final class Audio491877_InfoFallback
    implements Runnable
{

    @Override
    public final void run()
    {
        // This path has no lookup result, so only the item's title and description are shown and
        // every other field is blanked.
        owner.removeDialog(Audio491877.GET_TRACK_INFO_DIALOG_ID);
        owner.resetTimeIndicator();
        // Refreshed before the fields are set, the reverse of the result callback's order;
        // infoTask and pendingItem are not cleared on this path.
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
        owner.showDialog(Audio491877.TRACK_INFO_DIALOG_ID);
    }

    Audio491877_InfoFallback(Audio491877 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    final Audio491877 owner;
    final AudioItem item;
}
