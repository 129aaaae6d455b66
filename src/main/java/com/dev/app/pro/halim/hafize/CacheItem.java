/*
 * Each field is volatile, so a state or path written on one thread is seen on another without
 * locking.
 */
package com.dev.app.pro.halim.hafize;

// one entry of an AudioCacheMap: where the track's copy is, and what is happening to it
public class CacheItem {
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public volatile String filePath = "";
	public volatile CacheState state = CacheState.NONE;
	// the copy at filePath is kept on disk
	public volatile boolean retained;
	// media playback progress in percent
	public volatile int progress;

	/**
	 * A new object on each call, so callers never share one mutable default.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
