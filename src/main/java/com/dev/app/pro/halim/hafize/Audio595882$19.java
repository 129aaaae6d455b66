package com.dev.app.pro.halim.hafize;

import android.widget.Toast;

final class Audio595882$19 implements Runnable
{
    final Audio595882 this$0;
    
    Audio595882$19(Audio595882 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is dismissed first so it does not stay open behind the toast. Duration 1 is
        // Toast.LENGTH_LONG.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
