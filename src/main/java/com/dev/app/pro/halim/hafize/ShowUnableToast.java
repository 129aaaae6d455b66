/*
 * Removes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package com.dev.app.pro.halim.hafize;

import android.widget.Toast;

final class ShowUnableToast implements Runnable {
    final Audio591050 owner;

    ShowUnableToast(Audio591050 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
