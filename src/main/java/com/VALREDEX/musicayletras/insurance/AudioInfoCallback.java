/*
 * Receives the finished track-info lookup for one AudioItem and shows its result. It clears the
 * owner's pending request, closes the waiting dialog and fills the owner's track info fields from
 * the item and the TrackInfo. It then refreshes the owner and opens DIALOG_TRACK_INFO.
 */
package com.VALREDEX.musicayletras.insurance;

/**
 * Fills the owner's track info fields and swaps DIALOG_GETTING_TRACK_INFO for DIALOG_TRACK_INFO.
 */
final class AudioInfoCallback
        implements TrackInfoCallback {

    final Audio458242 owner;
    final AudioItem item;

    AudioInfoCallback(Audio458242 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The request is over, as in the owner's onTrackInfoLoaded.
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.removeDialog(Audio458242.DIALOG_GETTING_TRACK_INFO);
        owner.stopBlinking();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings, overwriting whatever an
        // earlier lookup stored.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showRefreshProgress();
        owner.showingTrackInfo = true;
        owner.refreshAdapter();
        owner.showDialog(Audio458242.DIALOG_TRACK_INFO);
    }

}
