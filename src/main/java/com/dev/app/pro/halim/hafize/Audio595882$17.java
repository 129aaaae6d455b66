package com.dev.app.pro.halim.hafize;

final class Audio595882$17 implements XspfFetchTask.InfoCallback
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
        this.this$0.resetTrackInfoState();
        // The fields are set after resetTrackInfoState so the reset does not clear them. Title and
        // description always come from the item.
        this.this$0.trackTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        }
        else {
            // Without track info, the artist, album and year are blanked rather than left from an
            // earlier track.
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackExtraInfo = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
