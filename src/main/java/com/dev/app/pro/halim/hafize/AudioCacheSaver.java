/*
 * Saves a registered cache map to its file as an AudioCacheWorker job, answering SAVED, or ERROR
 * when no map is registered under the name or the write fails.
 */
package com.dev.app.pro.halim.hafize;

import android.content.Intent;

import java.io.IOException;

// writes the map registered under FILENAME to the app's private file of that name, on a worker thread
public class AudioCacheSaver extends AudioCacheWorker {
	public AudioCacheSaver() {
		super(R.id.audio_cache_saver_notification);
	}

	@Override
	String work(Intent intent) {
		String filename = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		try {
			if (map != null) {
				map.save(this, filename);
				return "SAVED";
			}
		} catch (IOException exc) {
			// reported as ERROR
		}
		return "ERROR";
	}
}
