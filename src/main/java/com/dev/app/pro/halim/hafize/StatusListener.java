/*
 * The parameter named filename carries the entry's uri.
 */
package com.dev.app.pro.halim.hafize;

// told of every state change of a cache entry, keyed by its uri
public interface StatusListener {
	void onStatusChanged(String filename, CacheItem.CacheState state);
}
