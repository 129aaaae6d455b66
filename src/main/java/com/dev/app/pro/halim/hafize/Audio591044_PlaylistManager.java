/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in the instance field and in private shared preferences, so the static
 * isExpanding-style helpers can read progress from any ContextWrapper without a service instance.
 * The static currentPlaylist is set by a successful load or expand and is the input to expand and
 * save, so one of those (or setCurrentPlaylist) must come first. A cancel intent is caught in
 * onStartCommand on the main thread, where it flags and cancels the running loader or expander
 * that onHandleIntent checks once its work returns.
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

public class Audio591044_PlaylistManager extends IntentService {
	
	// Intent Actions
	private static final String ACTION_PREFIX = "com.dev.app.pro.halim.hafize.Audio591044.PlaylistManager.";
	/**
	 * Actions are matched with equals in onStartCommand and onHandleIntent; an intent with any
	 * other action is ignored.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; 
	
	// Intent Extras
	private static final String EXTRA_PREFIX = "com.dev.app.pro.halim.hafize.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Resource IDs of string arrays that the expand step reads with getStringArray and passes in
	 * parallel to the expander; each defaults to 0 when absent.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Carries PlaylistStatus.name() of the status current when the broadcast is built.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	// Broadcast actions
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers in this process get them, and
	 * each carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * setStatus keeps it in step with the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent and read by onHandleIntent on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in fields so onStartCommand and onDestroy can cancel whichever loader or expander the
	 * worker is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Assigned in onCreate, which runs before any intent is handled.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so the playlist outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The name is passed to IntentService for its worker thread.
	 */
	public Audio591044_PlaylistManager() {
		super("Audio591044_PlaylistManager");
	}
	
	/**
	 * Creates an Intent that can be sent to an instance of this Intent Service
	 * to load a playlist file.
	 * 
	 * @param	context
	 * 			The Context in which the Intent will run.
	 * 
	 * @param	filename
	 * 			The name of the playlist file.
	 * 
	 * @return The Intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio591044_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness test in loadPlaylist (it needs maxAgeMillisecs >
		// 0), so any readable file loads whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the loaded playlist, or null with the status set to STALE, NOT_FOUND or
	 * ERROR_LOADING; if the loader was cancelled without failing, the status stays LOADING and the
	 * caller detects the cancel itself.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so age is measured from the start of loading.
				final long t = System.currentTimeMillis();
				loader.read(this, playlistFilename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = t - loader.timestamp;
					// Example: max age 3,600,000 ms and a timestamp 7,200,000 ms before t gives
					// age 7,200,000 > max, so STALE; a timestamp after t gives a negative age and
					// is also STALE.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// AudioService is told of the new playlist here, before onHandleIntent
						// sends the loaded broadcast.
						playlist = loader.createPlaylist(this); 
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the PlaylistStatus last stored to this Context's preferences and
	 * returns it.
	 * 
	 * @param context
	 * 			The Context from which to read the status.
	 * 
	 * @return
	 * 			The last PlaylistStatus that was stored to this Context.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file is ACTION_PREFIX without its trailing dot, the same file setStatus
		// writes; mode 0 is private.
		final SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 0);
		// With no stored status the result is UNKNOWN.
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Broadcast actions begin with this prefix followed by "broadcast.".
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Sets the current playlist.
	 * @param	playlist
	 * 			The playlist to use as the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
		// broadcast and nothing is written.
		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is replaced by one wrapping the playlist; while the status is SAVING,
			// onDestroy leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, playlistFilename);
					// On success the status becomes SAVED before the saved broadcast, which
					// carries the filename.
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads it for EXTRA_STATUS.
		status = newStatus;
		final SharedPreferences prefs = this.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 0);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so static readers such as readStatus see the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends status from the field, so callers set the status before calling; filename and ID
	 * extras are added only when not null.
	 */
	private void broadcastError(String playlistFilename, String playlistID) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Checks whether the PlaylistManager is currently expanding a Playlist.
	 * @param	context
	 * 			The Context from which to determine the status.
	 * @return	true if the PlaylistManager is currently expanding a Playlist,
	 * 			and false if not.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		// Reads the persisted status rather than the field, so it works without a running service
		// instance.
		if (readStatus(context) == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}
	
