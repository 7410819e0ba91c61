package com.VALREDEX.musicayletras.insurance;

/**
 * Shows DIALOG_TRACK_INFO with only the item's title and description. Unlike AudioInfoCallback,
 * refreshAdapter runs before the fields are set.
 */
final class AudioInfoFallback
        implements Runnable {

    final Audio458242 owner;
    final AudioItem item;

    AudioInfoFallback(Audio458242 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio458242.DIALOG_GETTING_TRACK_INFO);
        owner.stopBlinking();
        owner.refreshAdapter();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showRefreshProgress();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio458242.DIALOG_TRACK_INFO);
    }

}
