package com.dev.app.pro.halim.hafize;

/**
 * Fills the owner's track-info fields for one item, then shows dialog 2 after dropping dialog 3.
 */
final class TrackInfoReadyCallback implements InfoCallback {
    final AudioItem item;
    final Audio595880 owner;

    TrackInfoReadyCallback(Audio595880 audio595880, AudioItem audioItem) {
        this.owner = audio595880;
        this.item = audioItem;
    }

    @Override
    public void onInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio595880.access$5300(this.owner);
        // Title and description always come from the item, never from trackInfo.
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio595880.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        Audio595880.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
