/*
 * Runnable that puts an AudioItem's title and description into the activity's shared track-info
 * fields and then opens dialog 2, so every field is set before showDialog is called.
 */
package com.dev.app.pro.halim.hafize;

/**
 * Shows the same dialog 2 as Audio591052_TrackInfoCallback but with no track info. Only title and description
 * come from the item, and every other field is blanked.
 */
final class Audio591052_ShowInfoRunnable implements Runnable {
    final Audio591052 audio;
    final AudioItem item;

    Audio591052_ShowInfoRunnable(Audio591052 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Clearing metadataTask and trackInfoItem drops references left by an earlier lookup, so
        // only this item's values remain.
        this.audio.metadataTask = null;
        this.audio.trackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Scrolling restarts at the top for each newly shown item.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
