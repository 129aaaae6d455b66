/*
 * Handles the end of a track info lookup for one item on the Audio591052 screen. It copies the
 * item's title and description and the lookup's artist, album and year into the screen's trackInfo
 * fields, then swaps dialogs so the info dialog shows them.
 */
package com.dev.app.pro.halim.hafize;

final class Audio591052_TrackInfoCallback implements TrackInfoListener {
    final Audio591052 audio;
    final AudioItem item;

    Audio591052_TrackInfoCallback(Audio591052 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Replaces dialog 3 with dialog 2. A null info blanks artist, album and year, so no values
     * carry over from an earlier track. The shoutcast field is always cleared.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.metadataTask = null;
        this.audio.trackInfoTitle = this.item.title;
        if(info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The scroll position is reset to 0 so the dialog starts at its top, not where a previous
        // track's dialog was scrolled.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.trackInfoItem = null;
        this.audio.showDialog(2);
    }
}
