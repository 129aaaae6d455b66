package com.dev.app.pro.halim.hafize;

final class Audio595882$17 implements TrackInfoListener
{
    final Audio595882 this$0;
    final AudioItem val$item;
    
    Audio595882$17(Audio595882 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never open at once.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.gettingTrackInfo = null;
        // The fields are set after the finished lookup is cleared. Title and description always
        // come from the item.
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            // Without track info, the artist, album and year are blanked rather than left from an
            // earlier track.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The dialog opens at its top; showDialog creates it and onPrepareDialog fills its views.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
