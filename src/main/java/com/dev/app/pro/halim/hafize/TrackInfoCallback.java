/*
 * Fills the Audio591044 track-info fields when a track info lookup finishes, clearing the pending
 * fetch and scroll, then replaces dialog 3 with dialog 2.
 */
package com.dev.app.pro.halim.hafize;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio591044 owner;
    final AudioItem item;

    TrackInfoCallback(final Audio591044 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo info) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // A null info still shows the dialog, with artist, album and year set to empty strings so
        // nothing from an earlier track remains.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
