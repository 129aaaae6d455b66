/*
 * Passes a metadata fetch result for one item to the Audio595881 screen. Loaded data goes to
 * showTrackInfo together with the stored item, and a failure may record the path on the screen.
 */
package com.dev.app.pro.halim.hafize;

final class Audio595881_StatusPageCallback implements MetadataFetchTask.LoadCallback {

	Audio595881_StatusPageCallback(Audio595881 audio595881, AudioItem audioItem) {
		this.outer = audio595881;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(ShoutcastMetadata data) {
		outer.showTrackInfo(audioItem, data);
	}

	@Override
	public final void onError(String path, int error) {
		switch (error) {
		// Only error codes -3 and -1 record the path in lastBadUrl. Other codes are ignored.
		case -3:
		case -1:
			outer.lastBadUrl = path;
			break;      
		}
	}

	  final Audio595881 outer;
	  final AudioItem audioItem;
}
