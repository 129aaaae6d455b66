/*
 * onStartCommand either records a cancel time for a uri or queues the request intent on a
 * single-thread executor, which ends that start id when the download is done. download reads the
 * extras FROM_URI, TO_PATH, OVERWRITE, ACCEPT_HEADER and UNACCEPTABLE_MIME_TYPES, writes a sibling
 * .part file and announces each stage through report. cancelTimes is the only state that both the
 * main thread and the worker touch, hence the concurrent map. Every exit path of download sends
 * exactly one of CANCELLED, DOWNLOADED or ERROR.
 */
package com.dev.app.pro.halim.hafize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over HTTP one after the other on its own worker thread. Each step is reported by a
 * local broadcast that carries the request's extras. A CANCEL stops the downloads of its uri that
 * were requested before it: a queued one before it starts, a running one at its next read. A server
 * that stops sending ends its download when the read times out.
 */
public class FileDownloader extends Service {
	/**
	 * Prefix of every extra key, both in requests and in the broadcasts that copy them.
	 */
	private static final String EXTRA = "com.dev.app.pro.halim.hafize.extra.";

	/**
	 * Latest cancel time per uri; a request counts as cancelled when its own TIMESTAMP is not
	 * later, e.g. a cancel at 200 stops requests stamped 100 and 200 but not 300.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	/**
	 * One thread, so downloads run strictly in the order they were requested.
	 */
	private ExecutorService worker;
	private LocalBroadcastManager localBroadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		worker = Executors.newSingleThreadExecutor();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		if ("com.dev.app.pro.halim.hafize.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// A later CANCEL for the same uri replaces the earlier time; a missing TIMESTAMP
			// counts as 0.
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0L));
		} else {
			worker.execute(new Runnable() {
				@Override
				public void run() {
					download(intent);
					// stopSelf(startId) stops the service only when this is the latest start id,
					// so downloads still queued keep it alive.
					stopSelf(startId);
				}
			});
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Drops queued downloads and interrupts the worker thread of the running one.
		worker.shutdownNow();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private boolean isCancelled(Intent request) {
		Long time = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
		return time != null && time >= request.getLongExtra(EXTRA + "TIMESTAMP", 0L);
	}

	private void report(String event, Intent request, long progress, long total) {
		Intent intent = new Intent("com.dev.app.pro.halim.hafize.FileDownloader.broadcast." + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the request's extras lets a receiver match each broadcast to its own request.
		intent.putExtras(request);
		intent.putExtra(EXTRA + "PROGRESS_BYTES", progress);
		intent.putExtra(EXTRA + "TOTAL_BYTES", total);
		localBroadcastManager.sendBroadcast(intent);
	}

	// The file is written under a temporary name and renamed when complete, so a file at TO_PATH is
	// always whole.
	private void download(Intent request) {
		String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
		File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		File part = new File(target.getPath() + ".part");
		// Checked before any network work, so a download cancelled while queued never connects.
		if (isCancelled(request)) {
			report("CANCELLED", request, 0L, 0L);
			return;
		}
		// Without OVERWRITE an existing target counts as done, reported with its length as both
		// progress and total.
		if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
			report("DOWNLOADED", request, target.length(), target.length());
			return;
		}
		report("DOWNLOADING", request, 0L, 0L);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			// Only the read has a timeout; connecting uses the default.
			connection.setReadTimeout(MetadataFetchTask.TIMEOUT_MILLIS);
			connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			// Any status outside 200 to 299, e.g. 404 with 404 / 100 == 4, becomes an error
			// carrying code and message.
			if (code / 100 != 2) {
				throw new IOException(code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Parameters are cut before matching, so "audio/mpeg; charset=x" is compared as
			// "audio/mpeg".
			if (type != null && unacceptable != null && unacceptable.contains(type.replaceFirst(";.*", "").trim())) {
				throw new IOException(type);
			}
			// -1 when the server sends no length; it is passed on unchanged in the reports.
			long total = connection.getContentLengthLong();
			long done = 0L;
			long reported = 0L;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				// The loop ends at end of stream, where read returns -1, or at the first check
				// that finds this request cancelled.
				for (int count = in.read(buffer); count >= 0 && !isCancelled(request); count = in.read(buffer)) {
					out.write(buffer, 0, count);
					done += count;
					// At most one PROGRESS broadcast per 250 ms; reported starts at 0, so the
					// first chunk always reports.
					if (System.currentTimeMillis() - reported >= 250) {
						reported = System.currentTimeMillis();
						report("PROGRESS", request, done, total);
					}
				}
			} finally {
				in.close();
				out.close();
			}
			// A loop left by a cancel must not be renamed into place; throwing sends it to the
			// catch, which deletes the part file and reports CANCELLED.
			if (isCancelled(request)) {
				throw new IOException();
			}
			// The rename comes only after both streams are closed, so the target never receives a
			// file still being written.
			if (!part.renameTo(target)) {
				throw new IOException(target.getPath());
			}
			report("DOWNLOADED", request, done, total);
		} catch (IOException exc) {
			// Removes the partial file on every failure, including a failed rename.
			part.delete();
			// A cancel that arrives during an error still gives CANCELLED rather than ERROR.
			if (isCancelled(request)) {
				report("CANCELLED", request, 0L, 0L);
			} else {
				// The message goes into the request itself, so report copies it into the ERROR
				// broadcast.
				request.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_download_file, fromUri, exc.getMessage()));
				report("ERROR", request, 0L, 0L);
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
