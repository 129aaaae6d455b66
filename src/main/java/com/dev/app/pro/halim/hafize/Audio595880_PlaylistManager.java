/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome to the app through local broadcasts. The current status is kept both in a field and in
 * SharedPreferences, so the static helpers can answer questions about it without a service
 * instance. onStartCommand handles cancel requests on the main thread before they are queued.
 * onHandleIntent dispatches load, expand and save requests in arrival order. Load and expand put
 * their result into the static currentPlaylist; expand and save then work from that playlist.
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

public class Audio595880_PlaylistManager extends IntentService {

	/**
	 * Besides prefixing the action names, this string is the SharedPreferences file name, and the
	 * status lives under the key "STATUS" in that file.
	 */
	private static final String PREFIX = "com.dev.app.pro.halim.hafize.Audio595880.PlaylistManager";

	public static final String ACTION_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = PREFIX + ".broadcast.ERROR";

	public static final String ACTION_LOAD = PREFIX + ".action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + ".action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

	public static final String EXTRA_FILENAME = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.STATUS";


	/**
	 * These four fields are written on the worker thread in onHandleIntent and on the main thread
	 * in onStartCommand and onDestroy, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;


	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Kept static so the playlist outlives each service instance, since an IntentService stops
	 * itself once its queue is empty.
	 */
	private static Playlist currentPlaylist;


	public Audio595880_PlaylistManager() {
		super("Audio595880_PlaylistManager");
	}


	/**
	 * Passing 0 disables the age check, because loadPlaylist only tests the age when maxAge is
	 * above 0; without this extra, onHandleIntent would use its one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent ret = new Intent(Audio595880_PlaylistManager.ACTION_LOAD, null, context, Audio595880_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, filename);
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;
	}

	/**
	 * Loads a playlist, refusing one older than maxAge.
	 *
	 * @param maxAge milliseconds, 0 or less to accept any age
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist ret = null;

		// Stored in the field rather than a local so that onStartCommand or onDestroy can mark it
		// CANCELLED while read is still running.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {

			try {
				final long now = System.currentTimeMillis();

				// Open file and read header.
				playlistLoader.read(this, filename);

				// Stop if loading was cancelled or failed.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return ret;
				}

				// Check if playlist isn't stale.
				final long age = now - playlistLoader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return ret;
				}

				// Read track items.
				ret = playlistLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told about the new playlist before onHandleIntent sends the
				// PLAYLIST_LOADED broadcast.
				AudioService.onPlaylistLoaded(ret);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}


	/**
	 * Reads the persisted value rather than the field, so it works from any component. setStatus
	 * always stores status.name(), which keeps the valueOf call matching a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		final SharedPreferences sp = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				ret = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}

	public static String getPrefix() {
		return Audio595880_PlaylistManager.PREFIX + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio595880_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, and a write IOException all end at ERROR_SAVING
	 * with an ACTION_ERROR broadcast. Only a successful write returns early, after sending
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent msg = new Intent();
					msg.setAction(ACTION_PLAYLIST_SAVED);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					msg.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(msg);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStatus reports the new value as soon as this returns.
	 * broadcastError and the NOT_LOADED broadcast read the field copy.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		final SharedPreferences sp = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}

	/**
	 * The current status goes into EXTRA_STATUS so receivers can tell which step failed, for
	 * example ERROR_SAVING versus CANCELLED_EXPANDING.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent msg = new Intent();
		msg.setAction(ACTION_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) msg.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(msg);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so callers need only a ContextWrapper and no running
	 * service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is busy while the status is SAVING is not cancelled here, so a save in
		// progress is allowed to finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A one-day default applies when the extra is absent; createLoadIntent sets it to
				// 0 instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				Playlist playlist = loadPlaylist(fileName, maxAge);
				// Cancellation is checked after loadPlaylist returns and takes precedence over any
				// playlist it produced. cancelled is never reset, so later loads on this same
				// instance also end as CANCELLED_LOADING.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				} else if (playlist != null) {
					if (playlist != null) {
						Intent msg = new Intent();
						msg.setAction(ACTION_PLAYLIST_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast goes out, so receivers
						// that call getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						msg.putExtra(EXTRA_FILENAME, fileName);
						msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(msg);
					}
					return;
				}

				// A null playlist leaves STALE, NOT_FOUND or ERROR_LOADING as the status.
				// EXTRA_STATUS lets receivers tell these apart.
				Intent msg = new Intent();
				msg.setAction(ACTION_PLAYLIST_NOT_LOADED);
				msg.addCategory(Intent.CATEGORY_DEFAULT);
				msg.putExtra(EXTRA_STATUS, status.name());
				msg.putExtra(EXTRA_FILENAME, fileName);
				localBroadcastManager.sendBroadcast(msg);
			} 
						else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on the loaded playlist: its id, title, author, description,
				// image URL and owner class are copied into the expander.
				Playlist old = currentPlaylist;
				if (old == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String oldPlaylistId = old.id;
				Playlist playlist = null;

				final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A save happens only when the extra is true and the filename is not empty. A null
				// filename passes this test, but savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, old.id);
					return;
				} else {
					final Resources res = getResources();
					if (res != null) {

						// Stored in the field so that a cancel arriving on the main thread can
						// reach it during expand.
						playlistExpander = new Playlist.PlaylistExpander(old.id, old.title);
						if (playlistExpander != null) {			
							final String[] files = res.getStringArray(fileNamesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							playlistExpander.title = old.title;
							playlistExpander.author = old.author;
							playlistExpander.description = old.description;
							playlistExpander.imageUrl = old.imageUrl;
							playlistExpander.ownerClassName = old.ownerClassName;
							playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked again after expansion because onStartCommand may cancel the expander
				// while expand is running.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the expanded playlist, before currentPlaylist is replaced
					// below.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent msg = new Intent();
						msg.setAction(ACTION_PLAYLIST_EXPANDED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(msg);
					}
					// From here savePlaylist moves the status from EXPANDED through SAVING to
					// either SAVED or ERROR_SAVING, and may send a second broadcast.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			} 
						else if (ACTION_SAVE.equals(action)) {
				// Saves the static currentPlaylist, so a save with nothing loaded or expanded ends
				// as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} 
						else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
				return;
			}
		}
	}

	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) { 
		// This runs on the main thread while the worker may still be busy, so it can flag the
		// current job immediately. The CANCEL intent is still passed to super and queued, where
		// onHandleIntent returns without doing anything.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
