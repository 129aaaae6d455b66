/*
 * Runnable that opens the Audio591055 info dialog from the item alone: it calls stopBlinking,
 * fills the trackInfo fields and swaps dialog 3 for dialog 2.
 */
package com.dev.app.pro.halim.hafize;

/**
 * Shows the info dialog without track info. Only title and description come from the item, and
 * every other field is blanked.
 */
final class Audio591055_ShowInfoRunnable
    implements Runnable {
	
	final Audio591055 audio;
	final AudioItem item;

    Audio591055_ShowInfoRunnable(Audio591055 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll position is reset to 0 so the dialog opens at its top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
