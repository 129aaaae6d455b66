package com.dev.app.pro.halim.hafize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.dev.app.pro.halim.hafize.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the service's current one, and saves that file. It uses the map registered for the file, else
 * the file itself. The answer carries the request's extras, AUTOPLAY and AUTOPLAY_INTENT too.
 */
public class AudioCacheUpdater extends Service {
	private static final String EXTRA = "com.dev.app.pro.halim.hafize.extra.";

	private ExecutorService worker;

	@Override
	public void onCreate() {
		super.onCreate();
		worker = Executors.newSingleThreadExecutor();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		// started with startForegroundService, so it must enter the foreground itself
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync).build());
		worker.execute(new Runnable() {
			@Override
			public void run() {
				String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
				String key = intent.getStringExtra(EXTRA + "KEY");
				String result = "SAVED";
				try {
					AudioCacheMap map = AudioCacheService.getCache(filename);
					if (map == null) {
						map = new AudioCacheMap(null);
						try {
							map.load(AudioCacheUpdater.this, filename);
						} catch (FileNotFoundException exc) {
							// the file is written new
						}
					}
					map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
					map.setRetained(key, true);
					map.setState(key, CacheState.DOWNLOADED);
					map.save(AudioCacheUpdater.this, filename);
				} catch (IOException exc) {
					result = "ERROR";
				}
				Intent done = new Intent("com.dev.app.pro.halim.hafize.AudioCacheUpdater.broadcast." + result);
				done.addCategory(Intent.CATEGORY_DEFAULT);
				done.putExtras(intent);
				LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(done);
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
