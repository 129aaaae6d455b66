/*
 * Runs the tag read on MetadataTask's background thread, then passes the resulting TrackInfo, or
 * null on failure, to the listener in onPostExecute.
 */
package com.dev.app.pro.halim.hafize;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is a file or a remote (http) file, by its uri.
 */
final class StreamMetadataTask extends MetadataTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	StreamMetadataTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// this form reads a path as well as an http uri
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// no such file, or no media file the retriever can read
			return null;
		} finally {
			try {
				// The retriever is released on both paths; TrackInfo has already read its three
				// tags by the time this runs.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfoLoaded(info);
	}
}
