/*
 * Fills the owner's track-info fields from a loaded TrackInfo and swaps dialog 3 for dialog 2.
 * metadataTask and pendingTrackItem are cleared first, and the scroll position is reset to the
 * top.
 */
package com.dev.app.pro.halim.hafize;

final class TrackInfoReadyCallback implements TrackInfoListener {
    final AudioItem item;
    final Audio595880 owner;

    TrackInfoReadyCallback(Audio595880 audio595880, AudioItem audioItem) {
        this.owner = audio595880;
        this.item = audioItem;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.metadataTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with empty artist, album and year next to the
        // item's title and description.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // This path never fills the shoutcast field, so it is blanked whatever trackInfo holds.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
