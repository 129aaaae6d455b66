package com.dev.app.pro.halim.hafize;

final class TrackInfoLoadCallback implements MetadataFetchTask.LoadCallback
{

    TrackInfoLoadCallback(Audio591060 audio591060, AudioItem audioitem)
    {
        outer = audio591060;
        item = audioitem;
    }

    @Override
    public final void onLoaded(ShoutcastMetadata shoutcastmetadata)
    {
        outer.showTrackInfo(item, shoutcastmetadata);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only error codes -3 and -1 store the text in lastBadUrl. Other codes are ignored, and
        // the previous value stays.
        if (code == -3 || code == -1)
            outer.lastBadUrl = uri;
    }

    final Audio591060 outer;
    final AudioItem item;

}
