/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports each
 * outcome through local broadcasts and records progress as a PlaylistStatus name in private
 * SharedPreferences, which readStatus and the is* helpers read back. A load reads a file through
 * Playlist.PlaylistLoader, rejects it as STALE when it is older than the requested max age, and
 * stores the result in the static currentPlaylist. Expand builds a new playlist from
 * currentPlaylist plus four string-array resources, and save writes currentPlaylist to a file.
 * Cancel intents are caught in onStartCommand on the main thread, which sets volatile state that
 * the worker checks after loading or expanding.
 */
package com.dev.app.pro.halim.hafize;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio591063_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; it is written by a successful load or expand
	 * and by setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Holds the loader of the current load or save, so that onStartCommand and onDestroy on the
	 * main thread can mark it CANCELLED while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared, so every later load or expand handled by this
	 * instance reports itself as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_LOAD = "com.dev.app.pro.halim.hafize.Audio591063.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dev.app.pro.halim.hafize.Audio591063.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dev.app.pro.halim.hafize.Audio591063.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dev.app.pro.halim.hafize.Audio591063.PlaylistManager.action.CANCEL";

	private static final String PREFS_NAME = "com.dev.app.pro.halim.hafize.Audio591063.PlaylistManager";
	/**
	 * Key inside the PREFS_NAME file that holds status.name(); readStatus turns it back into an
	 * enum with valueOf.
	 */
	private static final String PREFS_CURRENT_PLAYLIST_STATUS = "STATUS";

	static final String BROADCAST_PLAYLIST_LOADED = "com.dev.app.pro.halim.hafize.Audio591063.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dev.app.pro.halim.hafize.Audio591063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.dev.app.pro.halim.hafize.Audio591063.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.dev.app.pro.halim.hafize.Audio591063.PlaylistManager.broadcast.PLAYLIST_SAVED";	
	static final String BROADCAST_ERROR = "com.dev.app.pro.halim.hafize.Audio591063.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_STATUS = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist; if the extra is missing,
	 * onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Honoured only when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Copy of the last status passed to setStatus; the error and not-loaded broadcasts send its
	 * name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio591063_PlaylistManager() {

		super("Audio591063_PlaylistManager");

	}

	/**
	 * Sets max age to 0L, so loadPlaylist accepts the file however old it is, because it checks
	 * age only when maxAge > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		final Intent load = new Intent(ACTION_LOAD, null, context,
				Audio591063_PlaylistManager.class);

		load.putExtra(EXTRA_FILENAME, filename);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return load;

	}

	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null) {

			try {

				// The time is taken before the read, so the time spent reading does not count
				// towards the playlist's age.
				final long now = System.currentTimeMillis();

				playlistStore.read(this, filename);

				// A cancelled or failed load without an exception returns null. A failed one is
				// ERROR_LOADING; a cancelled one leaves the status as it was.
				if (!((playlistStore.isCancelled()) || (playlistStore.isFailed()))) {

					// Example: with maxAge 86400000 and a timestamp two days old, age is
					// 172800000, which exceeds maxAge, so the result is STALE and null. A
					// timestamp in the future gives a negative age and is also STALE.
					final long age = now - playlistStore.timestamp;

					if (maxAge > 0 && (((age < 0) || (age > maxAge)))) {

						setStatus(PlaylistStatus.STALE);

						playlist = null;
					}

					else {

						playlist = playlistStore.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService gets the playlist here, before onHandleIntent stores it in
						// currentPlaylist and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);

					}

				}

				else if (playlistStore.isFailed()) {

					setStatus(PlaylistStatus.ERROR_LOADING);

				}

			} catch (FileNotFoundException error) {

				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException error) {

				error.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);

			}

		}

		return playlist;

	}

	/**
	 * Reads the stored status, not the instance field, so callers can check progress without a
	 * running service; it returns UNKNOWN if no status was ever stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus notPlaylistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains(PREFS_CURRENT_PLAYLIST_STATUS))
			notPlaylistStatus = PlaylistStatus.valueOf(preferences
					.getString(PREFS_CURRENT_PLAYLIST_STATUS,
							PlaylistStatus.UNKNOWN.name()));

		return notPlaylistStatus;

	}
	
	public static String getPrefix() {
		
		return PREFS_NAME + '.';
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without writing anything.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);

		}

		else {

			// SAVING is set before writing so that onDestroy leaves this write running instead of
			// marking the loader cancelled.
			setStatus(PlaylistStatus.SAVING);

			this.playlistStore = new Playlist.PlaylistLoader(playlist);

			if (this.playlistStore != null) {

				try {

					playlistStore.write(this, filename);
					setStatus(PlaylistStatus.SAVED);

					final Intent saved = new Intent();

					saved.setAction(BROADCAST_PLAYLIST_SAVED);
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(saved);

				} catch (IOException error) {

					error.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);

					broadcastError(filename, null);

				}

			}

		}

	}

	static void setCurrentPlaylist(Playlist playlist) {

		Audio591063_PlaylistManager.currentPlaylist = playlist;

	}

	static Playlist getCurrentPlaylist() {

		return Audio591063_PlaylistManager.currentPlaylist;

	}

	/**
	 * Updates both the field and the shared preference; commit() writes synchronously, so the new
	 * value is stored before the worker moves on.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_CURRENT_PLAYLIST_STATUS, status.name());
				editor.commit();

			}

		}

	}

	private void broadcastError(String filename, String playlistId) {

		final Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which step failed, for example ERROR_SAVING versus
		// CANCELLED_LOADING.
		error.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			error.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(error);

	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {

		super.onCreate();
		// All broadcasts go through this LocalBroadcastManager, so only receivers in the same app
		// process get them.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {

		// A save in progress is left to finish; any other read or write is marked cancelled, and
		// an expander that is running or pending is cancelled.
		if (this.status != PlaylistStatus.SAVING && this.playlistStore != null
				&& (playlistStore.isReading() || playlistStore.isWriting())) {

			this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		}

		if (this.expander != null
				&& (this.expander.isRunning() || this.expander.isPending())) {

			this.expander.cancel();

		}

		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// LOADING is stored before the filename is validated, so isLoadingOrExpanding
				// returns true for the whole attempt.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				if (filename == null || "".equals(filename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);

				}

				else {

					final Playlist playlist = loadPlaylist(filename, maxAge);

					// Checked after the load returns, so a cancel overrides even a successful
					// load, and currentPlaylist is left unchanged.
					if (cancelled
							|| (playlistStore != null && playlistStore
									.isCancelled())
							|| (expander != null && expander
									.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);

						return;

					}

					// The status here says why: STALE, NOT_FOUND or ERROR_LOADING.
					if (playlist == null) {

						final Intent notLoaded = new Intent();
						notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra(EXTRA_STATUS, status.name());

						if (filename != null)
							notLoaded.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(notLoaded);

					}

					else if (playlist != null) {

						final Intent loaded = new Intent();

						loaded.setAction(BROADCAST_PLAYLIST_LOADED);
						loaded.addCategory(Intent.CATEGORY_DEFAULT);

						// currentPlaylist is replaced only after a successful, uncancelled load.
						Audio591063_PlaylistManager.currentPlaylist = playlist;

						loaded.putExtra(EXTRA_FILENAME, filename);
						loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(loaded);

					}

				}

			}

			else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expand works on the static playlist, so a load or setCurrentPlaylist must come
				// first; otherwise the result is ERROR_EXPANDING.
				final Playlist playlist = Audio591063_PlaylistManager.currentPlaylist;

				if (playlist == null) {

					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);

					return;

				}

				// Saved now so that error broadcasts identify the source playlist.
				final String prevPlaylistId = playlist.id;

				final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);

				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);

				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);

				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null filename passes this test, and savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expanded = null;

				// A cancel received earlier by this instance stops the expansion before any
				// resources are read.
				if (cancelled) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, playlist.id);
					return;

				}

				else if (playlist != null) {

					final Resources resources = getResources();

					if (resources != null) {

						// The expander starts from the current playlist's id and title and copies
						// its other metadata below; the four arrays supply the tracks.
						expander = new Playlist.PlaylistExpander(
								playlist.id, playlist.title);

			            if (expander != null) {

			                final String[] files = resources
			                        .getStringArray(filesResId);

			                final String[] titles = resources
			                        .getStringArray(titlesResId);

			                final String[] descriptions = resources
			                        .getStringArray(descriptionsResId);

			                final String[] trackTypes = resources
			                        .getStringArray(trackTypesResId);

			                expander.description = playlist.description;
			                expander.author = playlist.author;
			                expander.imageUrl = playlist.imageUrl;
			                expander.link = playlist.link;
			                expander.ownerClassName = playlist.ownerClassName;

			                expanded = expander.expand(files, titles, descriptions,
			                        trackTypes).build();

			            }

					}

				}

				// A cancel during expansion takes precedence over a built result, and
				// currentPlaylist stays as it was.
				if (expander != null && expander.isCancelled()) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null,
							prevPlaylistId);

					return;

				}

				if (expanded == null) {

					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null,
							prevPlaylistId);

				}

				else if (expanded != null) {

					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the expanded playlist;
					// currentPlaylist is replaced below.
					AudioService.onPlaylistExpanded(expanded);

					if (expanded != null) {

						final Intent expandedIntent = new Intent();

						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						Audio591063_PlaylistManager.currentPlaylist = expanded;

						expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
								expanded.id);

						broadcastManager.sendBroadcast(expandedIntent);

					}

					// savePlaylist then moves the status from EXPANDED to SAVING, and then to
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {

						savePlaylist(expanded, filename);

					}

				}

			}

			else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whichever playlist the last load, expand or setCurrentPlaylist stored.
				final Playlist playlist = Audio591063_PlaylistManager.currentPlaylist;

				savePlaylist(playlist, filename);

			}

			else if (ACTION_CANCEL.equals(action)) {

				// cancellation is handled in onStartCommand

			}

		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Cancel is handled here on the main thread because a queued intent would wait behind the
		// running one. It flags the live loader and expander directly, and stopSelf() leads to
		// onDestroy, which cancels again. The intent still goes to super and is queued, where
		// onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

			this.cancelled = true;
			if (this.playlistStore != null) {

				this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			}
			if (this.expander != null) {

				this.expander.cancel();

			}

			stopSelf();

		}

		return super.onStartCommand(intent, flags, startId);

	}
}
