package com.VALREDEX.musicayletras.insurance;

final class Audio491877$16
    implements HtmlMetadataTask.LoadCallback
{

    @Override
    public final void onMetadataLoaded(TrackMetadata resultdata)
    {
    	// Passes along the item captured when this listener was created.
    	owner.showTrackInfo(item, resultdata);
    }

    Audio491877$16(Audio491877 audio491877, AudioItem audioitem)
    {
        owner = audio491877;
        item = audioitem;
    }

    final Audio491877 owner;
    final AudioItem item;

    @Override
    public final void onLoadError(String s, int i)
    {
        // Only codes -1 and -3 keep the message, in owner.lastBadHtml. Every other code is
        // ignored.
        switch (i)
        {
        case -1: 
        case -3: 
            owner.lastBadHtml = s;
            break;
        default:
            break;
        }
    }
}
