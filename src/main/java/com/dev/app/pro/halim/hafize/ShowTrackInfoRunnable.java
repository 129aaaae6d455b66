/*
 * Closes the DIALOG_TASK dialog on the given Audio591060, stops blinking, fills its track-info
 * fields from the AudioItem's title and description with the other fields blanked, resets the
 * scroll position to the top and opens DIALOG_TRACKINFO.
 */
package com.dev.app.pro.halim.hafize;

final class ShowTrackInfoRunnable
    implements Runnable
{

    ShowTrackInfoRunnable(Audio591060 audio591060, AudioItem audioitem)
    {
        outer = audio591060;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio591060.DIALOG_TASK);
        outer.stopBlinking();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio591060.DIALOG_TRACKINFO);
    }

    final Audio591060 outer;
    final AudioItem item;

}
