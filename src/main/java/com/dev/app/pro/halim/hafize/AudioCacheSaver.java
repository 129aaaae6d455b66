package com.dev.app.pro.halim.hafize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// writes the map registered under FILENAME to the app's private file of that name, on a worker thread
public class AudioCacheSaver extends Service {
	private ExecutorService worker;

	@Override
	public void onCreate() {
		super.onCreate();
		worker = Executors.newSingleThreadExecutor();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		// started with startForegroundService, so it must enter the foreground itself
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync).build());
		worker.execute(new Runnable() {
			@Override
			public void run() {
				String filename = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.FILENAME");
				AudioCacheMap map = AudioCacheService.getCache(filename);
				String result = "ERROR";
				try {
					if (map != null) {
						map.save(AudioCacheSaver.this, filename);
						result = "SAVED";
					}
				} catch (IOException exc) {
					// reported as ERROR
				}
				Intent done = new Intent("com.dev.app.pro.halim.hafize.AudioCacheSaver.broadcast." + result);
				done.addCategory(Intent.CATEGORY_DEFAULT);
				done.putExtra("com.dev.app.pro.halim.hafize.extra.FILENAME", filename);
				LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(done);
				stopSelf(startId);
			}
		});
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
