/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent's
 * action to loadPlaylist, the expand branch or savePlaylist. The last loaded or expanded playlist
 * is kept in a static field that the expand and save actions take as input. Every status change is
 * also committed to private shared preferences, so other components can query it through
 * readStatus and the is… helpers. A cancel intent is caught in onStartCommand on the main thread,
 * where it flags the service, cancels the loader and expander and stops the service; the worker
 * checks those flags after loading or expanding.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio591060_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance of the service; onHandleIntent sets it only after
	 * a successful load or expand, and setCurrentPlaylist can replace it from outside.
	 */
	private static Playlist currentPlaylist;
	
	// ====== States ======
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and save; onStartCommand and onDestroy cancel it from the main thread
	 * by setting its state to CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
			
	/**
	 * Set only by a cancel intent in onStartCommand; the load branch checks it after loading, and
	 * the expand branch checks it before building the expander.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio591060_PlaylistManager() {
		super("Audio591060_PlaylistManager");
	}
	
	/**
	 * Action and broadcast names share this prefix; extras use the separate EXTRA_PREFIX.
	 */
	public static String getPrefix() {
		return "com.dev.app.pro.halim.hafize.Audio591060.PlaylistManager" + ".";
	}
	
	// ================================================================
	// =========================== ACTIONs ============================
	// ================================================================
	private final static String ACTION_LOAD = getPrefix() + "action.LOAD";
	/**
	 * Only ACTION_LOAD has an intent builder here; the expand and save branches read the extras
	 * below, and ACTION_CANCEL does its work in onStartCommand.
	 */
	private final static String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private final static String ACTION_SAVE = getPrefix() + "action.SAVE";
	private final static String ACTION_CANCEL = getPrefix() + "action.CANCEL";
		
	// ================================================================
	// =========================== EXTRAs =============================
	// ================================================================
	private final static String EXTRA_PREFIX = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist; when the extra is
	 * absent, onHandleIntent uses one day.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; 
	/**
	 * Holds PlaylistStatus.name() in the NOT_LOADED and ERROR broadcasts, so receivers can rebuild
	 * the enum with valueOf.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	// ================================================================
	// =========================== BROADCASTs =========================
	// ================================================================
	public final static String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	/**
	 * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
	 * registered in this process get them.
	 */
	public final static String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	   
    /**
    * Creates an intent that makes this service load a playlist from the given file,
    * regardless of the file's age. If the service is already performing a task
    * this action will be queued.
    *
    * @see IntentService
    * @param fileName name of the file the playlist is to be loaded from.
    */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio591060_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Zero max age turns off the staleness check, so the file loads however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
	}
    
    /**
     * Returns a playlist only when the read neither fails nor is cancelled and the timestamp
     * passes the age check; otherwise it returns null, with status left as ERROR_LOADING, STALE or
     * NOT_FOUND, or still LOADING after a cancel. It does not set currentPlaylist; onHandleIntent
     * does that when the result is not null.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist t_playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so the time spent reading is not added to the playlist's
				// age.
				long now = System.currentTimeMillis();
				loader.read(this, fileName);
				// Returns null. A failed read is ERROR_LOADING; onHandleIntent reports a cancel as
				// CANCELLED_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return t_playlist;
				}
				long age = now - loader.timestamp;
				// Example: with a max age of 86400000 and a timestamp 90000000 ms before now, age
				// 90000000 exceeds the limit, so the result is STALE. A negative age, from a
				// timestamp in the future, is also STALE.
				if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			
				t_playlist = loader.createPlaylist(this);			
				setStatus(PlaylistStatus.FRESH);
				// AudioService receives the playlist after FRESH is stored but before
				// onHandleIntent assigns currentPlaylist.
				AudioService.onPlaylistLoaded(t_playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 
		return t_playlist;
    }
    
    /**
     * Reads the value that setStatus last committed, so it works without a reference to the
     * running service; it gives UNKNOWN when nothing is stored, and valueOf throws
     * IllegalArgumentException for a stored string that is no PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus t_status = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = context.getSharedPreferences("com.dev.app.pro.halim.hafize.Audio591060.PlaylistManager", MODE_PRIVATE);
    	if ((preferences != null) && preferences.contains("STATUS")) {
    		t_status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return t_status;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist currentPlaylist) {
    	Audio591060_PlaylistManager.currentPlaylist = currentPlaylist; 
    }

    /**
     * Finds out from the last stored status whether this service is expanding a playlist.
     * 
     * @param context context whose shared preferences hold the status.
     * @return true iff the stored status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
		// Like the two helpers below, this reflects the stored status, not the live field.
		return (readStatus(context) == PlaylistStatus.EXPANDING);		
	}
      
    /**
     * Finds out from the last stored status whether this service is loading or 
     * expanding a playlist.
     * 
     * @param context context whose shared preferences hold the status.
     * @return true iff the stored status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {	 	
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
  
    /**
     * Finds out from the last stored status whether this service is saving or 
     * expanding a playlist.
     * 
     * @param service context whose shared preferences hold the status.
     * @return true iff the stored status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper service) {		
		PlaylistStatus status = readStatus(service);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path below uses this manager, and onCreate runs before any intent
		// reaches onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	};
	
	@Override
	public void onDestroy() {
		// A loader that is still reading or writing is cancelled unless status is SAVING; the
		// expander is cancelled whatever the status.
		if ((status != PlaylistStatus.SAVING)) {
			if ((loader != null) && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && ( expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/** 
	 * Handle the action specified in the Intent that started this service. Only called 
	 * from a worker thread, and only one Intent is delivered at one time.
	 */
    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent != null)) {
        	Playlist t_playlist;
	        final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename check, so an empty or missing name moves
				// straight on to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				t_playlist = loadPlaylist(filename, maxAgeMillisecs);
				// A cancelled read returns null with status still LOADING, and this check replaces
				// that with CANCELLED_LOADING; an expander cancelled by an earlier request also
				// counts, because the field persists within the instance.
				if (cancelled 
						|| ((loader != null) && (loader.isCancelled()))
						|| ((expander != null) && (expander.isCancelled()))     
						) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (t_playlist != null) {
						if (t_playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on a successful load.
							currentPlaylist = t_playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, t_playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
						// apart. It is ERROR_LOADING when the loader failed during open.
						Intent  broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);				
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist last stored.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}	
				}
			} else
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so a later change to currentPlaylist does not affect this run.
				Playlist original = currentPlaylist;
				String playlistId = null;
				int filesResId = 0, titlesResId = 0, descriptionsResId = 0;
				int trackTypesResId = 0; 
				boolean saveAfterExpanding = false;
				String filename = null;
				t_playlist = null;
				if ((original == null)) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = original.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// The flag extra must be true and the name must not be the empty string; a
					// null name still gives true here, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// This check runs only before expanding; a cancel that arrives during expand
					// is seen through expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else if (original != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the original's id, title and header fields.
							expander = new Playlist.PlaylistExpander(original.id, original.title);
							if (expander != null) {
								// Each array is looked up by a resource id from the intent's
								// extras.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.folder = original.folder;
								expander.description = original.description;
								expander.link = original.link;
								expander.imageUrl = original.imageUrl;
								expander.ownerClassName = original.ownerClassName;
								t_playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}				
					// Checked even when expand returned a playlist, so a cancel takes precedence
					// over a result.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (t_playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// This receives the expanded playlist and is called before
							// currentPlaylist is replaced by it.
							AudioService.onPlaylistExpanded(t_playlist);
							if (t_playlist != null) {
								Intent t_intent = new Intent();
								t_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								t_intent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = t_playlist;
								t_intent.putExtra(EXTRA_PLAYLIST_ID, t_playlist.id);
								broadcastManager.sendBroadcast(t_intent);
							}
							if (saveAfterExpanding) {
								// Runs on the same worker thread after the EXPANDED broadcast, so
								// status moves from EXPANDED to SAVING and then to SAVED or
								// ERROR_SAVING.
								savePlaylist(t_playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else 
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last load, expand or setCurrentPlaylist left; if that is
				// null, savePlaylist reports ERROR_SAVING.
				t_playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(t_playlist, filename);
			} else 
			if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
    }
 
    /**
     * Stores the new loader in the field so a cancel in onStartCommand can reach it, though
     * onDestroy leaves it alone while status is SAVING. It broadcasts SAVED on success and an
     * error otherwise.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if ((playlist == null) || (filename == null) || ("".equals(filename))) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	loader = new Playlist.PlaylistLoader(playlist);
    	if (loader == null) {
    		return;
    	}
    	try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }
    
    /**
     * The current status goes out as the reason; filename and playlist id are added only when they
     * are not null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the loader and expander while the worker is still busy with them.
		if ((intent != null)) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any running loader (unless status is
				// SAVING) and any pending or running expander again.
				stopSelf();
			}
		}	    
        // The super call queues every intent for onHandleIntent, cancel intents included, where
        // the cancel branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
		  


	/**
	 * Every status change passes through here; commit writes the preferences synchronously on the
	 * calling thread, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
    	this.status = status;    	
    	// remember status, for other components to inquire about it.
    	SharedPreferences preferences = getSharedPreferences("com.dev.app.pro.halim.hafize.Audio591060.PlaylistManager", MODE_PRIVATE);
    	if (preferences != null) {
	    	SharedPreferences.Editor editor = preferences.edit();
	    	if (editor != null) {
	    		editor.putString("STATUS", status.name());
	    		editor.commit();
	    	}
    	}
	}

}
