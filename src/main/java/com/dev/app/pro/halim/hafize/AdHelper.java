package com.dev.app.pro.halim.hafize;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt here: it loads and shows no ad, and leaves the
 * screens' ad layout empty.
 */
public final class AdHelper {
	private AdHelper() {
	}

	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
	}

	public static void onActivityRestart() {
	}
}
