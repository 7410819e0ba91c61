/*
 * Passes the outcome of an HtmlMetadataTask for one AudioItem to the owner. Loaded metadata goes
 * to owner.onTrackInfoLoaded together with that item, while load errors change nothing but
 * owner.lastBadHtml.
 */
package com.VALREDEX.musicayletras.insurance;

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
    public final void onLoadError(String badHtml, int errorType) {
        // Only ERROR_UNREACHABLE and ERROR_NOT_STATUS_PAGE keep the offending text
        switch (errorType) {
            case HtmlMetadataTask.ERROR_UNREACHABLE:
            case HtmlMetadataTask.ERROR_NOT_STATUS_PAGE:
                owner.lastBadHtml = badHtml;
                break;
            default:
                break;
        }
    }

}
