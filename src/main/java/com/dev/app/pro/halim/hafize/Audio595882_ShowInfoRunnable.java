/*
 * Shows the owner's track-info dialog for an item without any fetched data: when run, it closes
 * dialog 3, drops the lookup in progress, fills the owner's track-info fields from the item alone
 * and opens dialog 2.
 */
package com.dev.app.pro.halim.hafize;

final class Audio595882_ShowInfoRunnable implements Runnable
{
    final Audio595882 owner;
    final AudioItem item;
    
    Audio595882_ShowInfoRunnable(Audio595882 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // This fallback shows the item's own title and description with every fetched field empty.
        this.owner.removeDialog(3);
        // Both lookup references are dropped before the fields are filled, the same order the
        // track-info callback keeps.
        this.owner.trackInfoTask = null;
        this.owner.gettingTrackInfo = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The dialog opens at its top; showDialog creates it and onPrepareDialog fills its views.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
