/*
 * When track info arrives for an AudioItem, removes dialog 3, clears infoTask and
 * pendingTrackInfoItem, fills the title and description from the item and artist, album and year
 * from the result, and opens dialog 2.
 */
package com.dev.app.pro.halim.hafize;

final class Audio591046_TrackInfoCallback implements TrackInfoListener {
    final Audio591046 activity;
    final AudioItem item;
    
    Audio591046_TrackInfoCallback(final Audio591046 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null TrackInfo is not treated as a failure: artist, album and year become empty
        // strings and the dialog still opens.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingTrackInfoItem = null;
        // Called last so the dialog reads fields that are already set.
        this.activity.showDialog(2);
    }
}
