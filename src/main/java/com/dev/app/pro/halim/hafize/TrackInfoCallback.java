package com.dev.app.pro.halim.hafize;

/**
 * Fills the owner's track-info fields and shows dialog 2 after removing dialog 3.
 */
final class TrackInfoCallback implements InfoCallback {
    final Audio591044 owner;
    final AudioItem item;

    TrackInfoCallback(final Audio591044 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfo(final TrackInfo info) {
        owner.removeDialog(3);
        owner.loadShoutcastPrefs();
        owner.trackInfoTitle = item.title;
        // Null info blanks artist, album and year with empty strings rather than leaving earlier
        // values.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Cleared before tweakShoutcastMetadata, which runs after every field is set.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.tweakShoutcastMetadata();
        owner.showingTrackInfo = true;
        owner.showShowToast();
        owner.showDialog(2);
    }
}
