package com.dev.app.pro.halim.hafize;

/**
 * Shows track info once its metadata is loaded by the metadata fetch task.
 */
final class TrackInfoLoadCallback implements MetadataFetchTask.LoadCallback {
	final Audio595879 activity;
	final AudioItem item;

	/**
	 * Constructor. Saves the activity and enhanced track item.
	 * 
	 * @param activity The activity.
	 * @param item The track item whose info is shown.
	 */
	TrackInfoLoadCallback(Audio595879 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Called when the metadata is available. Shows the track info with the
	 * metadata.
	 */
	@Override
	public final void onMetadataLoaded(ShoutcastMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	/**
	 * Only error codes -3 and -1 keep the returned HTML on the activity; any other code is ignored
	 * and nothing is shown.
	 */
	@Override
	public final void onLoadError(String html, int errorCode) {
		if (errorCode == -3 ||
				errorCode == -1) {
			activity.lastBadUrl = html;    // Save the last bad value.
		}
	}
}
