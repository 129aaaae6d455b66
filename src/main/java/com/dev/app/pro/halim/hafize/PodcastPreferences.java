package com.dev.app.pro.halim.hafize;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player preferences: the player type the app's settings choose, STREAM unless set.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	public static PlayerType getPodcastPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
