package com.dev.app.pro.halim.hafize;

/**
 * Formats a time in milliseconds as minutes and seconds, "0:00" style.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	public static String formatTime(int millisecs) {
		// Negative input shows as 0:00. Example: 65432 ms is 65 s, giving "1:05". Minutes have no
		// upper limit, so one hour prints "60:00".
		int seconds = Math.max(millisecs, 0) / 1000;
		// Locale.US keeps the digits ASCII whatever the device locale is.
		return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
