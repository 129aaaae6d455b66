/*
 * Shows the track-info dialog with only the item's title and description. It first clears the
 * owner's pending fetch state, blanks the artist, album, year and shoutcast fields, and resets the
 * scroll. It then removes dialog 3 and shows dialog 2.
 */
package com.dev.app.pro.halim.hafize;

final class FallbackTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio595880 owner;

    FallbackTrackInfoRunnable(Audio595880 audio595880, AudioItem audioItem) {
        this.owner = audio595880;
        this.item = audioItem;
    }

    @Override
    public void run() {
        this.owner.removeDialog(3);
        this.owner.metadataTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
