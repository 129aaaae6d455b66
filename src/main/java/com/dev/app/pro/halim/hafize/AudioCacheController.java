/*
 * Uri-keyed operations on the download cache: asking whether a track has an entry or a stored copy
 * and where, starting, queueing, cancelling and deleting downloads, setting an entry's progress,
 * retention and state, and merging in or switching to another cache file.
 */
package com.dev.app.pro.halim.hafize;

import android.app.PendingIntent;

// what the screens ask of the download cache, implemented by AudioCacheService
public interface AudioCacheController {
	boolean isAvailable(String fromUri);

	boolean isCached(String fromUri);

	String getCachePath(String fromUri);

	void cancelDownload(String fromUri);

	boolean enqueueDownload(String fromUri);

	boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean deleteCache(String fromUri);

	CacheItem getCacheItem(String fromUri);

	void setProgress(String fromUri, int percentage);

	void setRetained(String fromUri, boolean retained);

	void setStatus(String fromUri, CacheItem.CacheState state);

	void loadAndMerge(String filename);

	void switchCache(String newcacheid);
}
