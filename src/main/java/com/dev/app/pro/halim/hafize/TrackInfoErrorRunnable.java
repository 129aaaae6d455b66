/*
 * Removes dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.dev.app.pro.halim.hafize;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio595880 owner;

    TrackInfoErrorRunnable(Audio595880 audio595880) {
        this.owner = audio595880;
    }

    @Override
    public void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
