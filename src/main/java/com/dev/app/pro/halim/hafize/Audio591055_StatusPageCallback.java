/*
 * Receives a metadata fetch result for one item on the Audio591055 screen. On success it hands the
 * metadata and the captured item to showTrackInfo, and a failure may record the uri.
 */
package com.dev.app.pro.halim.hafize;

/**
 * Only error types -3 and -1 keep the failing text in lastBadUrl. All other error types are
 * ignored.
 */
final class Audio591055_StatusPageCallback implements MetadataFetchTask.LoadCallback {
	
	final Audio591055 audio;
	final AudioItem item;

    Audio591055_StatusPageCallback(Audio591055 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastMetadata loadedData) {
        audio.showTrackInfo(item, loadedData);
    }

    @Override
    public final void onError(String uri, int errorType) {
    	
        switch(errorType) {
        default:
            return;

        // Cases -3 and -1 do the same thing, and a later error overwrites the uri stored by an
        // earlier one.
        case -3: 
            audio.lastBadUrl = uri;
            break;

        case -1: 
            audio.lastBadUrl = uri;
            break;
        }
    }
}
