/*
 * A Runnable that replaces dialog 3 with dialog 2 on owner, showing item's title and description.
 * Before showing it, it clears the artist, album, year and shoutcast fields, resets the scroll
 * position, and drops the owner's pending metadata task and track item.
 */
package com.dev.app.pro.halim.hafize;

final class ShowTrackInfoTask implements Runnable { // ShowTrackInfoTask begins

    final Audio595857 owner;

    final AudioItem item;

    ShowTrackInfoTask(final Audio595857 owner, final AudioItem item) { // ShowTrackInfoTask begins

        this.owner = owner;
        this.item = item;

    } // ShowTrackInfoTask ends

    @Override
    public final void run() { // begins

        owner.removeDialog(3);

        owner.metadataTask = null;
        owner.pendingTrackItem = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        owner.showDialog(2);

    } // ends

} // ShowTrackInfoTask ends
