/*
 * When track info arrives, closes dialog 3 on the given Audio591060, fills its track-info fields
 * and opens dialog 2. Artist, album and year come from the TrackInfo when it is non-null and are
 * set to empty strings otherwise. The title and description always come from the AudioItem, and
 * the Shoutcast field is cleared.
 */
package com.dev.app.pro.halim.hafize;

final class TrackInfoCallback
    implements InfoCallback
{

    TrackInfoCallback(Audio591060 audio591060, AudioItem audioitem)
    {
        outer = audio591060;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio591060.access$5300(outer);
        outer.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio591060.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio591060.access$5500(outer);
        outer.showDialog(2);
    }

    final Audio591060 outer;
    final AudioItem item;

}
