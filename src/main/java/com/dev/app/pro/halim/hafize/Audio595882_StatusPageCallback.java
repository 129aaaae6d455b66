/*
 * Takes the result of a MetadataFetchTask for one item: a load hands the item and its Shoutcast
 * metadata to the owner's showTrackInfo, while an error shows nothing and at most records the
 * failing path.
 */
package com.dev.app.pro.halim.hafize;

final class Audio595882_StatusPageCallback implements MetadataFetchTask.LoadCallback
{
    final Audio595882 owner;
    final AudioItem item;
    
    Audio595882_StatusPageCallback(Audio595882 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(ShoutcastMetadata metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }
    
    @Override
    public final void onError(String path, int errorCode) {
        // Only codes -3 and -1 record the path, in lastBadUrl, where the screen reads it; every
        // other code is ignored.
        switch (errorCode) {
        case -3:
        case -1: {
            this.owner.lastBadUrl = path;
        }
        default: {}
    }
}
}
