/*
 * Fills the activity's track-info fields from an AudioItem alone, with artist, album, year and
 * Shoutcast text blank and the description taken from the item, then opens dialog 2.
 */
package com.dev.app.pro.halim.hafize;

final class Audio591046_ShowInfoRunnable implements Runnable {
    final Audio591046 activity;
    final AudioItem item;
    
    Audio591046_ShowInfoRunnable(final Audio591046 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Clearing the task and pending item marks the lookup as finished.
        this.activity.infoTask = null;
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // Shown last so the dialog reads the fields set above.
        this.activity.showDialog(2);
    }
}
