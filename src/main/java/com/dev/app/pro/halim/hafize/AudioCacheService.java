/*
 * Keeps the AudioCacheMap for the current cache file in memory and hands downloads, saves and
 * loads to FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, each started
 * by intent. The four inner receivers, registered in onCreate and unregistered in onDestroy,
 * handle those services' local broadcasts and update the map and counters. Callers reach the
 * service through the AudioCacheController methods over the binder, or through action intents in
 * onStartCommand. Each status change stamps lastChangeMillis, and a SAVED broadcast for savingFile
 * sets lastSaveMillis, so saveIfChanged can skip saves with nothing new. activeDownloads and
 * queuedFiles track running downloads; when the last one ends, the map is saved and the foreground
 * notification is removed.
 */
package com.dev.app.pro.halim.hafize;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.dev.app.pro.halim.hafize.AudioCacheMap.CacheEventListener;
import com.dev.app.pro.halim.hafize.CacheItem.CacheState;
import com.dev.app.pro.halim.hafize.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// background service that keeps the active AudioCacheMap and a registry of loaded caches
public class AudioCacheService extends Service implements AudioCacheController {
	/**
	 * Static, so every instance of the service shares it; it is created on the first register
	 * call. A ConcurrentHashMap takes no null values, which is why register removes the entry
	 * instead of storing a null cache.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * Assigned in onCreate; every broadcast helper and receiver registration goes through it.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Turns delete results reported by a map into DELETED or ERROR broadcasts; it is attached as
	 * the event listener of every map this service adopts.
	 */
	private CacheEventListener cacheListener = new CacheEventListener() {
		@Override
		public final void onDeleteResult(final String fromUri,
										 final String toPath, boolean result) {
			if (result) {
				broadcastDeleted(fromUri, toPath);
			} else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}

		}
	};

	/**
	 * The map for currentFile. setCurrentFile and the merge path of the loader receiver replace
	 * it, and onDestroy sets it to null, hence the null checks in the controller methods.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);

	/**
	 * lastChangeMillis is stamped before the broadcast so that isChanged, and with it
	 * saveIfChanged, sees every state change made through the map.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public final void onStatusChanged(String filename, CacheItem.CacheState state) {
			lastChangeMillis = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.dev.app.pro.halim.hafize.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.dev.app.pro.halim.hafize.extra.STATUS", state.name());
			intent.putExtra("com.dev.app.pro.halim.hafize.extra.FILE", filename);
			localBroadcastManager.sendBroadcast(intent);
			if (listener != null) {
				listener.onStatusChanged(filename, state);
			}
		}
	};

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Empty until switchCache picks a file; switchCache treats empty as "no file yet" and adopts
	 * the new one without saving.
	 */
	private String currentFile = "";
	/**
	 * Name of the save in flight; startSaver refuses a second save of the same name until a SAVED,
	 * CANCELLED or ERROR broadcast for it resets this to "".
	 */
	private String savingFile;
	/**
	 * Name of the load in flight; startLoader skips a repeat of the same name, and the loader
	 * receiver resets this to "" when that load ends.
	 */
	private String loadingFile;
	/**
	 * A cache file to load once the running save ends; each outcome branch of the saver receiver
	 * starts it and clears it.
	 */
	private String pendingFile = "";

	/**
	 * Start time of the last save confirmed by SAVED, not the time it finished, so that changes
	 * made during the save are not counted as saved.
	 */
	private long lastSaveMillis;
	/**
	 * Set by startSaver and copied into lastSaveMillis only when SAVED arrives for savingFile.
	 */
	private long saveStartMillis;
	private long lastChangeMillis;

	/**
	 * Counts downloads started by download() that have not yet finished. Each path that ends a
	 * counted download decrements it, clamps it at 0, and at 0 saves and leaves the foreground.
	 */
	private int activeDownloads;
	/**
	 * Uris queued by this service or reported as downloading. It is created lazily and reset to
	 * null when it empties, so null means empty, and isQueued checks for that.
	 */
	private Set<String> queuedFiles;

	/**
	 * These receivers are non-null only between onCreate and onDestroy; both methods use the null
	 * checks to register or unregister each receiver once.
	 */
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	private StatusListener listener;

	/**
	 * Null or empty ids are ignored. A null cache removes the entry, so register(id, null)
	 * unregisters.
	 */
	public static void register(String id, AudioCacheMap cache) {
		if (id == null || id.length() == 0) {
			return;
		}
		if (cacheRegistry == null) {
			cacheRegistry = new ConcurrentHashMap<>();
		}
		if (cacheRegistry == null) {
			return;
		}
		if (cache != null) {
			cacheRegistry.put(id, cache);
		} else {
			cacheRegistry.remove(id);
		}
	}

	/**
	 * Returns null for an empty id, or before anything was ever registered.
	 */
	public static AudioCacheMap getCache(String id) {
		return (id == null || id.length() == 0 || cacheRegistry == null) ? null : cacheRegistry.get(id);
	}

	/**
	 * Saves the current map only when a status change or load came after the start of the last
	 * confirmed save.
	 */
	private void saveIfChanged() {
		boolean changed = isChanged();
		long time = System.currentTimeMillis();
		if (changed) {
			// Saves under currentFile; startSaver does nothing if currentFile is empty or is
			// already being saved.
			startSaver(currentFile, cacheMap);
		}
	}

	/**
	 * Flags a cache file as gone in the "AudioCacheService" preferences (mode 0 is MODE_PRIVATE)
	 * under "notfound_" plus its name; loadAndMerge reads this flag and skips such files.
	 */
	private static void markNotFound(Context ctx, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", 0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The saver receives only the file name, so the map is registered under that name first. The
	 * service is started with ContextCompat.startForegroundService, which uses
	 * startForegroundService on API 26 and later.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() <= 0 || map == null
				|| filename.equals(savingFile)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		register(filename, map);
		intent.putExtra("com.dev.app.pro.halim.hafize.extra.FILENAME", filename);
		savingFile = filename;
		// Example: a save starts at 1500 ms and a change comes at 1800 ms. SAVED then sets
		// lastSaveMillis to 1500, and 1800 > 1500 keeps isChanged true.
		saveStartMillis = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Adopts the map registered for newFile. When none is registered, the current map (a fresh
	 * empty one without preserveCurrent) is registered under that name and the file is loaded.
	 * The loader's LOADED broadcast calls back here with preserveCurrent true. With
	 * preserveCurrent, the old map is merged into the adopted one, unless both are the same object.
	 */
	private void setCurrentFile(String newFile, boolean preserveCurrent) {
		AudioCacheMap cache = getCache(newFile);
		if (cache == null) {
			if (!preserveCurrent) {
				cacheMap = new AudioCacheMap(cacheListener);
			}
			// The listener is attached before the load starts, so state changes made while the
			// load runs are already broadcast and stamp lastChangeMillis.
			cacheMap.statusListener = statusListener;
			register(newFile, cacheMap);
			startLoader(newFile);
		} else {
			// A map taken from the registry may carry other listeners or none at all; both are
			// reset so that its events reach this service.
			cache.eventListener = cacheListener;
			cache.statusListener = statusListener;
			if (preserveCurrent && cacheMap != null && cache != cacheMap) {
				cache.mergeFrom(cacheMap);
			}
			cacheMap = cache;
		}
		currentFile = newFile;
	}

	/**
	 * Example: a change at 2000 ms after a confirmed save that started at 1500 ms gives true. One
	 * that started at 2500 ms gives false. Equal times count as unchanged.
	 */
	private boolean isChanged() {
		return lastChangeMillis > lastSaveMillis;
	}

	/**
	 * Built once and reused. setContentText and setProgress change the shared builder, so each
	 * build carries the values last set. The "audio_cache" channel it posts to is created in
	 * onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void saveCache(String file) {
		startSaver(file, cacheMap);
	}

	/**
	 * ArraySet ignores duplicates, so the DOWNLOADING broadcast can add a uri again without a
	 * second entry.
	 */
	private void addQueued(String fromUri) {
		if (queuedFiles == null) {
			queuedFiles = new ArraySet<>();
		}
		queuedFiles.add(fromUri);
	}

	// implementation of AudioCacheController interface methods:

	@Override
	public final boolean isAvailable(String fromUri) {
		// Without a current map, every uri counts as unavailable.
		return cacheMap != null && cacheMap.isAvailable(fromUri);
	}

	@Override
	public final boolean isCached(String fromUri) {
		return cacheMap != null && cacheMap.isCached(fromUri);
	}

	@Override
	public final String getCachePath(String fromUri) {
		// Without a current map the path is "", never null.
		return cacheMap == null ? "" : cacheMap.getPath(fromUri);
	}

	/**
	 * asks the downloader to cancel a queued or running download
	 *
	 * @param fromUri the uri being downloaded
	 */
	@Override
	public final void cancelDownload(String fromUri) {
		// Only QUEUED or DOWNLOADING entries are cancelled. The downloader reports back with a
		// CANCELLED broadcast, which FileDownloaderReceiver handles; currentFile is passed so that
		// the broadcast can be matched as isCurrentFile.
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			CacheState state = cacheMap.getState(fromUri);
			if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
				Intent intent = new Intent(
						"com.dev.app.pro.halim.hafize.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", fromUri);
				intent.putExtra("com.dev.app.pro.halim.hafize.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.dev.app.pro.halim.hafize.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	/**
	 * queue a download for background service
	 *
	 * @param fromUri the uri to download
	 * @return true if cached copy or download queued, else false
	 */
	@Override
	public final boolean enqueueDownload(String fromUri) {
		// No overwrite and no autoplay, so an existing cached file is reused.
		return download(fromUri, false, false, null);
	}

	/**
	 * downloads a file into the cache, optionally starting autoplay afterwards
	 *
	 * @param fromUri        the uri to download
	 * @param overwrite      true to download even if a cached copy exists
	 * @param autoplay       true to send the autoplay intent after the download
	 * @param autoplayIntent intent sent after the download, may be null
	 * @return true if cached copy or download queued, else false
	 */
	@Override
	public final boolean download(
			final String fromUri, boolean overwrite, boolean autoplay,
			PendingIntent autoplayIntent) {

		// A uri already queued returns true without a second start, so activeDownloads counts each
		// queued uri once.
		if (isQueued(fromUri)) {
			return true;
		}

		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		// The service enters the foreground once a download is queued below, with empty text.
		// Progress updates later replace this notification under the same id.

		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// A cached entry is reused only if its file still exists; if the file is gone, the
			// code falls through and starts a new download.
			if (!overwrite && cacheMap.isCached(fromUri)) {
				String to = cacheMap.getPath(fromUri);
				File file = new File(to);
				if (file.exists()) {
					cacheMap.setState(fromUri, CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.dev.app.pro.halim.hafize.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", fromUri);
					intent.putExtra("com.dev.app.pro.halim.hafize.extra.TO_PATH", to);
					localBroadcastManager.sendBroadcast(intent);
					return true;
				}
			}

			// When the cache is disabled, nothing is started and the method returns false.
			if (AudioPrefs.isCacheEnabled()) {
				// The count is raised before the downloader starts, and the foreground
				// notification is posted under the id that later progress updates replace.
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);
				cacheMap.setState(fromUri, CacheState.QUEUED);
				File cacheDir = new File(cacheMap.getDirectory());
				cacheDir.mkdirs();
				// The target path is stored in the map before the download starts, so getCachePath
				// already returns it while the download runs.
				String to = cacheMap.makePath(fromUri);
				cacheMap.setPath(fromUri, to);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", fromUri);
				intent.putExtra("com.dev.app.pro.halim.hafize.extra.TO_PATH", cacheMap.getPath(fromUri));
				intent.putExtra("com.dev.app.pro.halim.hafize.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY", autoplay);
				intent.putExtra("com.dev.app.pro.halim.hafize.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.dev.app.pro.halim.hafize.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The downloader always receives OVERWRITE false; the overwrite argument only
				// decides whether the cached-file check above runs.
				intent.putExtra("com.dev.app.pro.halim.hafize.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.dev.app.pro.halim.hafize.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);
				addQueued(fromUri);
				return true;
			}
		}
		// Returns false for a missing map, a null or empty uri, or a disabled cache.
		return false;
	}

	/**
	 * delete given file from cache
	 *
	 * @param fromUri file to delete
	 * @return true if file was cached, else false
	 */
	@Override
	public final boolean deleteCache(final String fromUri) {
		// Returns false only if nothing cached could be deleted. Once the uri is cached the result
		// is true, even when the path is empty or the later delete fails; the real outcome arrives
		// as a DELETED or ERROR broadcast.
		if (cacheMap == null || fromUri == null || fromUri.length() == 0 || !AudioPrefs.isCacheEnabled() || !cacheMap.isCached(fromUri)) {
			return false;
		}
		final String path = cacheMap.getPath(fromUri);
		if (path != null && path.length() > 0) {
			File file = new File(path);
			if (file.exists()) {
				// The callback runs once the delete task reports. Only on success is the retained
				// flag cleared and the state set back to READY.
				FileDeleteTask task = new FileDeleteTask(new FileDeleteCallback() {
					@Override
					public final void onDeleteResult(boolean result) {
						if (result) {
							cacheMap.setRetained(fromUri, false);
							cacheMap.setState(fromUri, CacheState.READY);
							broadcastDeleted(fromUri, path);
						} else {
							broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
						}
					}
				});
				task.execute(new String[]{path});
			} else {
				// nothing to delete, only reset the state
				cacheMap.setRetained(fromUri, false);
				cacheMap.setState(fromUri, CacheState.READY);
			}
		}
		return true;
	}

	/**
	 * retrieve a cache item by uri
	 *
	 * @param fromUri the uri of the item
	 * @return the item, or the empty item when there is no cache
	 */
	@Override
	public final CacheItem getCacheItem(String fromUri) {
		return cacheMap == null ? CacheItem.empty() : cacheMap.getItem(fromUri);
	}

	/**
	 * set the media playback progress for a file
	 *
	 * @param fromUri    the uri of the item
	 * @param percentage the progress in percent
	 */
	@Override
	public final void setProgress(final String fromUri, int percentage) {
		if (cacheMap != null) {
			cacheMap.setProgress(fromUri, percentage);
		}
	}

	/**
	 * set the stored playback position of a file; it is kept as the progress, and callers only
	 * reset it to the start, where 0 ms is 0 percent
	 *
	 * @param fromUri  the uri of the item
	 * @param position the position in ms
	 */
	public final void setPlaybackPosition(final String fromUri, int position) {
		setProgress(fromUri, position);
	}

	/**
	 * marks whether a cached file is retained
	 *
	 * @param fromUri  the uri of the item
	 * @param retained true to retain the file, else false
	 */
	@Override
	public final void setRetained(final String fromUri, boolean retained) {
		if (cacheMap != null) {
			cacheMap.setRetained(fromUri, retained);
		}
	}

	@Override
	public final void setStatus(String fromUri, CacheItem.CacheState state) {
		if (cacheMap != null) {
			cacheMap.setState(fromUri, state);
		}
	}

	// merges a saved cache file into the current one unless it is known to be missing
	@Override
	public final void loadAndMerge(String filename) {
		// Neither loadingFile nor currentFile is changed here. The merge itself happens in
		// AudioCacheLoaderReceiver when LOADED arrives with MERGE_AND_DELETE; that branch deletes
		// the file and flags it as not found, so a second call for the same name starts nothing.
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", 0);
				if (prefs != null) {
					notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}
			if (!notFound && !filename.equals(currentFile)) {
				Intent intentload = new Intent(this, AudioCacheLoader.class);
				intentload.putExtra("com.dev.app.pro.halim.hafize.extra.FILENAME", filename);
				intentload.putExtra("com.dev.app.pro.halim.hafize.extra.MERGE_AND_DELETE", true);
				startService(intentload);
			}
		}
	}

	// switches the active cache file, saving the current one first
	@Override
	public final void switchCache(String newcacheid) {
		// Example: from current file "a", switchCache("b") registers and saves "a", then
		// setCurrentFile("b", false) adopts a registered "b", or else a fresh map that is
		// registered and loaded. With no current file yet, the existing map is kept and carried
		// over into "b". With no map, nothing is saved.
		if (newcacheid.length() > 0) {
			if (cacheMap == null) {
				// no current cache to save
			} else if (newcacheid.equals(currentFile)) {
				return;
			} else if (currentFile == null || currentFile.length() <= 0) {
				setCurrentFile(newcacheid, true);
				return;
			} else {
				register(currentFile, cacheMap);
				saveCache(currentFile);
			}
			setCurrentFile(newcacheid, false);
		}
	}

	/**
	 * loadingFile is set before the service starts, so a second request for the same file made
	 * before the load ends is skipped.
	 */
	final void startLoader(String filename) {
		if (filename == null || filename.length() <= 0 || filename.equals(loadingFile)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.dev.app.pro.halim.hafize.extra.FILENAME", filename);
		loadingFile = filename;
		startService(intent);
		// A load started by any path satisfies a pending request for the same file, so the saver
		// receiver will not start it a second time.
		if (filename.equals(pendingFile)) {
			pendingFile = "";
		}
	}

	final boolean isQueued(String fromUri) {
		return queuedFiles != null && fromUri != null && queuedFiles.contains(fromUri);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.dev.app.pro.halim.hafize.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dev.app.pro.halim.hafize.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an ERROR with an empty FILE and no message, for failures that have no uri.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.dev.app.pro.halim.hafize.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dev.app.pro.halim.hafize.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction("com.dev.app.pro.halim.hafize.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dev.app.pro.halim.hafize.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.dev.app.pro.halim.hafize.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.dev.app.pro.halim.hafize.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dev.app.pro.halim.hafize.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.dev.app.pro.halim.hafize.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", fromUri);
		intent.putExtra("com.dev.app.pro.halim.hafize.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.dev.app.pro.halim.hafize.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", fromUri);
		intent.putExtra("com.dev.app.pro.halim.hafize.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	// implementation of service methods:

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder built around this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// On API 26 and later the channel must exist before startForeground posts to
		// "audio_cache". Low importance and a secret lockscreen visibility keep progress updates
		// quiet.
		if (Build.VERSION.SDK_INT >= 26) {
			// Create the NotificationChannel for APIs >= 26
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel mChannel = new NotificationChannel(
					"audio_cache", name,
					NotificationManager.IMPORTANCE_LOW);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}

		// The field initializer already created a map; it is replaced here only if it is null or
		// the shared EMPTY map.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(cacheListener);
		}
		cacheMap.statusListener = statusListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dev.app.pro.halim.hafize.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.dev.app.pro.halim.hafize.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.dev.app.pro.halim.hafize.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.dev.app.pro.halim.hafize.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.dev.app.pro.halim.hafize.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.pro.halim.hafize.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.dev.app.pro.halim.hafize.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.dev.app.pro.halim.hafize.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Clearing savingFile here means no stale name can block startSaver.
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.pro.halim.hafize.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.dev.app.pro.halim.hafize.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.dev.app.pro.halim.hafize.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.dev.app.pro.halim.hafize.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				// Clearing loadingFile here means no stale name can block startLoader.
				loadingFile = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dev.app.pro.halim.hafize.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.dev.app.pro.halim.hafize.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.dev.app.pro.halim.hafize.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Unknown actions fall through every branch and are ignored; START only makes sure the
		// service is running.
		String action = intent.getAction();

		if (action.equals("com.dev.app.pro.halim.hafize.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("com.dev.app.pro.halim.hafize.AudioCache.action.SAVE_CACHE")) {
			String file = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.FILENAME");
			if ((file == null || file.length() == 0)
					&& currentFile != null
					&& currentFile.length() > 0) {
				file = currentFile;
			}
			// With ONLY_IF_CHANGED, the save is skipped unless a change came after the start of
			// the last confirmed save.
			if (!intent.getBooleanExtra("com.dev.app.pro.halim.hafize.extra.ONLY_IF_CHANGED", false)
					|| isChanged()) {
				saveCache(file);
			}
		} else if (action.equals("com.dev.app.pro.halim.hafize.AudioCache.action.LOAD_CACHE")) {
			String file = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.FILENAME");
			if ((file == null || file.length() == 0)
					&& currentFile != null
					&& currentFile.length() > 0) {
				file = currentFile;
			}
			// Loads without switching currentFile; the LOADED handler applies a plain load only
			// when its name equals currentFile.
			startLoader(file);
		} else if (action.equals("com.dev.app.pro.halim.hafize.AudioCache.action.SET_ITEM")) {
			// not handled
		} else if (action.equals("com.dev.app.pro.halim.hafize.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.dev.app.pro.halim.hafize.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.dev.app.pro.halim.hafize.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI");
			deleteCache(fromUri);
		}
		return 2; // START_NOT_STICKY
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered first, and savingFile is cleared, so a save still in
		// flight cannot block the final saveIfChanged. The outcome of that final save never
		// reaches this instance.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();
		// The map may stay in the static registry, so its listeners are detached to stop it from
		// calling into this destroyed instance.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.eventListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind for later binds.
		return true;
	}

	/**
	 * Tracks downloader broadcasts. An event changes the map if its cache file is currentFile, or
	 * if the current map reports the uri as available.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			String file = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.AUDIO_CACHE_FILENAME");
			// true when the download belongs to the current cache file
			boolean isCurrentFile = file != null && file.equals(currentFile);

			boolean isDownload =
					"com.dev.app.pro.halim.hafize.FileDownloader.broadcast.DOWNLOADED".equals(action);
			boolean isDownloading =
					"com.dev.app.pro.halim.hafize.FileDownloader.broadcast.DOWNLOADING".equals(
							action);
			boolean isCancelled =
					"com.dev.app.pro.halim.hafize.FileDownloader.broadcast.CANCELLED".equals(action);
			boolean isProgress =
					"com.dev.app.pro.halim.hafize.FileDownloader.broadcast.PROGRESS".equals(action);
			boolean isStatus =
					"com.dev.app.pro.halim.hafize.FileDownloader.broadcast.ERROR".equals(action);

			if (isDownloading) {
				String fromUri = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cacheMap.isAvailable(fromUri)) {
						String path = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.TO_PATH");
						cacheMap.setState(fromUri, CacheState.DOWNLOADING);
						// Re-adding the uri keeps it queued but does not change activeDownloads.
						addQueued(fromUri);

						Intent stateData = new Intent();
						stateData.setAction("com.dev.app.pro.halim.hafize.AudioCache.broadcast.DOWNLOADING");
						stateData.addCategory(Intent.CATEGORY_DEFAULT);
						stateData.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", fromUri);
						stateData.putExtra("com.dev.app.pro.halim.hafize.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(stateData);
					}
				}
			}
			if (isDownload) {
				String fromUri = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cacheMap.isAvailable(fromUri)) {
						String path = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.TO_PATH");
						// The retained flag is set together with DOWNLOADED, and both state
						// changes stamp lastChangeMillis, so the saveIfChanged below has something
						// to save.
						cacheMap.setRetained(fromUri, true);
						cacheMap.setState(fromUri, CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException exc) {
									// ignored
								}
							}
						}
						// This must be read before the uri is removed from queuedFiles, since
						// isQueued is false afterwards and the download would not be counted as
						// finished.
						boolean finished = isCurrentFile || isQueued(fromUri);
						if (queuedFiles != null) {
							queuedFiles.remove(fromUri);
							if (queuedFiles.isEmpty()) {
								queuedFiles = null;
							}
						}
						broadcastDownloaded(fromUri, path);
						if (finished) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// The map is saved before the foreground state is dropped.
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download for another cache file goes to AudioCacheUpdater with all of the
					// downloader's extras plus KEY and PATH. If the uri was counted above, it is
					// no longer queued, so the updater's SAVED does not decrement activeDownloads
					// a second time.
					if (!isCurrentFile) {
						// update the cache file the download belongs to
						String path = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.TO_PATH");
						if (file != null && file.length() > 0 && fromUri != null && fromUri.length() > 0 && path != null && path.length() > 0) {
							Intent updateIntent = new Intent(
									"com.dev.app.pro.halim.hafize.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.dev.app.pro.halim.hafize.extra.AUDIO_CACHE_FILENAME", file);
							updateIntent.putExtra("com.dev.app.pro.halim.hafize.extra.KEY", fromUri);
							updateIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			} else if (isProgress) {
				String fromUri = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cacheMap.isAvailable(fromUri)) {
						long progress = intent.getLongExtra(
								"com.dev.app.pro.halim.hafize.extra.PROGRESS_BYTES", 0L);
						long max = intent.getLongExtra(
								"com.dev.app.pro.halim.hafize.extra.TOTAL_BYTES", 0L);
						String path = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.TO_PATH");
						// show only the file name of the target path
						String name = "";
						// Example: "dir/sub/track.mp3" gives "track.mp3". The backslash is
						// searched only when there is no slash, and a path with neither is shown
						// whole.
						if (path != null) {
							name = path;
							int sp = name.lastIndexOf('/');
							if (sp < 0) {
								sp = name.lastIndexOf('\\');
							}
							if (sp >= 0) {
								sp += 1;
								name = name.substring(sp);
							}
						}
						Notification notification =
								getNotificationBuilder()
										.setContentText(name)
										.setProgress(
												(int) max, (int)
														progress,
												false)
										.build();
						// Same id as the startForeground call, so this replaces the foreground
						// notification instead of adding a second one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if (isCancelled || isStatus) {
				String fromUri = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cacheMap.isAvailable(fromUri)) {
						cacheMap.setState(
								fromUri, isCancelled ? CacheState.CANCELLED :
										CacheState.ERROR);
						// The downloader's message is passed on when it has one; otherwise a
						// generic error with an empty file is sent.
						if (isStatus) {
							String message = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.ERROR_MESSAGE");
							if (message != null && message.length() > 0) {
								broadcastErrorMessage(fromUri, message);
							} else {
								broadcastError();
							}
						}
					}

					// Same accounting as for a finished download: only counted downloads lower
					// activeDownloads, also when the uri is not in the current map.
					if (isCurrentFile || isQueued(fromUri)) {
						if (queuedFiles != null) {
							queuedFiles.remove(fromUri);
							if (queuedFiles.isEmpty()) {
								queuedFiles = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Tracks saver broadcasts. Only broadcasts for savingFile count; each outcome clears it and
	 * then starts any pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dev.app.pro.halim.hafize.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String file = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.FILENAME");
				// Only broadcasts for the file being saved count. lastSaveMillis is the time the
				// save started, so a change made while it ran still makes isChanged true.
				if (file != null && file.equals(savingFile)) {
					lastSaveMillis = saveStartMillis;
					Intent stateData = new Intent();
					stateData.setAction("com.dev.app.pro.halim.hafize.AudioCache.broadcast.SAVED");
					stateData.addCategory(Intent.CATEGORY_DEFAULT);
					stateData.putExtra("com.dev.app.pro.halim.hafize.extra.FILENAME", file);
					localBroadcastManager.sendBroadcast(stateData);
					savingFile = "";
					// load a cache file that was waiting for the save
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.dev.app.pro.halim.hafize.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					broadcastCancelled(file);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.dev.app.pro.halim.hafize.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					// On failure lastSaveMillis is not touched either, so the unsaved changes
					// still count.
					broadcastError();
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Tracks loader broadcasts: plain loads of currentFile, and merge loads started by
	 * loadAndMerge, which carry MERGE_AND_DELETE.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dev.app.pro.halim.hafize.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean merge = intent.getBooleanExtra("com.dev.app.pro.halim.hafize.extra.MERGE_AND_DELETE", false);
					if (merge) {

						// merge the loaded cache with the current one, then drop its file
						boolean merged = false;
						// A merge load of the current file itself is ignored.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
							AudioCacheMap loadedCache = getCache(filename);
							if (loadedCache != null) {
								if (loadedCache != null) {
									loadedCache.eventListener = cacheListener;
									loadedCache.statusListener = statusListener;
									// The current map is merged into the loaded map, and the
									// loaded map then becomes current and is registered under
									// currentFile, so it now holds the entries of both.
									if (loadedCache != cacheMap && cacheMap != null) {
										loadedCache.mergeFrom(cacheMap);
									}
									cacheMap = loadedCache;
									register(currentFile, cacheMap);
								}
								// remove the cache file
								File file = getFileStreamPath(filename);
								String filepath = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleteTask deleter = new FileDeleteTask(new FileDeleteCallback() {
										@Override
										public final void onDeleteResult(boolean result) {
											// result is ignored
										}
									});
									deleter.execute(new String[]{filepath});
								}
								// The name is flagged and dropped from the registry, so
								// loadAndMerge will not load it again; the merged map stays
								// registered under currentFile.
								markNotFound(AudioCacheService.this, filename);
								merged = true;
								if (filename != null && filename.length() > 0 && cacheRegistry != null) {
									cacheRegistry.remove(filename);
								}
							}
						}
						if (merged) {
							// The merge counts as a change, so the next saveIfChanged writes the
							// combined map.
							lastChangeMillis = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
						// Merge loads return here and so never touch loadingFile or switch
						// currentFile.
						return;
					}
					// Plain loads apply only to the current file; a LOADED for any other name
					// leaves the state as it is.
					if (filename.equals(currentFile)) {
						// Passes true so that the registered map is adopted and the previous
						// current map is merged into it instead of being lost.
						setCurrentFile(filename, true);
						if (filename.equals(pendingFile)) {
							pendingFile = "";
						}
						lastChangeMillis = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					}
				}
			} else if ("com.dev.app.pro.halim.hafize.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.dev.app.pro.halim.hafize.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.FILENAME");
				// A missing file in a merge load is only flagged so that later loadAndMerge calls
				// skip it; no error is broadcast.
				if (intent.getBooleanExtra("com.dev.app.pro.halim.hafize.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			} else if ("com.dev.app.pro.halim.hafize.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.FILENAME");
				// A failed merge load is dropped without a flag, so a later loadAndMerge tries the
				// file again.
				if (intent.getBooleanExtra("com.dev.app.pro.halim.hafize.extra.MERGE_AND_DELETE", false)) {
					return;
				}
				if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Tracks AudioCacheUpdater broadcasts for downloads that belong to a cache file other than the
	 * current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dev.app.pro.halim.hafize.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.PATH");
					// The autoplay extras were copied from the downloader's broadcast when the
					// update was forwarded.
					boolean autoplay = intent.getBooleanExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException exc) {
								// ignored
							}
						}
					}
					// The count drops only if the uri is still queued. If the downloader receiver
					// already removed it, only DOWNLOADED is broadcast.
					if (isQueued(key)) {
						queuedFiles.remove(key);
						if (queuedFiles.isEmpty()) {
							queuedFiles = null;
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.dev.app.pro.halim.hafize.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// A cancelled update sends no broadcast; only the queue and counter are updated.
				String key = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.KEY");
				if (key != null && key.length() > 0 && isQueued(key)) {
					queuedFiles.remove(key);
					if (queuedFiles.isEmpty()) {
						queuedFiles = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.dev.app.pro.halim.hafize.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// A failed update is handled like a cancelled one: only the queue and counter
				// change, and no error is broadcast.
				String key = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.KEY");
				if (key != null && key.length() > 0 && isQueued(key)) {
					queuedFiles.remove(key);
					if (queuedFiles.isEmpty()) {
						queuedFiles = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
}
