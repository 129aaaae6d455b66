package com.dev.app.pro.halim.hafize;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from the AssetFileDescriptor that the screen opened, then
 * closes it.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	AssetMetadataTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(),
					assets[0].getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// the file is no media file the retriever can read
			return null;
		} finally {
			try {
				retriever.release();
				assets[0].close();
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
