/*
 * Relays a metadata fetch for one AudioItem back to Audio591044: a loaded result is shown with
 * showTrackInfo, an error with code -3 or -1 stores its uri in lastBadUrl, and any other code does
 * nothing.
 */
package com.dev.app.pro.halim.hafize;

final class AudioLoadCallback implements MetadataFetchTask.LoadCallback {
    final Audio591044 owner;
    final AudioItem item;

    AudioLoadCallback(final Audio591044 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(final ShoutcastMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String uri,final int responseCode) {
        // only these codes keep the returned uri
        switch (responseCode) {
            case -3:
            case -1:
                owner.lastBadUrl = uri;
                return;
        }
    }
}
