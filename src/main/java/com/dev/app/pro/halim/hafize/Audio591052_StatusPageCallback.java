/*
 * Routes a metadata fetch result back to the Audio591052 screen: success shows track info for the
 * stored item, and some failures record the uri in the screen's lastBadUrl field.
 */
package com.dev.app.pro.halim.hafize;

/**
 * Metadata callbacks for the single AudioItem captured at construction.
 */
final class Audio591052_StatusPageCallback implements MetadataFetchTask.LoadCallback {
    final Audio591052 audio;
    final AudioItem item;

    Audio591052_StatusPageCallback(Audio591052 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastMetadata metadata) {
        this.audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML. Other failures leave lastBadUrl
        // unchanged.
        if(errorCode == -3 || errorCode == -1) {
            // A later matching error overwrites an earlier uri, and nothing here clears it.
            this.audio.lastBadUrl = uri;
        }

    }
}
