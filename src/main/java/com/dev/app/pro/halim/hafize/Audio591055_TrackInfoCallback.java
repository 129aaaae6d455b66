/*
 * Runs when a track info lookup for one item finishes on the Audio591055 screen. It closes dialog
 * 3, calls stopBlinking, copies the item's title and description plus any artist, album and year
 * into the screen's trackInfo fields, and opens dialog 2.
 */
package com.dev.app.pro.halim.hafize;

/**
 * Fills the info dialog when track info arrives. A null TrackInfo blanks artist, album and year so
 * values from an earlier track are not shown.
 */
final class Audio591055_TrackInfoCallback implements TrackInfoListener {
	
	final Audio591055 audio;
	final AudioItem item;

	Audio591055_TrackInfoCallback(Audio591055 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.trackInfoTitle = item.title;
        if(trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll position is reset to 0 so the dialog opens at its top rather than where a
        // previous track's dialog was left.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
