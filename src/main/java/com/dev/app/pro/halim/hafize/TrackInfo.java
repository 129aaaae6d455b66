/*
 * Copies three tags out of a retriever that the caller has already pointed at a source; the caller
 * releases the retriever afterwards.
 */
package com.dev.app.pro.halim.hafize;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags as MediaMetadataRetriever reads them from its file: artist, album and year, each
 * null when the file has none.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;

	TrackInfo(MediaMetadataRetriever retriever) {
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
