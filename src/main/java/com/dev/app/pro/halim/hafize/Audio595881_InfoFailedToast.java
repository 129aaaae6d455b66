/*
 * Failure path for a track info request on the Audio595881 screen. Unlike the success paths, it
 * leaves pendingTask and pendingItem set.
 */
package com.dev.app.pro.halim.hafize;

import android.widget.Toast;

final class Audio595881_InfoFailedToast implements Runnable {

	Audio595881_InfoFailedToast(Audio595881 audio595881) {
		this.outer = audio595881;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast. The track info fields are left unchanged.
		outer.removeDialog(3);
		Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}

	final Audio595881 outer;
}
