/*
 * Connects a metadata fetch to the Audio595857 screen and holds the screen and one item for the
 * life of the fetch. Success calls showTrackInfo with that item, and failures reach onError.
 */
package com.dev.app.pro.halim.hafize;

/**
 * Passes the stream status page of item, or its failure, on to owner.
 */
final class Audio595857_StatusPageCallback implements MetadataFetchTask.LoadCallback {

    final Audio595857 owner;
    final AudioItem item;

    Audio595857_StatusPageCallback(Audio595857 owner, AudioItem item) { // Audio595857_StatusPageCallback begins

        this.owner = owner;
        this.item = item;

    } // Audio595857_StatusPageCallback ends

    @Override
    public final void onLoaded(ShoutcastMetadata loaded) { // onLoaded begins

        owner.showTrackInfo(item, loaded);

    } // onLoaded ends

    @Override
    public final void onError(String uri, int code) { // onError begins

        // Only codes -3 and -1 keep the uri in lastBadUrl; other codes are ignored.
        if (code == -3 || code == -1) {

            // A later matching error replaces any uri stored earlier, and this callback never
            // clears it.
            owner.lastBadUrl = uri;

        }

    } // onError ends

} // Audio595857_StatusPageCallback ends
