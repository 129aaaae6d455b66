package com.dev.app.pro.halim.hafize;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.dev.app.pro.halim.hafize.Playlist.PlaylistExpander;
import com.dev.app.pro.halim.hafize.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This intent service handles 4 actions:
 * <ol>
 * 		<li>LOAD: Load the playlist from a playlist file to prepare it for
 * 			later expansion.</li>
 * 		<li>EXPAND: Expand a loaded playlist with track titles, descriptions,
 * 			file paths and track types taken from string array resources.</li>
 * 		<li>CANCEL: Cancel all IO operations and stop itself.</li>
 * 		<li>SAVE: Save the expanded playlist to playlist file.</li>
 * </ol>
 */
public class Audio595857_PlaylistManager extends IntentService {
	/**
	 * Default maximum age of a playlist before it's considered stale.
	 */
	static final long STALE_PERIOD_MILLISECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * Prefix of the actions and broadcasts of this service.
	 */
	private static final String AUDIO595857_PLAYLIST_MANAGER_PACKAGE_PREFIX = "com.dev.app.pro.halim.hafize.Audio595857.PlaylistManager.";

	/**
	 * Prefix of the intent extras of this service.
	 */
	private static final String PLAYLIST_MANAGER_EXTRA_PACKAGE_PREFIX = "com.dev.app.pro.halim.hafize.PlaylistManager.";

	/**
	 * Name of the shared preferences holding the status.
	 */
	private static final String PREFERENCES_NAME = "com.dev.app.pro.halim.hafize.Audio595857.PlaylistManager";

	/**
	 * Prefix of the broadcasts sent by this service.
	 */
	static final String AUDIO595857_PLAYLIST_MANAGER_BROADCAST_PREFIX = AUDIO595857_PLAYLIST_MANAGER_PACKAGE_PREFIX
			+ "broadcast.";
	/**
	 * Actions and broadcasts share one prefix, but extras use a different one, so an extra key
	 * can't be built from the action prefix.
	 */
	static final String AUDIO595857_PLAYLIST_MANAGER_ACTION_PREFIX = AUDIO595857_PLAYLIST_MANAGER_PACKAGE_PREFIX
			+ "action.";

	// Intents broadcast to let us know of operations that have completed.
	static final String AUDIO595857_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = AUDIO595857_PLAYLIST_MANAGER_BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	static final String AUDIO595857_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = AUDIO595857_PLAYLIST_MANAGER_BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	static final String AUDIO595857_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = AUDIO595857_PLAYLIST_MANAGER_BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	static final String AUDIO595857_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = AUDIO595857_PLAYLIST_MANAGER_BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	static final String AUDIO595857_PLAYLIST_MANAGER_BROADCAST_ERROR = AUDIO595857_PLAYLIST_MANAGER_BROADCAST_PREFIX
			+ "ERROR";

	/**
	 * Action with an Intent containing parameters FILENAME and
	 * MAX_AGE_MILLISECS needed to fire off an asynchronous call to load a
	 * playlist.
	 */
	private static final String AUDIO595857_PLAYLIST_MANAGER_ACTION_LOAD = AUDIO595857_PLAYLIST_MANAGER_ACTION_PREFIX
			+ "LOAD";

	/**
	 * Action with an Intent containing parameters that specify which string
	 * arrays to merge with a loaded playlist to expand it.
	 */
	private static final String AUDIO595857_PLAYLIST_MANAGER_ACTION_EXPAND = AUDIO595857_PLAYLIST_MANAGER_ACTION_PREFIX
			+ "EXPAND";

	/**
	 * Action that cancels loading or saving I/O asynchronous activities.
	 */
	private static final String AUDIO595857_PLAYLIST_MANAGER_ACTION_CANCEL = AUDIO595857_PLAYLIST_MANAGER_ACTION_PREFIX
			+ "CANCEL";

	/**
	 * Action that starts off an asynchronous call to save the file.
	 */
	private static final String AUDIO595857_PLAYLIST_MANAGER_ACTION_SAVE = AUDIO595857_PLAYLIST_MANAGER_ACTION_PREFIX
			+ "SAVE";

	/**
	 * Custom key/value pair that sends the filename of the loaded playlist.
	 */
	private static final String AUDIO595857_PLAYLIST_MANAGER_EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PACKAGE_PREFIX
			+ "extra.FILENAME";

	/**
	 * Custom key/value pair that sends the most-recent status of a specific
	 * playlist.
	 */
	private static final String AUDIO595857_PLAYLIST_MANAGER_EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PACKAGE_PREFIX
			+ "extra.STATUS";

