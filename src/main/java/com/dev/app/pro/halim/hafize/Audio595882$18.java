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
        this.this$0.trackInfoTask = null;
        this.this$0.gettingTrackInfo = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The dialog opens at its top; showDialog creates it and onPrepareDialog fills its views.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
