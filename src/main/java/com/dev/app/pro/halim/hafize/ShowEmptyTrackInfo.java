/*
 * Fills the owner's track-info fields from an AudioItem alone, with empty artist, album, year and
 * shoutcast. It then refreshes the texts, marks track info as showing, and swaps dialog 3 for
 * dialog 2.
 */
package com.dev.app.pro.halim.hafize;

final class ShowEmptyTrackInfo implements Runnable {
    final Audio591050 owner;
    final AudioItem item;

    ShowEmptyTrackInfo(Audio591050 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.updateTrackInfoTexts();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
