package com.dev.app.pro.halim.hafize;

import android.widget.Toast;

/**
 * Reports that the track info couldn't be loaded.
 */
final class TrackInfoFailedRunnable implements Runnable {
	final Audio595879 activity;

	/**
	 * Constructor. Saves the activity.
	 * 
	 * @param activity The activity.
	 */
	TrackInfoFailedRunnable(Audio595879 activity) {
		this.activity = activity;
	}

	/**
	 * Closes the dialog, creates a toast, and shows it.
	 */
	@Override
	public final void run() {
		// The dialog is removed first so it doesn't stay on screen behind the toast.
		activity.removeDialog(Audio595879.DIALOG_INFO_TASK);
		// Toast needs a thread with a Looper, so this runnable must run on the UI thread.
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
