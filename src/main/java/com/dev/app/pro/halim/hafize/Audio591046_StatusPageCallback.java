/*
 * MetadataFetchTask callback for one AudioItem: loaded metadata goes to the activity's
 * showTrackInfo, and an error only records the URI.
 */
package com.dev.app.pro.halim.hafize;

final class Audio591046_StatusPageCallback implements MetadataFetchTask.LoadCallback {
    final Audio591046 activity;
    final AudioItem item;
    
    Audio591046_StatusPageCallback(final Audio591046 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final ShoutcastMetadata loadedData) {
        this.activity.showTrackInfo(this.item, loadedData);
    }
    
    @Override
    public final void onError(final String uri, final int code) {
        // Only codes -3 and -1 store the URI in lastBadUrl; any other code is ignored, and no
        // dialog is closed here.
        if (code == -3 || code == -1) {
            this.activity.lastBadUrl = uri;
        }
    }
}
