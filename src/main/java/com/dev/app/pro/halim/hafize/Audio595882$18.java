package com.dev.app.pro.halim.hafize;

final class Audio595882$18 implements Runnable
{
    final Audio595882 this$0;
    final AudioItem val$item;
    
    Audio595882$18(Audio595882 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }
    
    @Override
    public final void run() {
        // This fallback shows the item's own title and description with every fetched field empty.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoState();
        // Here the dialog is prepared before the fields are filled; updateTrackInfoViews below
        // refreshes the views.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackExtraInfo = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
