/*
 * Removes the activity's dialog 3 and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.dev.app.pro.halim.hafize;

import android.widget.Toast;

final class Audio591046_InfoFailedToast implements Runnable {
    final Audio591046 activity;
    
    Audio591046_InfoFailedToast(final Audio591046 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