	/**
	 * Custom key/value pair that gives the maximum age in millisecs that a
	 * playlist can be before it's considered stale.
	 */
	private static final String AUDIO595857_PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PACKAGE_PREFIX
			+ "extra.MAX_AGE_MILLISECS";

	/**
	 * Custom key/value: Resource ID of the file paths.
	 */
	private static final String AUDIO595857_PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PACKAGE_PREFIX
			+ "extra.FILES_RES_ID";

	/**
	 * Custom key/value: Resource ID of the track titles.
	 */
	private static final String AUDIO595857_PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PACKAGE_PREFIX
			+ "extra.TITLES_RES_ID";

	/**
	 * Custom key/value: Resource ID of the track descriptions.
	 */
	private static final String AUDIO595857_PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PACKAGE_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";

	/**
	 * Custom key/value: Resource ID of the track types.
	 */
	private static final String AUDIO595857_PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PACKAGE_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";

	/**
	 * True if you want to save after the playlist is expanded.
	 */
	private static final String AUDIO595857_PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PACKAGE_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Custom key/value pair that sends the playlist ID.
	 */
	private static final String AUDIO595857_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PACKAGE_PREFIX
			+ "extra.PLAYLIST_ID";

	/**
	 * The most recent playlist loaded or expanded.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Status of the playlist load or save operation.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Local broadcast manager used to send the result back to the activity
	 * performing the operation.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Object that loads or saves the playlist.
	 */
	private volatile PlaylistLoader loader;

	/**
	 * Object that expands a playlist (may or may not have yet expanded a
	 * playlist).
	 */
	private volatile PlaylistExpander expander;

	/**
	 * Flag that operation has been cancelled.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Default constructor.
	 */
	public Audio595857_PlaylistManager() {
		// IntentService handles queued intents one at a time on a single worker thread with this
		// name. Only CANCEL, through onStartCommand, reaches the running work from outside.
		super("Audio595857_PlaylistManager");
	}

	/**
	 * Returns an intent to load a playlist.
	 *
	 * @param context The application context.
	 * @param filename The name of the playlist file.
	 *
	 * @return The loaded playlist file intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(AUDIO595857_PLAYLIST_MANAGER_ACTION_LOAD,
				null, context, Audio595857_PlaylistManager.class);
		intent.putExtra(AUDIO595857_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		// An explicit 0 overrides the one-day default read in onHandleIntent, so playlists from
		// this intent load whatever their age.
		intent.putExtra(AUDIO595857_PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

	/**
	 * Returns the prefix of the actions and broadcasts of this service.
	 *
	 * @return The prefix of the actions and broadcasts of this service.
	 */
	public static String getPrefix() {
		return AUDIO595857_PLAYLIST_MANAGER_PACKAGE_PREFIX;
	}

