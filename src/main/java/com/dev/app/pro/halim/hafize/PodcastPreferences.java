/*
 * Holds no state, and every caller gets STREAM whatever context it passes.
 */
package com.dev.app.pro.halim.hafize;

import android.content.Context;

/**
 * The player preferences. The app offers no setting for the player type, so it is STREAM.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * The context is not read.
	 */
	public static PlayerType getPodcastPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
