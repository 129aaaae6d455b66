/*
 * Closes dialog 3 on the Audio591044 screen and shows a long toast that track info could not be
 * got.
 */
package com.dev.app.pro.halim.hafize;

import android.widget.Toast;

final class InfoErrorRunnable implements Runnable {

    final Audio591044 owner;

    InfoErrorRunnable(Audio591044 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