	/**
	 * Creates the local broadcast manager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when this service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// Don't cancel the loader while the playlist is being saved.
		if (status != PlaylistStatus.SAVING) {
			// A cancel raised here shows up in onHandleIntent once the load call returns.
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Only a pending or running expander is cancelled; one that has finished is left alone.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Returns the most recently loaded playlist, which might not be expanded.
	 *
	 * @return The most recently loaded playlist, which might not be expanded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist arg) {
		currentPlaylist = arg;
	}

	/**
	 * Loads a playlist and sets the status accordingly.
	 *
	 * @param filename The name of the playlist file to load.
	 * @param maxAgeMillisecs The maximum age of the playlist, or 0 for any
	 * 		age.
	 *
	 * @return The loaded playlist, or null if it wasn't loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Replaces any earlier loader, so onDestroy and onStartCommand cancel only the most recent
		// load or save.
		loader = new PlaylistLoader();

		// Create the loader object.
		if (loader != null) {
			try {
				// Note the time the load was fired off.
				long lastLoadTime = System.currentTimeMillis();

				// Load the playlist.
				loader.read(this, filename);

				// If the operation was cancelled or an error occurred,
				// indicate this.
				if (loader.isCancelled() || loader.isFailed()) {
					// A failed read is ERROR_LOADING. onHandleIntent then reports the cancel or
					// sends NOT_LOADED.
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// If the playlist is older than the max age allowed, it's
				// stale.
				long age = lastLoadTime - loader.timestamp;
				// A limit of 0 or less turns off the staleness check.
				if (maxAgeMillisecs > 0 && (age < 0 || age >
						maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// Build and return the playlist.
				playlist = loader.createPlaylist(this);
				// FRESH is recorded before the audio service is told, so a status read from that
				// callback already shows the load.
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				// This catch must stay before IOException, because FileNotFoundException is a
				// subclass and would otherwise fall into the general error branch.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Saves a playlist. Fires a broadcast message when the save is completed.
	 * The message contains the filename of the saved playlist.
	 *
	 * @param playlist The playlist resource to save
	 * @param filename The name of the playlist file to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// If the playlist or filename doesn't exist, indicate an error.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING must be set before the loader exists, because onDestroy skips cancelling the
		// loader only while the status is SAVING.
		setStatus(PlaylistStatus.SAVING);
		// Drops any loader kept from an earlier load. From here on, cancel requests reach only
		// this save.
		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.write(this, filename);
			// SAVED is stored before the broadcast, so receivers that read getStatus see the final
			// state.
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(AUDIO595857_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Put local application playlist data in the receiver.
			intent.putExtra(AUDIO595857_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);

			localBroadcastManager.sendBroadcast(intent);
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		// Reached only when save throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the status.
	 *
	 * @param status The curret status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError and the NOT_LOADED broadcast read
		// this.status, not the stored preference.
		this.status = status;
		SharedPreferences sharedPreferences =
				getSharedPreferences(PREFERENCES_NAME,
				0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously on the worker thread, so the stored status is in
				// place before any broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Returns the playlist loader status stored in the SharedPregferences.
	 *
	 * @param wrapper The context wrapper.
	 *
	 * @return The playlist loader status stored in the SharedPregferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
				wrapper.getSharedPreferences(
				PREFERENCES_NAME, 0);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a name that is not an enum constant, so
			// renaming a PlaylistStatus constant breaks statuses stored under the old name.
			status = PlaylistStatus.valueOf(sharedPreferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Returns true if status is EXPANDING.
	 *
	 * @param wrapper The context wrapper.
	 *
	 * @return true if status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if status is LOADING or EXPANDING.
	 *
	 * @param wrapper The context wrapper.
	 *
	 * @return true if status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if status is SAVING or EXPANDING.
	 *
	 * @param wrapper The context wrapper.
	 *
	 * @return true if status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Fires a broadcast message to indicate the error condition, carrying the
	 * current status.
	 *
	 * @param filename The name of the playlist file, or null.
	 * @param playlistId The playlist ID, or null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Carries this.status, so callers must call setStatus before this method.
		Intent intent = new Intent();
		intent.setAction(AUDIO595857_PLAYLIST_MANAGER_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AUDIO595857_PLAYLIST_MANAGER_EXTRA_STATUS,
				status.name());
		if (filename != null) {
			intent.putExtra(AUDIO595857_PLAYLIST_MANAGER_EXTRA_FILENAME,
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(AUDIO595857_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
					playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * In the case of LOAD, loads the playlist file. In the case of EXPAND,
	 * builds the playlist object. In the case of SAVE, saves the playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can pass a null intent; it is ignored.
		if (intent != null) {
			String action = intent.getAction();
			if (AUDIO595857_PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
				// Set status.
				setStatus(PlaylistStatus.LOADING);

				// Get playlist parameters.
				String filename = intent.getStringExtra(
						AUDIO595857_PLAYLIST_MANAGER_EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent. createLoadIntent
				// always supplies 0.
				long maxAgeMillisecs = intent.getLongExtra(
						AUDIO595857_PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
						STALE_PERIOD_MILLISECS);

				// Can't load a playlist from a null or empty filename. This is
				// a serious programming error.
				if (filename == null || "".equals(filename)) {
					// The filename (null or empty) is still passed along. broadcastError leaves
					// out the extra when it is null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load the playlist.
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// If the operation is cancelled, stop here.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// If the playlist couldn't be loaded, fire a broadcast
				// message indicating the playlist wasn't loaded.
				if (playlist == null) {
					// The status extra tells receivers why the load failed: STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent responseIntent = new Intent();
					responseIntent.setAction(
							AUDIO595857_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					responseIntent.putExtra(
							AUDIO595857_PLAYLIST_MANAGER_EXTRA_STATUS,
							status.name());
					responseIntent.putExtra(
							AUDIO595857_PLAYLIST_MANAGER_EXTRA_FILENAME,
							filename);
					localBroadcastManager.sendBroadcast(
							responseIntent);
					return;
				}

				// Put local application playlist name.
				if (playlist != null) {
					// The playlist is stored in the static field before the broadcast, so
					// receivers can fetch it with getCurrentPlaylist.
					Intent responseIntent = new Intent();

					responseIntent.setAction(
							AUDIO595857_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Save the current playlist.
					currentPlaylist = playlist;

					// Put local application playlist data in the receiver.
					responseIntent.putExtra(
							AUDIO595857_PLAYLIST_MANAGER_EXTRA_FILENAME,
							filename);
					responseIntent.putExtra(
							AUDIO595857_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
							playlist.id);
					localBroadcastManager.sendBroadcast(
							responseIntent);
				}
			}
			else if (AUDIO595857_PLAYLIST_MANAGER_ACTION_EXPAND.equals(
					action)) {
				// Set status.
				setStatus(PlaylistStatus.EXPANDING);

				// Get the current playlist.
				Playlist currentPlaylist = Audio595857_PlaylistManager.
						getCurrentPlaylist();

				// If there is no current playlist, indicate an error.
				if (currentPlaylist == null) {
					// EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist. There is
					// nothing to expand otherwise.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Get playlist descriptors.
				String playlistId = currentPlaylist.id;

				// Get playlist expansion data resource IDs and other
				// parameters.
				int filesResId = intent.getIntExtra(
						AUDIO595857_PLAYLIST_MANAGER_EXTRA_FILES_RES_ID,
						0);
				// Each resource ID defaults to 0 when its extra is missing. getStringArray(0)
				// throws Resources.NotFoundException, which is not caught here, so callers must
				// supply all four IDs.
				int titlesResId = intent.getIntExtra(
						AUDIO595857_PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID,
						0);
				int descriptionsResId = intent.getIntExtra(
						AUDIO595857_PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID,
						0);
				int trackTypesResId = intent.getIntExtra(
						AUDIO595857_PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID,
						0);
				String filename = intent.getStringExtra(
						AUDIO595857_PLAYLIST_MANAGER_EXTRA_FILENAME);
				// Only an empty filename disables saving. A null filename with the flag set still
				// reaches savePlaylist, which then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(
						AUDIO595857_PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING,
						false);

				// Expand the playlist. If the process was cancelled, no
				// expanded playlist will be found.
				Playlist expandedPlaylist = null;
				// A cancel that arrived before this job is reported once, and the job ends.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else {
					if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Create expander object.
							expander = new PlaylistExpander(
									currentPlaylist.id,
									currentPlaylist.title);

							// Expand the playlist.
							if (expander != null) {
								// Get string array resources for file and
								// title, description, and track type
								// enhancement.
								String[] files = resources.getStringArray(
										filesResId);
								String[] titles = resources.getStringArray(
										titlesResId);
								String[] descriptions = resources.getStringArray(
										descriptionsResId);
								String[] trackTypes = resources.getStringArray(
										trackTypesResId);
								// The expander copies the current playlist's header, then
								// expands the resource arrays.
								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.author = currentPlaylist.author;
								expander.link = currentPlaylist.link;
								expander.ownerClassName = currentPlaylist.ownerClassName;
								expandedPlaylist = expander.expand(files,
										titles, descriptions, trackTypes).build();
							}
						}
					}
				}

				// If the operation is cancelled, stop here.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// If the playlist couldn't be expanded, fire an error
				// broadcast message.
				if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Notify the audio service of the expanded playlist.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);

				// Put local application playlist name.
				if (expandedPlaylist != null) {
					// The expanded playlist replaces the static current playlist before the
					// broadcast, so receivers see the expanded version.
					Intent responseIntent = new Intent();
					responseIntent.setAction(
							AUDIO595857_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Save the current playlist.
					Audio595857_PlaylistManager.currentPlaylist = expandedPlaylist;

					// Put local application playlist data in the receiver.
					responseIntent.putExtra(
							AUDIO595857_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
					localBroadcastManager.sendBroadcast(
							responseIntent);
				}

				// Save the expanded playlist if requested.
				if (saveAfterExpanding) {
					// Runs after the EXPANDED broadcast, so receivers get a separate SAVED or
					// error broadcast later.
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else if (AUDIO595857_PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
				// Set status.
				setStatus(PlaylistStatus.SAVING);

				// Get the playlist and filename.
				Playlist currentPlaylist =
						Audio595857_PlaylistManager.getCurrentPlaylist();
				// A null or empty filename or no current playlist makes savePlaylist report
				// ERROR_SAVING.
				String filename = intent.getStringExtra(
						AUDIO595857_PLAYLIST_MANAGER_EXTRA_FILENAME);

				// Save the playlist.
				savePlaylist(currentPlaylist, filename);
			}
			// Cancelling is handled in onStartCommand().
			else if (AUDIO595857_PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Handles a CANCEL intent by cancelling loading and expanding and stopping
	 * the service.
	 *
	 * @param intent The started intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle outstanding thread cancellation.
		if (intent != null && AUDIO595857_PLAYLIST_MANAGER_ACTION_CANCEL.equals(
				intent.getAction())) {
			// onStartCommand runs on the main thread as soon as CANCEL arrives, so it can reach
			// work running on the worker thread. The flag is never reset for this service
			// instance.
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stops the service, which triggers onDestroy and its own cancellation pass.
			stopSelf();
		}

		// The CANCEL intent is still queued by super, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
