/*
 * An immutable value built once per status read. The counts are package-visible final fields, and
 * the title is read through getTitle.
 */
package com.dev.app.pro.halim.hafize;

/**
 * A live stream's status as its server's status page gives it (MetadataFetchTask reads it): the
 * stream's title, status (0 offline, any other value online), current and unique listeners, peak
 * and max listeners, and bitrate in kbps. empty() is the one "no status" value, which the screens
 * compare by reference.
 */
final class ShoutcastMetadata {
	/**
	 * One shared instance with a blank title and every count 0. Because the screens compare by
	 * reference, a new instance holding the same values is not treated as empty.
	 */
	private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata("", 0, 0, 0, 0, 0, 0);

	private final String title;
	final int status;
	final int currentListeners;
	final int uniqueListeners;
	final int peakListeners;
	final int maxListeners;
	final int bitrate;

	ShoutcastMetadata(String title, int status, int currentListeners, int uniqueListeners,
			int peakListeners, int maxListeners, int bitrate) {
		this.title = title;
		this.status = status;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
	}

	/**
	 * Returns the same EMPTY object on every call, which is what keeps the reference comparison
	 * valid.
	 */
	static ShoutcastMetadata empty() {
		return EMPTY;
	}

	String getTitle() {
		return title;
	}
}
