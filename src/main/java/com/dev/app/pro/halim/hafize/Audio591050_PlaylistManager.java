/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome as a local broadcast and as a status name saved in a private preferences
 * file. LOAD reads a file through Playlist.PlaylistLoader, checks its age and makes it the static
 * current playlist; EXPAND builds a new playlist from four string-array resources plus the current
 * playlist's metadata, then can save it; SAVE writes the current playlist. The static status
 * queries read the saved status, so any context can see progress. The volatile fields let
 * onStartCommand, on the main thread, cancel work the worker is doing.
 */
package com.dev.app.pro.halim.hafize;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio591050_PlaylistManager extends IntentService {
    private static final String PACKAGE_NAME = Audio591050_PlaylistManager.class.getPackage().getName();
    /**
     * Name of the preferences file that holds the single "STATUS" key, so the status outlives this
     * service instance.
     */
    private static final String PREF_FILE = PACKAGE_NAME + ".Audio591050.PlaylistManager";
    /**
     * Set on the main thread by a CANCEL intent and read by the worker; nothing in this class
     * clears it.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save so that onStartCommand and onDestroy can reach the loader
     * currently in use.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist from one LOAD or EXPAND is what a later EXPAND or SAVE works on,
     * even in a new service instance within the same process.
     */
    private static Playlist currentPlaylist;
    
    
    public Audio591050_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio591050_PlaylistManager");
    }
    
    
    /**
     * A max age of 0 makes loadPlaylist accept the file at any age; an intent without the extra
     * would fall back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileUri) { 
        Intent i = new Intent(
            PACKAGE_NAME + ".Audio591050.PlaylistManager.action.LOAD"
          , null
          , context
          , Audio591050_PlaylistManager.class
        );
        i.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.FILENAME"
          , fileUri);
        i.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS"
          , 0L);
        return i;
    }
    
    
    /**
     * Returns null for a stale, missing or unreadable file, and the status says which. If the
     * header read is cancelled, the status is left as the caller set it (LOADING); if it fails,
     * the status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileUri, long maxAge) {
        Playlist playlist = null;
        // Kept in the field, not a local, so a CANCEL arriving during the read can set its state
        // to CANCELLED.
        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
            try {
                // The time is taken before reading, so the age is measured against when the load
                // started.
                long now = System.currentTimeMillis();
                fileHandler.read(this, fileUri);
                if (!fileHandler.isCancelled() && !fileHandler.isFailed()) {
                    // Example: with maxAge at one day (86,400,000 ms) and a timestamp two days
                    // old, age is 172,800,000, so the playlist is STALE; a timestamp later than
                    // now gives a negative age, which is also rejected unless maxAge is
                    // non-positive.
                    long age = now - fileHandler.timestamp;
                    // a non-positive max age accepts a playlist of any age
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        playlist = fileHandler.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // as current and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileHandler.isFailed()) {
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
     * Returns UNKNOWN when no status has been saved; valueOf throws IllegalArgumentException if
     * the stored text names no PlaylistStatus constant, while setStatus always stores a constant's
     * name().
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = cw.getSharedPreferences(PREF_FILE
          , Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                settings.getString("STATUS", status.name())
            );
        }
        
        return status;
    }
    
    
    /**
     * This prefix begins every action and broadcast string used here; the extras use the shorter
     * PACKAGE_NAME + ".PlaylistManager.extra." prefix instead.
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME + ".Audio591050.PlaylistManager.";
    }
    
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    
    /**
     * Used by SAVE and by EXPAND with a pending save; a null playlist or a null or empty URI ends
     * with ERROR_SAVING and an error broadcast rather than a write.
     */
    private void savePlaylist(Playlist playlist, String fileUri) {
        boolean success = false;
        
        // The do/while(false) block lets each failed check break out to the shared failure
        // handling below.
        do {
            if ((playlist == null) || (fileUri == null)
              || "".equals(fileUri)) {
                break;
            }
            
            // Set again here because the EXPAND path reaches this method without having set
            // SAVING.
            setStatus(PlaylistStatus.SAVING);
            
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler == null) {
                return;
            }
        
            try {
                fileHandler.write(this, fileUri);
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
            
            setStatus(PlaylistStatus.SAVED);
            
            success = true;
        } while (false);
        
        // On failure the status is ERROR_SAVING before broadcastError runs, because the broadcast
        // sends the current status.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileUri, null);
        } else {
            Intent intent = new Intent();
            intent.setAction(
                PACKAGE_NAME + ".Audio591050.PlaylistManager.broadcast.PLAYLIST_SAVED"
            );
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(
                PACKAGE_NAME + ".PlaylistManager.extra.FILENAME"
              , fileUri
            );
            broadcastManager.sendBroadcast(intent);
        }
    }
    
    
    /**
     * The field is updated first, then the name is written with commit(), which writes
     * synchronously, so the static queries see the new status as soon as this returns.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        
        SharedPreferences settings = getSharedPreferences(PREF_FILE
          , MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }
    
    
    /**
     * Callers must call setStatus first, since the STATUS extra is read from the field; the
     * FILENAME and PLAYLIST_ID extras are added only when non-null.
     */
    private void broadcastError(String fileUri, String playlistId) {
        Intent i = new Intent();
        i.setAction(
            PACKAGE_NAME + ".Audio591050.PlaylistManager.broadcast.ERROR"
        );
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(
            PACKAGE_NAME + ".PlaylistManager.extra.STATUS"
          , status.name()
        );
        if (fileUri != null) {
            i.putExtra(
                PACKAGE_NAME + ".PlaylistManager.extra.FILENAME"
              , fileUri
            );
        }
        if (playlistId != null) {
            i.putExtra(
                PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID"
              , playlistId
            );
        }
        broadcastManager.sendBroadcast(i);
    }
    
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    
    /**
     * Like the other static queries, this reads the saved status, so it reports the last status
     * written even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }
    
    
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        return ((s == PlaylistStatus.LOADING)
          || (s == PlaylistStatus.EXPANDING));
    }
    
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        return ((s == PlaylistStatus.SAVING)
          || (s == PlaylistStatus.EXPANDING));
    }
    
    
	@Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so every broadcast in this class
        // finds the manager set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    
	@Override
    public void onDestroy() {
        // A loader left running while the status is SAVING is not cancelled, so a write in
        // progress can finish.
        if (status != PlaylistStatus.SAVING) {
            if ((fileHandler != null)
              && (fileHandler.isReading() || fileHandler.isWriting())) {
                fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // A pending expander is cancelled too, so work that has not started yet is also stopped.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((PACKAGE_NAME + ".Audio591050.PlaylistManager.action.LOAD")
              .equals(action)) {
                final String FILE_URI = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
                final String MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
                
                // LOADING is saved before any check, so isLoadingOrExpanding is true from the
                // start of the request.
                setStatus(PlaylistStatus.LOADING);
                
                final String fileUri = intent.getStringExtra(FILE_URI);
                final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS
                  , AlarmManager.INTERVAL_DAY);

                // A missing or empty file URI fails at once with ERROR_LOADING, and the error
                // broadcast carries no FILENAME extra.
                if ((fileUri == null) || ("".equals(fileUri))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileUri, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileUri, maxAge);
                
                // The CANCEL flag or a cancelled loader makes the whole load count as cancelled,
                // replacing any status loadPlaylist set.
                if (cancelled || ((fileHandler != null) && fileHandler.isCancelled())
                    || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileUri, null);
                } else {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(
                            PACKAGE_NAME + ".Audio591050.PlaylistManager.broadcast.PLAYLIST_LOADED"
                        );
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // The status stays FRESH, as loadPlaylist set it; only the current
                        // playlist and the broadcast are added here.
                        currentPlaylist = playlist;
                        
                        i.putExtra(
                            PACKAGE_NAME + ".PlaylistManager.extra.FILENAME"
                          , fileUri
                        );
                        i.putExtra(
                            PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID"
                          , playlist.id
                        );
                        broadcastManager.sendBroadcast(i);
                    } else {
                        // With no cancellation, the STATUS extra says why nothing loaded: STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent i = new Intent();
                        i.setAction(
                            PACKAGE_NAME + ".Audio591050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        );
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(
                            PACKAGE_NAME + ".PlaylistManager.extra.STATUS"
                          , status.name()
                        );
                        i.putExtra(
                            PACKAGE_NAME + ".PlaylistManager.extra.FILENAME"
                          , fileUri
                        );
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if ((PACKAGE_NAME + ".Audio591050.PlaylistManager.action.EXPAND")
              .equals(action)) {
                final String FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
                final String TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
                final String DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
                final String TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
                final String FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
                final String SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
                setStatus(PlaylistStatus.EXPANDING);
                
                // EXPAND needs a current playlist from an earlier LOAD, EXPAND or
                // setCurrentPlaylist; without one it fails with no extras in the error broadcast.
                Playlist src = currentPlaylist;
                if (src == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so that error broadcasts name the source playlist.
                String sourcePlaylistId = src.id;

                // Each of the four IDs must name a string-array resource; an absent extra gives 0,
                // and getStringArray throws Resources.NotFoundException for an ID it cannot find.
                final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                  DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                  TRACK_TYPES_RES_ID, 0);
                final String fileUri = intent.getStringExtra(FILENAME);
                // The save runs only if SAVE_AFTER_EXPANDING is true and the URI is not empty; a
                // null URI still passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean pendingSave = !"".equals(fileUri);
                if (pendingSave) {
                    pendingSave = intent.getBooleanExtra(SAVE_AFTER_EXPANDING
                      , false);
                }
                
                Playlist playlist = null;
                
                do {
                    // Only a CANCEL that arrived before this point is seen here; later ones reach
                    // the expander through expander.cancel().
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src.id);
                        return;
                    }
                    
                    Resources res = getResources();
                    if (res == null) { 
                        break;
                    }
                    
                    // Stored in the field so onStartCommand and onDestroy can cancel the expansion
                    // while it runs.
                    expander = new Playlist.PlaylistExpander(src.id, src.title);
                    if (expander == null) {
                        break;
                    }

                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);

                    // The title, author, description, image URL and owner class are copied from
                    // the source playlist, so the expanded playlist keeps the source's metadata.
                    expander.title = src.title;
                    expander.author = src.author;
                    expander.description = src.description;
                    expander.imageUrl = src.imageUrl;
                    expander.ownerClassName = src.ownerClassName;
                    playlist = expander.expand(
                          files
                        , titles
                        , descriptions
                        , trackTypes
                    ).build();
                } while (false);
                
                // Cancellation is checked before the result, so a cancelled expansion is reported
                // even if a playlist was built.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    
                    Intent i = null;

                    if (playlist != null) {
                        i = new Intent();
                        i.setAction(
                            PACKAGE_NAME + ".Audio591050.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                        );
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the source as current, so a later SAVE
                        // writes the expanded version.
                        currentPlaylist = playlist;

                        i.putExtra(
                            PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID"
                          , playlist.id
                        );
                        broadcastManager.sendBroadcast(i);
                    }
                    
                    // The status then moves from EXPANDED to SAVING and ends as SAVED or
                    // ERROR_SAVING.
                    if (pendingSave) {
                        savePlaylist(playlist, fileUri);
                    }
                } else { //error condition
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else if ((PACKAGE_NAME + ".Audio591050.PlaylistManager.action.SAVE")
              .equals(action)) {
                final String FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
               
                // SAVING is saved before validation, so a save with no current playlist shows
                // SAVING briefly before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                Playlist playlist = currentPlaylist;
                final String fileUri = intent.getStringExtra(FILENAME);
                savePlaylist(playlist, fileUri);
            } else if ((PACKAGE_NAME + ".Audio591050.PlaylistManager.action.CANCEL")
              .equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, not after it is queued,
            // so CANCEL can reach work the worker thread is doing.
            if ((PACKAGE_NAME + ".Audio591050.PlaylistManager.action.CANCEL")
              .equals(action)) {
                cancelled = true;
                if (fileHandler != null) {
                    fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() with no start ID stops the whole service, and onDestroy then cancels
                // any loader or expander still running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
