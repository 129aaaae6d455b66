/*
 * Loads a saved cache file into memory as an AudioCacheWorker job, answering LOADED,
 * FILE_NOT_FOUND or ERROR.
 */
package com.dev.app.pro.halim.hafize;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map on a worker thread and registers it under
 * that name before LOADED is sent. The answer carries the request's extras, MERGE_AND_DELETE too.
 */
public class AudioCacheLoader extends AudioCacheWorker {
	public AudioCacheLoader() {
		super(0);
	}

	@Override
	String work(Intent intent) {
		String filename = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.FILENAME");
		// A fresh map with no event listener is filled, and register is reached only after a full
		// read, so a failed read never registers a partly read map.
		AudioCacheMap map = new AudioCacheMap(null);
		try {
			map.load(this, filename);
			AudioCacheService.register(filename, map);
			return "LOADED";
		} catch (FileNotFoundException exc) {
			return "FILE_NOT_FOUND";
		} catch (IOException exc) {
			return "ERROR";
		}
	}
}
