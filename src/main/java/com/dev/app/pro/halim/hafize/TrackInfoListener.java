/*
 * StreamMetadataTask calls it once per read, from onPostExecute.
 */
package com.dev.app.pro.halim.hafize;

/**
 * Told, on the main thread, the tags that AssetMetadataTask or StreamMetadataTask read: null when
 * the track's file could not be read.
 */
interface TrackInfoListener {
	void onTrackInfoLoaded(TrackInfo info);
}
