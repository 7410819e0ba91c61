/*
 * HtmlMetadataTask callback for one AudioItem on an Audio491873 screen; success passes the
 * metadata and that item to showTrackInfo.
 */
package com.VALREDEX.musicayletras.insurance;

/**
 * Forwards item load results to the screen and records the bad HTML for some error codes.
 */
final class Audio491873_LoadListener implements HtmlMetadataTask.LoadCallback {
    final Audio491873 audio;
    final AudioItem item;
    
    Audio491873_LoadListener(final Audio491873 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onLoadError(final String badHtml, final int errorType) {
        // The two cases fall through with no break. Any other code leaves lastBadHtml as it was,
        // and a later qualifying error overwrites it.
        switch (errorType) {
            case HtmlMetadataTask.ERROR_UNREACHABLE:
            case HtmlMetadataTask.ERROR_NOT_STATUS_PAGE:
                this.audio.lastBadHtml = badHtml;
        }
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        this.audio.showTrackInfo(this.item, metadata);
    }
}
