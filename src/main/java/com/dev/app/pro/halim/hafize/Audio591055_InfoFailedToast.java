/*
 * Runnable that ends a failed track info request on the Audio591055 screen by closing dialog 3 and
 * showing a long toast; the screen's track info fields stay untouched.
 */
package com.dev.app.pro.halim.hafize;

import android.widget.Toast;

/**
 * Failure path. It removes the same dialog the success paths remove.
 */
final class Audio591055_InfoFailedToast
    implements Runnable {
	
	final Audio591055 audio;

    Audio591055_InfoFailedToast(Audio591055 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, com.dev.app.pro.halim.hafize.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
