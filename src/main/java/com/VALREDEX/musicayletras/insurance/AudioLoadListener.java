package com.VALREDEX.musicayletras.insurance;

/**
 * Passes HtmlMetadataTask results for one item to its Audio458242 owner.
 */
final class AudioLoadListener
        implements HtmlMetadataTask.LoadCallback {

    final Audio458242 owner;
    final AudioItem item;

    AudioLoadListener(Audio458242 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        owner.onTrackInfoLoaded(item, metadata);
    }

    @Override
    public final void onLoadError(String bad_html, int error_type) {
        // Only error codes -3 and -1 keep the offending text
        switch (error_type) {
            case -3:
            case -1:
                // Other codes leave lastBadHtml at its previous value; they don't clear it.
                owner.lastBadHtml = bad_html;
                break;
            default:
                break;
        }
    }

}
