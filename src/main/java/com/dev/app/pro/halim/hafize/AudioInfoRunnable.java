package com.dev.app.pro.halim.hafize;

/**
 * Shows the track-info dialog with only title and description. The toast is shown before the
 * fields are filled, unlike in TrackInfoCallback.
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
        owner.loadShoutcastPrefs();
        owner.showShowToast();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.tweakShoutcastMetadata();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
