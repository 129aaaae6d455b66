package com.dev.app.pro.halim.hafize;

import android.content.Context;

/**
 * The app's name, as the share texts use it.
 */
public final class AppNames {
	private AppNames() {
	}

	/** The string resource of the app's label. */
	public static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int nameResId) {
		return context.getString(nameResId);
	}
}
