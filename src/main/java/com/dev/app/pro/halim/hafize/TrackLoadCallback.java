package com.dev.app.pro.halim.hafize;

final class TrackLoadCallback implements MetadataFetchTask.LoadCallback {
    final Audio591050 owner;
    final AudioItem item;

    TrackLoadCallback(Audio591050 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastMetadata loadedData) {
        owner.showTrackInfo(this.item, loadedData);
    }

    @Override
    public final void onError(String uri, int reason) {
        // Only reasons -3 and -1 keep the uri in owner.lastBadUrl; every other reason is
        // ignored.
        if (reason != -3 && reason != -1) {
            return;
        }
        owner.lastBadUrl = uri;
    }
}
