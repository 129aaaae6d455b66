/*
 * Completes a track info lookup on the Audio595857 screen. It closes dialog 3, clears metadataTask
 * and pendingTrackItem, copies the item's title and description and the result's artist, album and
 * year into the screen's fields, and opens dialog 2.
 */
package com.dev.app.pro.halim.hafize;

/**
 * Fills the owner's track info fields from item and the lookup result, then shows dialog 2.
 */
final class Audio595857_TrackInfoCallback implements TrackInfoListener {

    final Audio595857 owner;
    final AudioItem item;

    Audio595857_TrackInfoCallback(final Audio595857 owner, final AudioItem item) {

        this.owner = owner;
        this.item = item;

    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) { // onTrackInfoLoaded begins

        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);

        owner.metadataTask = null;

        owner.trackInfoTitle = item.title;

        // A null result blanks artist, album and year so values from an earlier track do not
        // remain.
        if (info != null) {

            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;

        } // if

        else {

            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";

        } // else

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        // The scroll position is reset to 0 so the dialog opens at its top, not at a previous
        // track's position.
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        // pendingTrackItem is cleared only after every field is filled, just before showDialog.
        owner.pendingTrackItem = null;
        owner.showDialog(2);

    } // onTrackInfoLoaded ends

} // Audio595857_TrackInfoCallback ends