	/**
	 * Checks whether the PlaylistManager is currently expanding or loading a
	 * Playlist.
	 * @param	context
	 * 			The Context from which to determine the status.
	 * @return	true if the PlaylistManager is currently expanding or loading a
	 * 			Playlist, and false if not.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean expanding = false;
		final PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}
	
	/**
	 * Checks whether the PlaylistManager is currently saving or expanding a
	 * Playlist.
	 * @param	context
	 * 			The Context from which to determine the status.
	 * @return	true if the PlaylistManager is currently saving or expanding a
	 * 			Playlist, and false if not.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean saving = false;
		final PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			saving = true;
		}
		return saving;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled; otherwise a loader still reading or writing is
		// marked CANCELLED and a pending or running expander is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isReading() || loader.isWriting()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	// Allow the service to be cancelled in progress.
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	// Stop the loader and expander.
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
                // The cancel intent still goes to super and reaches onHandleIntent, where it does
                // nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
	
	// Handle Intents and do the work.
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the single worker thread, so load, expand and save intents never overlap.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// This default applies only when the extra is absent; createLoadIntent always
				// supplies 0.
				final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					final Playlist playlist = loadPlaylist(playlistFilename, maxAgeInMillis);
					// A cancel from the service flag, the loader or a leftover expander all end as
					// CANCELLED_LOADING with an error broadcast.
					if (cancelled 
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent loadIntent = new Intent();
								loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers calling
								// getCurrentPlaylist get this playlist.
								currentPlaylist = playlist;
								loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
								loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(loadIntent);
							}
						} else {
							// Show a playlist not loaded error.
							final Intent errorIntent = new Intent();
							errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries STALE, NOT_FOUND or ERROR_LOADING, including when the
							// loader failed without throwing.
							errorIntent.putExtra(EXTRA_STATUS, status.name());
							errorIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcaster.sendBroadcast(errorIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The source is the current playlist; if none is set the branch falls through to
				// ERROR_EXPANDING with no filename or ID.
				Playlist sourcePlaylist = currentPlaylist;
				String sourceID = null;
				Playlist targetPlaylist = null;
				int filesResID = 0;
				int titlesResID = 0;
				int descriptionsResID = 0;
				int trackTypesResID = 0;
				String targetFilename = null;
				boolean saveAfterExpanding = false;
				if (sourcePlaylist != null) {
					sourceID = sourcePlaylist.id;
					filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					targetFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving; a null filename still reads the flag,
					// and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = ("".equals(targetFilename))?false:intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion starts is reported here and no
					// expander is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						targetPlaylist = null;
					} else if (sourcePlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								// Playlist metadata is copied from the source onto the expander.
								expander.description = sourcePlaylist.description;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.author = sourcePlaylist.author;
								expander.link = sourcePlaylist.link;
								expander.ownerClassName = sourcePlaylist.ownerClassName;
								targetPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion wins over any result it returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceID);
					} else if (targetPlaylist != null) {
						// Order: status EXPANDED, AudioService notified, currentPlaylist replaced,
						// expanded broadcast sent, then an optional save that moves the status on
						// to SAVING and SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(targetPlaylist);
						if (targetPlaylist != null) {
							final Intent loadIntent = new Intent();
							loadIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = targetPlaylist;
							loadIntent.putExtra(EXTRA_PLAYLIST_ID, targetPlaylist.id);
							broadcaster.sendBroadcast(loadIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(targetPlaylist, targetFilename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Save always writes the current playlist; savePlaylist sets SAVING again and
				// checks the playlist and filename.
				final Playlist playlist = currentPlaylist;
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, playlistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}
}
