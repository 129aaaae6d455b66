/*
 * Runnable for a failed track info request on the Audio591063 screen. It closes dialog 3 and shows
 * a long toast, and clears neither trackInfoTask nor pendingTrackInfoItem.
 */
package com.dev.app.pro.halim.hafize;

import android.widget.Toast;

final class Audio591063_InfoFailedToast implements Runnable {
  final Audio591063 owner;

  Audio591063_InfoFailedToast(Audio591063 audio) {
	  owner = audio;
  }

  @Override
  public final void run() {
	  owner.removeDialog(3);
	  // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
	  Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
