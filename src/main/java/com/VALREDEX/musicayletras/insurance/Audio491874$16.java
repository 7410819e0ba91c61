package com.VALREDEX.musicayletras.insurance;

/**
 * Forwards item load results to the screen and records the bad HTML for some error codes.
 */
final class Audio491874$16 implements HtmlMetadataTask.LoadCallback {
    final Audio491874 audio;
    final AudioItem item;
    
    Audio491874$16(final Audio491874 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onLoadError(final String lastBadHtml, final int n) {
        switch (n) {
            case -3:
            case -1:
                this.audio.lastBadHtml = lastBadHtml;
        }
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata resultData) {
        this.audio.showTrackInfo(this.item, resultData);
    }
}
