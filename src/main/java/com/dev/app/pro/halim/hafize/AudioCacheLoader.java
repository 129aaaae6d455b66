package com.dev.app.pro.halim.hafize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the app's private file FILENAME into a new map on a worker thread and registers it under
 * that name before LOADED is sent. The answer carries the request's extras, MERGE_AND_DELETE too.
 */
public class AudioCacheLoader extends Service {
	private ExecutorService worker;

	@Override
	public void onCreate() {
		super.onCreate();
		worker = Executors.newSingleThreadExecutor();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				String filename = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.FILENAME");
				AudioCacheMap map = new AudioCacheMap(null);
				String result = "LOADED";
				try {
					map.load(AudioCacheLoader.this, filename);
					AudioCacheService.register(filename, map);
				} catch (FileNotFoundException exc) {
					result = "FILE_NOT_FOUND";
				} catch (IOException exc) {
					result = "ERROR";
				}
				Intent done = new Intent("com.dev.app.pro.halim.hafize.AudioCacheLoader.broadcast." + result);
				done.addCategory(Intent.CATEGORY_DEFAULT);
				done.putExtras(intent);
				LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcast(done);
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
