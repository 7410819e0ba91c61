package com.VALREDEX.musicayletras.insurance;

final class Audio491875$16
    implements HtmlMetadataTask.LoadCallback
{
    final Audio491875 audio;
    final AudioItem item;

    Audio491875$16(Audio491875 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onLoadError(String html, int responseCode)
    {
        // Only codes -3 and -1 keep the returned html in lastBadHtml. Other error codes leave it
        // unchanged.
        if(responseCode == -3 || responseCode == -1)
            audio.lastBadHtml = html;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata resultdata)
    {
        audio.showTrackInfo(item, resultdata);
    }
}
