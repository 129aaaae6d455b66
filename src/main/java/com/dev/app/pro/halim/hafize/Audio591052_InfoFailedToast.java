/*
 * Runnable that, run on the Audio591052 activity, dismisses dialog 3 and shows a long toast saying
 * the track info could not be obtained.
 */
package com.dev.app.pro.halim.hafize;

import android.widget.Toast;

final class Audio591052_InfoFailedToast implements Runnable {
    final Audio591052 audio;

    Audio591052_InfoFailedToast(Audio591052 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, as on the paths that show
        // track info.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
