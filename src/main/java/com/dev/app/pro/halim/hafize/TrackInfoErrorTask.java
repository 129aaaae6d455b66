package com.dev.app.pro.halim.hafize;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast when track info cannot be obtained.
 */
final class TrackInfoErrorTask implements Runnable { // TrackInfoErrorTask begins

    final Audio595857 owner;

    TrackInfoErrorTask(final Audio595857 owner) { // TrackInfoErrorTask begins

        this.owner = owner;

    } // TrackInfoErrorTask ends

    @Override
    public final void run() { // run begins

        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();

    } // run ends

} // TrackInfoErrorTask ends
