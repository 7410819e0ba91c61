/*
 * HtmlMetadataTask callback for one AudioItem on an Audio491877 screen: loaded metadata goes to
 * showTrackInfo, and the page is kept for two kinds of error.
 */
package com.VALREDEX.musicayletras.insurance;

final class Audio491877_LoadListener
    implements HtmlMetadataTask.LoadCallback
{

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
    	// Passes along the item captured when this listener was created.
    	owner.showTrackInfo(item, metadata);
    }

    /**
     * owner and item are fixed at construction and never replaced.
     */
    Audio491877_LoadListener(Audio491877 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    final Audio491877 owner;
    final AudioItem item;

    @Override
    public final void onLoadError(String badHtml, int errorType)
    {
        // Only ERROR_NOT_STATUS_PAGE and ERROR_UNREACHABLE keep the page, in owner.lastBadHtml. Every other code is
        // ignored.
        switch (errorType)
        {
        case HtmlMetadataTask.ERROR_NOT_STATUS_PAGE: 
        case HtmlMetadataTask.ERROR_UNREACHABLE: 
            // A later qualifying error overwrites the stored page.
            owner.lastBadHtml = badHtml;
            break;
        default:
            break;
        }
    }
}
