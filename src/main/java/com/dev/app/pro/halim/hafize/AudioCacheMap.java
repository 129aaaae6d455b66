/*
 * Keeps one cache's entries in memory and in a private file. The worker services fill and write it
 * through load and save, while screens and services query and change single entries. Queries for
 * an unknown uri return defaults without creating anything; setters and load create the entry.
 * setState tells statusListener of each change after releasing the lock, so the listener may call
 * back into the map.
 */
package com.dev.app.pro.halim.hafize;

import android.content.Context;

import com.dev.app.pro.halim.hafize.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries by track uri. Screens' tasks call it from worker threads and the service from
 * the main thread, so every access holds the map's lock. Setters make the entry they need.
 */
public class AudioCacheMap {
	public interface CacheEventListener {
		void onDeleteResult(String fromUri, String toPath, boolean result);
	}

	// shared empty instance; listeners are never attached to it
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Read once into a local in setState, so a listener cleared from another thread between the
	 * check and the call is never used as null.
	 */
	volatile StatusListener statusListener;
	volatile CacheEventListener eventListener;

	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(CacheEventListener eventListener) {
		this.eventListener = eventListener;
	}

	/**
	 * Callers hold the map's lock; returns the stored entry, or stores and returns a new default
	 * CacheItem so later lookups find it.
	 */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	// takes in the other map's entries; where both hold a uri, the other map's entry wins
	public final void mergeFrom(AudioCacheMap other) {
		// The other map's entries are copied under its lock and then added under this one; the two
		// locks are never held together, so two maps merging into each other cannot deadlock. The
		// CacheItem objects themselves end up shared by both maps.
		Map<String, CacheItem> copy;
		synchronized (other) {
			copy = new HashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(copy);
		}
	}

	public final synchronized boolean isAvailable(String uri) {
		return items.containsKey(uri);
	}

	public final synchronized boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.retained;
	}

	public final synchronized String getPath(String uri) {
		CacheItem item = items.get(uri);
		return item == null ? "" : item.filePath;
	}

	public final synchronized void setPath(String uri, String path) {
		item(uri).filePath = path;
	}

	public final synchronized CacheState getState(String uri) {
		CacheItem item = items.get(uri);
		return item == null ? CacheState.NONE : item.state;
	}

	public final void setState(String uri, CacheState state) {
		synchronized (this) {
			item(uri).state = state;
		}
		StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(uri, state);
		}
	}

	public final synchronized void setRetained(String uri, boolean retained) {
		item(uri).retained = retained;
	}

	public final synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item == null ? CacheItem.empty() : item;
	}

	public final synchronized void setProgress(String uri, int percentage) {
		item(uri).progress = percentage;
	}

	/**
	 * The folder for downloaded tracks, inside the app's cache folder: Android points java.io.tmpdir
	 * there when it starts the app.
	 */
	public final String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	// Example: "http://host/a/My Song.mp3?x=1" becomes "<directory>/1f2e3d4c_My_Song.mp3".
	public final String makePath(String uri) {
		String name = uri.replaceFirst("[?#].*", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		// The uri's hash prefix keeps two uris with the same file name apart unless their hashes
		// collide.
		return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
	}

	// reads the entries from the app's private file written by save
	final void load(Context context, String filename) throws IOException {
		DataInputStream in = new DataInputStream(context.openFileInput(filename));
		try {
			synchronized (this) {
				// Read in the order save writes: an int count, then per entry the uri, path, state
				// name, retained flag and progress. An entry for a uri already held overwrites
				// that entry's fields, and an unknown state name throws IllegalArgumentException
				// out of load.
				for (int count = in.readInt(); count > 0; count--) {
					CacheItem item = item(in.readUTF());
					item.filePath = in.readUTF();
					item.state = CacheState.valueOf(in.readUTF());
					item.retained = in.readBoolean();
					item.progress = in.readInt();
				}
			}
		} finally {
			in.close();
		}
	}

	final void save(Context context, String filename) throws IOException {
		DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
		try {
			synchronized (this) {
				// The count and all entries are written under one hold of the lock, so the count
				// always matches the entries that follow it.
				out.writeInt(items.size());
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					CacheItem item = entry.getValue();
					out.writeUTF(entry.getKey());
					out.writeUTF(item.filePath);
					out.writeUTF(item.state.name());
					out.writeBoolean(item.retained);
					out.writeInt(item.progress);
				}
			}
		} finally {
			out.close();
		}
	}
}
