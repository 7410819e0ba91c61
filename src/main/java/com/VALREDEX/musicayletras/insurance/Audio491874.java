/*
 * Subclass of Audio491873 whose nested helpers repeat the Audio491873_* classes but hold an
 * Audio491874 reference. They reach the inherited fields, dialog ids and methods directly.
 * InfoCallback ends a track info wait with a tag-read result, InfoFallback ends it without one,
 * and InfoErrorTask closes it with a toast. LoadListener routes an HtmlMetadataTask's outcome to
 * showTrackInfo.
 */
package com.VALREDEX.musicayletras.insurance;

import android.widget.Toast;

/**
 * The Audio491873 screen under another name, with its own track-info helpers.
 */
public class Audio491874 extends Audio491873
{
    /**
     * Forwards item load results to the screen and records the bad HTML for some error codes.
     */
    static final class LoadListener implements HtmlMetadataTask.LoadCallback {
        final Audio491874 audio;
        final AudioItem item;

        LoadListener(final Audio491874 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onLoadError(final String badHtml, final int errorType) {
            // Fall-through with no break: both codes store the page, and any other code leaves
            // lastBadHtml as it was.
            switch (errorType) {
                case HtmlMetadataTask.ERROR_UNREACHABLE:
                case HtmlMetadataTask.ERROR_NOT_STATUS_PAGE:
                    this.audio.lastBadHtml = badHtml;
            }
        }

        @Override
        public final void onMetadataLoaded(final TrackMetadata metadata) {
            // The item captured at construction is passed along with the metadata.
            this.audio.showTrackInfo(this.item, metadata);
        }
    }

    /**
     * Result handler for one AudioItem's tag read; it fills the screen's trackInfo fields from the
     * item and the result, then opens DIALOG_TRACK_INFO.
     */
    static final class InfoCallback implements TrackInfoCallback
    {
        final Audio491874 audio;
        final AudioItem item;

        InfoCallback(final Audio491874 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // The request is over, as in the owner's showTrackInfo.
            this.audio.metadataTask = null;
            this.audio.pendingTrack = null;
            // The wait dialog is removed, not dismissed, so a later showDialog rebuilds it.
            this.audio.removeDialog(DIALOG_WAIT_FOR_TRACK);
            this.audio.stopBlinking();
            // Title and, below, description always come from the item, never from the tags.
            this.audio.trackInfoTitle = this.item.title;
            // A null result still opens the dialog. Artist, album and year are blank in that case.
            if (trackInfo != null) {
                this.audio.trackInfoArtist = trackInfo.artist;
                this.audio.trackInfoAlbum = trackInfo.album;
                this.audio.trackInfoYear = trackInfo.year;
            }
            else {
                this.audio.trackInfoArtist = "";
                this.audio.trackInfoAlbum = "";
                this.audio.trackInfoYear = "";
            }
            // This field is always cleared here, whatever the result holds.
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.updateRefreshMenu();
            this.audio.showingTrackInfo = true;
            // Here the list refresh runs after the refresh item is updated. The fallback runnable
            // refreshes the list before it assigns the fields.
            this.audio.refreshAdapter();
            // Shown last, after every field and showingTrackInfo are set.
            this.audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Fallback that opens the track info dialog with only the item's title and description.
     */
    static final class InfoFallback implements Runnable {
        final Audio491874 audio;
        final AudioItem item;

        InfoFallback(final Audio491874 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // metadataTask and pendingTrack stay set on this path, unlike in InfoCallback.
            this.audio.removeDialog(DIALOG_WAIT_FOR_TRACK);
            this.audio.stopBlinking();
            // The list refresh comes first, before the values below are assigned.
            this.audio.refreshAdapter();
            this.audio.trackInfoTitle = this.item.title;
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.updateRefreshMenu();
            // Set before showDialog, as in InfoCallback.
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Failure path: closes the pending dialog and shows a toast, and no track info dialog opens.
     */
    static final class InfoErrorTask implements Runnable
    {
        final Audio491874 audio;

        InfoErrorTask(final Audio491874 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Only the wait dialog closes; the trackInfo fields and showingTrackInfo keep their
            // earlier values.
            this.audio.removeDialog(DIALOG_WAIT_FOR_TRACK);
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
