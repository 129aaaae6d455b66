/*
 * Fills the Audio591044 track-info fields from an AudioItem alone: clears the pending fetch, takes
 * title and description from the item, blanks artist, album, year and shoutcast, resets the
 * scroll, then swaps dialog 3 for dialog 2.
 */
package com.dev.app.pro.halim.hafize;

/**
 * Shows the track-info dialog with only title and description.
 */
final class AudioInfoRunnable implements Runnable {
    final Audio591044 owner;
    final AudioItem item;

    AudioInfoRunnable(final Audio591044 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
