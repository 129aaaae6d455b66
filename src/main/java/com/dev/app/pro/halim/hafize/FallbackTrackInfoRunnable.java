package com.dev.app.pro.halim.hafize;

/**
 * Same result as TrackInfoReadyCallback given a null trackInfo: only the item's title and
 * description are filled.
 */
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
        Audio595880.access$5300(this.owner);
        // Unlike TrackInfoReadyCallback, access$5500 is called here before the fields are filled,
        // not after.
        Audio595880.access$5500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio595880.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
