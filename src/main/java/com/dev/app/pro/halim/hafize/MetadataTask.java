package com.dev.app.pro.halim.hafize;

import android.os.AsyncTask;

/**
 * The track-info tasks' common base: a screen holds the running one while its progress dialog
 * shows and cancels it with the dialog (or on destroy); a cancelled task tells its listener
 * nothing.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
