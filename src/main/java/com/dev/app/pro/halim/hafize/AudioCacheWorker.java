/*
 * Base of the cache's worker services. Each start request is queued on one single-thread executor,
 * so requests run in arrival order, and the result name of the finished work becomes the action of
 * a local broadcast that listeners filter on.
 */
package com.dev.app.pro.halim.hafize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A worker of the download cache (AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater): it does each
 * request's work on its own thread, one after the other, then answers with the local broadcast
 * "<its class name>.broadcast.<result>", which carries the request's extras, and stops for that request.
 */
abstract class AudioCacheWorker extends Service {
	/** The id of the notification that a worker started with startForegroundService shows; 0 for none. */
	private final int notificationId;
	private ExecutorService worker;

	AudioCacheWorker(int notificationId) {
		this.notificationId = notificationId;
	}

	/** Does the request's work on the worker thread; the result that the broadcast names, such as SAVED or ERROR. */
	abstract String work(Intent request);

	@Override
	public void onCreate() {
		super.onCreate();
		worker = Executors.newSingleThreadExecutor();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		if (notificationId != 0) {
			// started with startForegroundService, so it must enter the foreground itself
			startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
					.setSmallIcon(android.R.drawable.stat_notify_sync).build());
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				// Example: AudioCacheSaver returning SAVED sends the action
				// com.dev.app.pro.halim.hafize.AudioCacheSaver.broadcast.SAVED, since getClass
				// gives the runtime subclass.
				Intent done = new Intent(AudioCacheWorker.this.getClass().getName() + ".broadcast." + work(intent));
				done.addCategory(Intent.CATEGORY_DEFAULT);
				done.putExtras(intent);
				LocalBroadcastManager.getInstance(AudioCacheWorker.this).sendBroadcast(done);
				// stopSelf(startId) ends the service only when startId is the latest start, so a
				// request queued later keeps it running.
				stopSelf(startId);
			}
		});
		// Not restarted after being killed, so requests that were not yet done are not
		// redelivered.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		worker.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
