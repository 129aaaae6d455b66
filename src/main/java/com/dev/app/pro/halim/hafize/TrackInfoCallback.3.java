package com.dev.app.pro.halim.hafize;

/**
 * Fills the owner's track info fields from item and the lookup result, then shows dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener {

    final Audio595857 owner;
    final AudioItem item;

    TrackInfoCallback(final Audio595857 owner, final AudioItem item) {

        this.owner = owner;
        this.item = item;

    }

    @Override
    public final void onTrackInfo(TrackInfo info) { // onTrackInfo begins

        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);

        Audio595857.access$5300(owner);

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

        Audio595857.access$5100(owner);

        owner.showingTrackInfo = true;
        Audio595857.access$5500(owner);
        owner.showDialog(2);

    } // onTrackInfo ends

} // TrackInfoCallback ends
