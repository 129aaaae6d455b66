package com.dev.app.pro.halim.hafize;

/**
 * Forwards results of a metadata load for one item to its Audio595880 owner.
 */
final class MetadataLoadCallback implements MetadataFetchTask.LoadCallback {
    final AudioItem item;
    final Audio595880 owner;

    MetadataLoadCallback(Audio595880 audio595880, AudioItem audioItem) {
        this.owner = audio595880;
        this.item = audioItem;
    }

    @Override
    public void onLoaded(ShoutcastMetadata metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public void onError(String uri, int code) {
        // Only message ids -1 and -3 record the exception class name in lastBadUrl. Every other
        // id is ignored.
        switch (code) {
            case -1: 
            case -3: {
                this.owner.lastBadUrl = uri;
                break;
            }
        }
    }
}
