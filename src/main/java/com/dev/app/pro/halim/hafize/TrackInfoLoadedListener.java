/*
 * Handles loaded track info by removing dialog 3, resetting the owner's track-info state and
 * refilling it from both the AudioItem and the TrackInfo. It then refreshes the texts and shows
 * dialog 2.
 */
package com.dev.app.pro.halim.hafize;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio591050 owner;
    final AudioItem item;

    TrackInfoLoadedListener(Audio591050 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.trackInfoTitle = this.item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
             owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.updateTrackInfoTexts();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
