/*
 * Closes the DIALOG_TASK dialog on the given Audio591060 and shows a long toast saying track info
 * could not be obtained; it must run on a thread with a Looper.
 */
package com.dev.app.pro.halim.hafize;

import android.widget.Toast;

final class UnableToastRunnable
    implements Runnable
{

    UnableToastRunnable(Audio591060 audio591060)
    {
        outer = audio591060;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio591060.DIALOG_TASK);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio591060 outer;
}
