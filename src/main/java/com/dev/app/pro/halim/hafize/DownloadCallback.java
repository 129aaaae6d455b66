package com.dev.app.pro.halim.hafize;

/**
 * Passes a finished download for item on to owner.
 */
final class DownloadCallback implements MetadataFetchTask.LoadCallback {

    final Audio595857 owner;
    final AudioItem item;

    DownloadCallback(Audio595857 owner, AudioItem item) { // DownloadCallback begins

        this.owner = owner;
        this.item = item;

    } // DownloadCallback ends

    @Override
    public final void onLoaded(ShoutcastMetadata loaded) { // onLoaded begins

        owner.showTrackInfo(item, loaded);

    } // onLoaded ends

    @Override
    public final void onError(String result, int cancelledOrFailed) { // onError begins

        // Only codes -3 and -1 keep the result text in lastBadUrl; other codes are ignored.
        if (cancelledOrFailed == -3 || cancelledOrFailed == -1) {

            owner.lastBadUrl = result;

        }

    } // onError ends

} // DownloadCallback ends
