/*
 * doInBackground folds one boolean over all paths, and onPostExecute passes it to the caller's
 * callback.
 */
package com.dev.app.pro.halim.hafize;

import android.os.AsyncTask;

import java.io.File;

// deletes files on a worker thread, then reports on the main thread whether all of them are gone
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteCallback {
		void onDeleteResult(boolean result);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;
		for (String path : paths) {
			File file = new File(path);
			// A file counts as gone if delete succeeds or it no longer exists; &= keeps false once
			// any path fails, yet the rest are still tried.
			result &= file.delete() || !file.exists();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onDeleteResult(result);
	}
}
