/*
 * Shows fetched track info for one item. On a result, null or not, it closes dialog 3, drops the
 * finished lookup, fills the owner's track-info fields from the item and the result, and opens
 * dialog 2, which reads those fields when prepared.
 */
package com.dev.app.pro.halim.hafize;

final class Audio595882_TrackInfoCallback implements TrackInfoListener
{
    final Audio595882 owner;
    final AudioItem item;
    
    Audio595882_TrackInfoCallback(Audio595882 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never open at once.
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.gettingTrackInfo = null;
        // The fields are set after the finished lookup is cleared. Title and description always
        // come from the item.
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            // The values are copied as given, so a loaded TrackInfo whose artist is null leaves
            // trackInfoArtist null, not blank.
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            // Without track info, the artist, album and year are blanked rather than left from an
            // earlier track.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // No Shoutcast data reaches this callback, so that field is always blanked here.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The dialog opens at its top; showDialog creates it and onPrepareDialog fills its views.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
