/*
 * Fixed answers to the cache's two settings; both methods always return true.
 */
package com.dev.app.pro.halim.hafize;

// the cache settings; the app offers no screen to change them, so both are on
public final class AudioPrefs {
	/**
	 * Private: the class only holds static methods.
	 */
	private AudioPrefs() {
	}

	// downloaded files are kept in the cache
	public static boolean isCacheEnabled() {
		return true;
	}

	// entries left queued are downloaded again
	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
