/*
 * Runnable that ends a failed track info request on the Audio595882 screen by closing dialog 3 and
 * showing a long toast from the unable_to_get_track_info string.
 */
package com.dev.app.pro.halim.hafize;

import android.widget.Toast;

final class Audio595882_InfoFailedToast implements Runnable
{
    final Audio595882 owner;
    
    Audio595882_InfoFailedToast(Audio595882 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is dismissed first so it does not stay open behind the toast. Duration 1 is
        // Toast.LENGTH_LONG.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
