/*
 * An IntentService that loads, expands and saves playlists on its worker thread, with the intent
 * action choosing the work. Each step records a PlaylistStatus in a field and in private
 * SharedPreferences, so the static isLoading, isExpanding and isSaving queries can read it from
 * any ContextWrapper. Results go out as local broadcasts that carry the status, the file name or
 * the playlist id. A successful load or expansion also replaces the static currentPlaylist and
 * notifies AudioService. Expansion reads currentPlaylist, so a load or setCurrentPlaylist must
 * come first; a cancel intent is caught in onStartCommand and sets flags that the running step
 * checks.
 */
package com.dev.app.pro.halim.hafize;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent for one intent at a time on a worker thread, while
 * onStartCommand and onDestroy run on the main thread, which is why the fields they share are
 * volatile.
 */
@SuppressWarnings("WeakerAccess")
public class Audio595881_PlaylistManager extends IntentService {
	private static final String ACTIONPREFIX = "com.dev.app.pro.halim.hafize.Audio595881.PlaylistManager.";
	private static final String EXTRAPREFIX = "com.dev.app.pro.halim.hafize.PlaylistManager.";
	public static final String ACTION_LOAD_PLAYLIST = Audio595881_PlaylistManager.ACTIONPREFIX + "action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = Audio595881_PlaylistManager.ACTIONPREFIX + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = Audio595881_PlaylistManager.ACTIONPREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = Audio595881_PlaylistManager.ACTIONPREFIX + "action.CANCEL";
	public static final String EXTRA_FILENAME = Audio595881_PlaylistManager.EXTRAPREFIX + "extra.FILENAME";
	public static final String EXTRA_TITLES_RES_ID = Audio595881_PlaylistManager.EXTRAPREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = Audio595881_PlaylistManager.EXTRAPREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = Audio595881_PlaylistManager.EXTRAPREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = Audio595881_PlaylistManager.EXTRAPREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * When the extra is absent a load uses a 24-hour limit; createLoadIntent sets it to 0, which
	 * turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = Audio595881_PlaylistManager.EXTRAPREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = Audio595881_PlaylistManager.EXTRAPREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = Audio595881_PlaylistManager.EXTRAPREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = Audio595881_PlaylistManager.EXTRAPREFIX + "extra.STATUS";
	public static final String BROADCAST_PLAYLIST_LOADED = Audio595881_PlaylistManager.ACTIONPREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio595881_PlaylistManager.ACTIONPREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = Audio595881_PlaylistManager.ACTIONPREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = Audio595881_PlaylistManager.ACTIONPREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = Audio595881_PlaylistManager.ACTIONPREFIX + "broadcast.ERROR";
	/**
	 * ACTIONPREFIX without its trailing dot, used as the name of the preferences file that holds
	 * the status.
	 */
	private static final String PREFNAME = Audio595881_PlaylistManager.ACTIONPREFIX.substring(0, Audio595881_PlaylistManager.ACTIONPREFIX.length() - 1);
	private static final String PREFSTATUS = "STATUS";
	/**
	 * Static, so it outlives each service instance; successful loads and expansions set it, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Mirrors the last status written by setStatus; onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by onStartCommand on a cancel intent; load and expand check it once their work
	 * returns.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate; every broadcast below goes through it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager = null;
	public Audio595881_PlaylistManager() {
		super("Audio595881_PlaylistManager");
	}
	public static String getActionPrefix() {
		return Audio595881_PlaylistManager.ACTIONPREFIX;
	}
	static Playlist getCurrentPlaylist() {
		return Audio595881_PlaylistManager.currentPlaylist;
	}
	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise the stored enum name is turned
	 * back into the constant with valueOf.
	 */
	static PlaylistStatus readStatus(final ContextWrapper theContextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = theContextWrapper.getSharedPreferences(Audio595881_PlaylistManager.PREFNAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(Audio595881_PlaylistManager.PREFSTATUS)) {
				status = PlaylistStatus.valueOf(settings.getString(Audio595881_PlaylistManager.PREFSTATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	static void setCurrentPlaylist(final Playlist thePlaylist) {
		Audio595881_PlaylistManager.currentPlaylist = thePlaylist;
	}
	/**
	 * EXPANDING counts as loading too, so callers waiting for a playlist also wait through an
	 * expansion.
	 */
	static boolean isLoading(final ContextWrapper theContextWrapper) {
		boolean isLoading = false;
		final PlaylistStatus status = Audio595881_PlaylistManager.readStatus(theContextWrapper);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			isLoading = true;
		}
		return isLoading;
	}
	static boolean isExpanding(final ContextWrapper theContextWrapper) {
		boolean isExpanding = false;
		final PlaylistStatus status = Audio595881_PlaylistManager.readStatus(theContextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}
	/**
	 * EXPANDING also counts as saving, since an expansion can end with a save when
	 * EXTRA_SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSaving(final ContextWrapper theContextWrapper) {
		boolean isSaving = false;
		final PlaylistStatus status = Audio595881_PlaylistManager.readStatus(theContextWrapper);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			isSaving = true;
		}
		return isSaving;
	}
	/**
	 * Max age 0 makes any stored playlist count as fresh, however old its timestamp is.
	 */
	static Intent createLoadIntent(final Context theContext, final String theFileName) {
		final Intent rc = new Intent(Audio595881_PlaylistManager.ACTION_LOAD_PLAYLIST, null, theContext, Audio595881_PlaylistManager.class);
		rc.putExtra(Audio595881_PlaylistManager.EXTRA_FILENAME, theFileName);
		rc.putExtra(Audio595881_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return rc;
	}
	/**
	 * Returns the playlist only when the read succeeded and passed the age check; in every other
	 * case it returns null and leaves a status behind that explains why, except after a cancel,
	 * which the caller detects itself.
	 */
	private Playlist loadPlaylist(final String theFileName, final long theMaxAge) {
		Playlist playlist = null;
		this.playlistStorage = new Playlist.PlaylistLoader();
		if (this.playlistStorage != null) {
			try {
				// Taking the time before the read means the time spent reading does not count
				// toward the playlist's age.
				final long now = System.currentTimeMillis();
				this.playlistStorage.read(this, theFileName);
				// The playlist is read only while the loader is neither cancelled nor failed.
				if (!this.playlistStorage.isCancelled() && !this.playlistStorage.isFailed()) {
					// Age in milliseconds. With a max age of 86400000 and a timestamp 1000 ms
					// before now, the age is 1000 and the playlist is FRESH; a timestamp later
					// than now gives a negative age and STALE.
					final long expires = now - this.playlistStorage.timestamp;
					// a max age of zero or less disables the staleness check
					if ((theMaxAge <= 0L) || ((expires >= 0L) && (expires <= theMaxAge))) {
						playlist = this.playlistStorage.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (this.playlistStorage.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * commit writes synchronously, so a readStatus call right after this returns the new value.
	 */
	private void setStatus(final PlaylistStatus theStatus) {
		this.status = theStatus;
		final SharedPreferences settings = this.getSharedPreferences(Audio595881_PlaylistManager.PREFNAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(Audio595881_PlaylistManager.PREFSTATUS, this.status.name());
				editor.commit();
			}
		}
	}
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a write is not cut off; otherwise a read or
		// write in progress is marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.playlistStorage != null) && (this.playlistStorage.isReading() || this.playlistStorage.isWriting())) {
				this.playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((this.playlistExpander != null) && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(final Intent theIntent) {
		if (theIntent != null) {
			final String action = theIntent.getAction();
			if (Audio595881_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String fileName = theIntent.getStringExtra(Audio595881_PlaylistManager.EXTRA_FILENAME);
				// Missing extra means a 24-hour limit, expressed in milliseconds.
				final long maxAge = theIntent.getLongExtra(Audio595881_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				Playlist playlist = null;
				// Null or empty names fail before any file access, and the error broadcast carries
				// no file name.
				if ((fileName == null) || "".equals(fileName)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				} else {
					playlist = this.loadPlaylist(fileName, maxAge);
					// Cancellation is checked before the null test, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (this.cancelled || ((this.playlistStorage != null) && this.playlistStorage.isCancelled()) || ((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
					} else if (playlist == null) {
						final Intent bcIntent = new Intent();
						bcIntent.setAction(Audio595881_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
						// so receivers can tell why nothing was loaded.
						bcIntent.putExtra(Audio595881_PlaylistManager.EXTRA_STATUS, this.status.name());
						bcIntent.putExtra(Audio595881_PlaylistManager.EXTRA_FILENAME, fileName);
						this.broadcastManager.sendBroadcast(bcIntent);
					} else {
						final Intent bcIntent = new Intent();
						bcIntent.setAction(Audio595881_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast is sent, so a receiver calling
						// getCurrentPlaylist sees the new playlist.
						Audio595881_PlaylistManager.currentPlaylist = playlist;
						bcIntent.putExtra(Audio595881_PlaylistManager.EXTRA_FILENAME, fileName);
						bcIntent.putExtra(Audio595881_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(bcIntent);
					}
				}
			} else if (Audio595881_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Read once, so the whole expansion works from one playlist even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist thePlaylist = Audio595881_PlaylistManager.currentPlaylist;
				Playlist playlist = null;
				if (thePlaylist != null) {
					final String playlistId = thePlaylist.id;
					String fileName = null;
					// The four resource ids default to 0 when absent and are passed to
					// getStringArray as given.
					final int filesResId = theIntent.getIntExtra(Audio595881_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = theIntent.getIntExtra(Audio595881_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = theIntent.getIntExtra(Audio595881_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = theIntent.getIntExtra(Audio595881_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean saveAfterExpanding = false;
					fileName = theIntent.getStringExtra(Audio595881_PlaylistManager.EXTRA_FILENAME);
					// The save flag is read only when the file name is not the empty string.
					if (!"".equals(fileName)) {
						saveAfterExpanding = theIntent.getBooleanExtra(Audio595881_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel that arrived before expansion started ends here without building
					// anything.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, thePlaylist.id);
						return;
					} else if (thePlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// The expander keeps the current playlist's id, title and header,
							// so the expanded playlist replaces it under the same id.
							this.playlistExpander = new Playlist.PlaylistExpander(thePlaylist.id, thePlaylist.title);
							if (this.playlistExpander != null) {
								// The four arrays are handed to expand together with the copied
								// playlist fields, and build produces the new playlist.
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.playlistExpander.description = thePlaylist.description;
								this.playlistExpander.imageUrl = thePlaylist.imageUrl;
								this.playlistExpander.author = thePlaylist.author;
								this.playlistExpander.link = thePlaylist.link;
								this.playlistExpander.ownerClassName = thePlaylist.ownerClassName;
								playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion wins over a built playlist, which is then dropped
					// without being published.
					if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// onPlaylistExpanded receives the newly expanded playlist, before
						// currentPlaylist is replaced below.
						AudioService.onPlaylistExpanded(playlist);
						final Intent bcIntent = new Intent();
						bcIntent.setAction(Audio595881_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before broadcasting, as in the load branch, so receivers find
						// the expanded playlist.
						Audio595881_PlaylistManager.currentPlaylist = playlist;
						bcIntent.putExtra(Audio595881_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(bcIntent);
						if (saveAfterExpanding) {
							// savePlaylist moves the status from EXPANDED to SAVING and then to
							// SAVED or ERROR_SAVING, and sends its own broadcast.
							this.savePlaylist(playlist, fileName);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (Audio595881_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current, so a save sent before any load ends in
				// ERROR_SAVING.
				this.savePlaylist(Audio595881_PlaylistManager.currentPlaylist, theIntent.getStringExtra(Audio595881_PlaylistManager.EXTRA_FILENAME));
			} else if (Audio595881_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(final Intent theIntent, final int theFlags, final int theStartId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, unlike
		// onHandleIntent, which queues behind the work in progress; this is how a cancel reaches
		// the running load or expansion.
		if ((theIntent != null) && Audio595881_PlaylistManager.ACTION_CANCEL.equals(theIntent.getAction())) {
			this.cancelled = true;
			if (this.playlistStorage != null) {
				this.playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			// The cancel intent still goes to super below and is queued, which reaches the empty
			// cancel branch in onHandleIntent.
			this.stopSelf();
		}
		return super.onStartCommand(theIntent, theFlags, theStartId);
	}
	/**
	 * Wraps the playlist in a new loader and writes it to the named file; a missing playlist or an
	 * empty name fails at once with ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist theCurrentPlaylist, final String theFileName) {
		if ((theCurrentPlaylist == null) || (theFileName == null) || "".equals(theFileName)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(theFileName, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			// Replacing playlistStorage means onDestroy and a cancel intent act on this writer.
			this.playlistStorage = new Playlist.PlaylistLoader(theCurrentPlaylist);
			if (this.playlistStorage != null) {
				try {
					this.playlistStorage.write(this, theFileName);
					this.setStatus(PlaylistStatus.SAVED);
					final Intent bcIntent = new Intent();
					bcIntent.setAction(Audio595881_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcIntent.putExtra(Audio595881_PlaylistManager.EXTRA_FILENAME, theFileName);
					this.broadcastManager.sendBroadcast(bcIntent);
				} catch (final IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(theFileName, null);
				}
			}
		}
	}
	/**
	 * The current status is always included; the file name and playlist id are added only when
	 * non-null, so a receiver can tell which one the error concerns.
	 */
	private void broadcastError(final String theFileName, final String thePlaylistId) {
		final Intent bcIntent = new Intent();
		bcIntent.setAction(Audio595881_PlaylistManager.BROADCAST_ERROR);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(Audio595881_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (theFileName != null) {
			bcIntent.putExtra(Audio595881_PlaylistManager.EXTRA_FILENAME, theFileName);
		}
		if (thePlaylistId != null) {
			bcIntent.putExtra(Audio595881_PlaylistManager.EXTRA_PLAYLIST_ID, thePlaylistId);
		}
		this.broadcastManager.sendBroadcast(bcIntent);
	}
}
