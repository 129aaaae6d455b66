/*
 * Marks one entry as downloaded in a cache file and writes the file back, as an AudioCacheWorker
 * job answering SAVED or ERROR. A map registered for the file is changed in place, so those
 * holding it see the change too; otherwise the file's contents, or an empty map when it does not
 * exist, are changed and written.
 */
package com.dev.app.pro.halim.hafize;

import android.content.Intent;

import com.dev.app.pro.halim.hafize.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the service's current one, and saves that file. It uses the map registered for the file, else
 * the file itself. The answer carries the request's extras, AUTOPLAY and AUTOPLAY_INTENT too.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
	private static final String EXTRA = "com.dev.app.pro.halim.hafize.extra.";

	public AudioCacheUpdater() {
		super(R.id.audio_cache_updater_notification);
	}

	@Override
	String work(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		try {
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				map = new AudioCacheMap(null);
				try {
					map.load(this, filename);
				} catch (FileNotFoundException exc) {
					// the file is written new
				}
			}
			// Path and retention are set before the state, so a status listener of a registered
			// map told DOWNLOADED already finds the path and retained flag in place.
			map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
			map.setRetained(key, true);
			map.setState(key, CacheState.DOWNLOADED);
			map.save(this, filename);
			return "SAVED";
		} catch (IOException exc) {
			return "ERROR";
		}
	}
}
