/*
 * Subclass of Audio491877 whose nested helpers mirror the Audio491877_* classes but hold an
 * Audio491875 reference. They use the inherited infoTask, pendingItem, dialog ids and refresh
 * methods. InfoCallback and InfoFallback both end with TRACK_INFO_DIALOG_ID open, InfoErrorTask
 * ends with a toast, and LoadListener passes loaded metadata to showTrackInfo.
 */
package com.VALREDEX.musicayletras.insurance;

import android.widget.Toast;

/**
 * The Audio491877 screen under another name; with its own track-info helpers.
 */
public class Audio491875 extends Audio491877 {
    /**
     * HtmlMetadataTask callback bound to one Audio491875 screen and one AudioItem.
     */
    static final class LoadListener
        implements HtmlMetadataTask.LoadCallback
    {
        final Audio491875 audio;
        final AudioItem item;

        LoadListener(Audio491875 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onLoadError(String html, int errorType)
        {
            // Only ERROR_UNREACHABLE and ERROR_NOT_STATUS_PAGE keep the returned html in lastBadHtml.
            // Other error codes leave it unchanged.
            if(errorType == HtmlMetadataTask.ERROR_UNREACHABLE || errorType == HtmlMetadataTask.ERROR_NOT_STATUS_PAGE)
                audio.lastBadHtml = html;
        }

        @Override
        public final void onMetadataLoaded(TrackMetadata metadata)
        {
            // Passes the item captured at construction along with the metadata.
            audio.showTrackInfo(item, metadata);
        }
    }

    /**
     * Handles a tag-read result for one AudioItem; a null result still opens the info dialog.
     */
    static final class InfoCallback
        implements TrackInfoCallback
    {
        final Audio491875 audio;
        final AudioItem item;

        InfoCallback(Audio491875 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // The request is over, as in the owner's showTrackInfo.
            audio.infoTask = null;
            audio.pendingItem = null;
            // The display is cleared before the fields are filled. A null trackInfo blanks artist,
            // album and year instead of keeping earlier values.
            audio.removeDialog(GET_TRACK_INFO_DIALOG_ID);
            audio.resetTimeIndicator();
            // Title and description always come from the item, not from the tags.
            audio.trackInfoTitle = item.title;

            if(trackInfo != null)
            {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            } else
            {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            // Cleared on every result, whatever the tags hold.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.showRefreshProgress();
            // Set before refreshPlaylistView and showDialog(TRACK_INFO_DIALOG_ID) run.
            audio.showingTrackInfo = true;
            audio.refreshPlaylistView();
            // Opened only after every field above is set.
            audio.showDialog(TRACK_INFO_DIALOG_ID);
        }
    }

    /**
     * Opens the info dialog for one AudioItem with only its title and description.
     */
    static final class InfoFallback
        implements Runnable
    {
        final Audio491875 audio;
        final AudioItem item;

        InfoFallback(Audio491875 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Unlike the result path, refreshPlaylistView runs here before the fields are filled and
            // before showingTrackInfo is set.
            audio.removeDialog(GET_TRACK_INFO_DIALOG_ID);
            audio.resetTimeIndicator();
            audio.refreshPlaylistView();
            // Unlike InfoCallback, this path leaves infoTask and pendingItem unchanged.
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.showRefreshProgress();
            audio.showingTrackInfo = true;
            audio.showDialog(TRACK_INFO_DIALOG_ID);
        }
    }

    /**
     * Failure path bound to one Audio491875 screen: the wait dialog closes and a long toast shows,
     * while infoTask, pendingItem and the trackInfo fields keep their values.
     */
    static final class InfoErrorTask
        implements Runnable
    {
        final Audio491875 audio;

        InfoErrorTask(Audio491875 audio)
        {
            this.audio = audio;
        }

        @Override
        public final void run()
        {
            audio.removeDialog(GET_TRACK_INFO_DIALOG_ID);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
