/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each outcome as
 * a local broadcast and recording a status both in a volatile field and in SharedPreferences.
 * onStartCommand runs on the main thread, so a CANCEL intent can flag the running loader or
 * expander before onHandleIntent finishes; LOAD, EXPAND and SAVE are then handled one at a time.
 * The static currentPlaylist is the shared state: a successful load or expand replaces it, while
 * EXPAND and SAVE read it, so they need an earlier successful load or a setCurrentPlaylist call.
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

public class Audio591057_PlaylistManager extends IntentService {
    // Intent actions
    private static final String ACTION_LOAD              = "com.dev.app.pro.halim.hafize.Audio591057.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL            = "com.dev.app.pro.halim.hafize.Audio591057.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND            = "com.dev.app.pro.halim.hafize.Audio591057.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE              = "com.dev.app.pro.halim.hafize.Audio591057.PlaylistManager.action.SAVE";

    // Intent broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED       = "com.dev.app.pro.halim.hafize.Audio591057.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED   = "com.dev.app.pro.halim.hafize.Audio591057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED        = "com.dev.app.pro.halim.hafize.Audio591057.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED     = "com.dev.app.pro.halim.hafize.Audio591057.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR                 = "com.dev.app.pro.halim.hafize.Audio591057.PlaylistManager.broadcast.ERROR";

    // Intent extras
    private static final String EXTRA_FILENAME       = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID    = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE        = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS         = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID         = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID        = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID   = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in int arithmetic; it applies only when a
     * LOAD intent carries no EXTRA_MAX_AGE.
     */
    private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000; // 24 hours

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread; loader is reused for both reading and
     * writing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Only ever set to true, so once a CANCEL arrives every later LOAD or EXPAND handled by this
     * service instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager; // used to broadcast intents

    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio591057_PlaylistManager() {
        super("Audio591057_PlaylistManager");
    }

    // Builds an intent that loads the given playlist file whatever its age
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist skip its age check; the intent is explicit to this
        // class and must be passed to startService.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio591057_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts reach only receivers registered with the same LocalBroadcastManager in this
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here, before queuing, so it can interrupt work already running in
            // onHandleIntent; the intent still goes to super and is queued, but onHandleIntent has
            // no branch for it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
                // An empty or missing filename fails at once with ERROR_LOADING; a null filename
                // is simply left out of the error broadcast.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading because CANCEL can arrive on the main
                // thread while the read is in progress.
                if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((builder != null) && (builder.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is updated before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    Intent notify = new Intent();
                    notify.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notify.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    notify.putExtra(EXTRA_STATUS, status.name());
                    notify.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notify);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy of the static, so a concurrent setCurrentPlaylist cannot change the
                // source midway through expansion.
                Playlist sourcePlaylist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;

                    // Missing extras default to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so all four ids must be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Save afterwards only when requested and the filename isn't empty
                    boolean saveAfterExpanding = (!("".equals(filename))) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        // Expand the current playlist with the track lists from the resources
                        Resources resources = getResources();
                        if (resources != null) {
                            String[] files = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;
                            // The expander takes the source id and title, copies the other
                            // metadata, and builds a new playlist from the four resource arrays.
                            builder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (builder != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                builder.source = sourcePlaylist.source;
                                builder.description = sourcePlaylist.description;
                                builder.imageUrl = sourcePlaylist.imageUrl;
                                builder.author = sourcePlaylist.author;
                                expandedPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand, since a CANCEL from onStartCommand can land while
                    // expansion runs.
                    if ((builder != null) && ((builder.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast and before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs after EXPANDED is set and broadcast, so the status then
                        // moves on to SAVING and ends as SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, playlistId is still null, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or filename makes savePlaylist report ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Returns null on every failure. Staleness, I/O errors and a failed load set their own
     * status, while a cancelled load leaves the status the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // Captured before reading, so time spent in read does not count toward the playlist's
            // age.
            final long now = System.currentTimeMillis();
            loader.read(this, filename);

            // Stop if the load was cancelled or failed
            if ((loader.isCancelled()) || (loader.isFailed())) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // Example: with maxAge 86,400,000 and a timestamp 25 hours old, age is 90,000,000 >
            // maxAge, so the result is STALE; a future timestamp gives a negative age and is stale
            // too; maxAge 0 or below skips this check.
            final long age = now - loader.timestamp;
            if (maxAge > 0) {
                if ((age < 0) || (age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * commit() writes synchronously on the worker thread, so the stored status is current before
     * the next broadcast; the preference file name must match the one in getStatus.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences("com.dev.app.pro.halim.hafize.Audio591057.PlaylistManager", this.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The writer replaces the loader field, so onDestroy now sees this writer rather than the
        // earlier reader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends the current status field, so callers set the status before calling; null filename or
     * id extras are omitted.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent notify = new Intent();
        notify.setAction(BROADCAST_ERROR);
        notify.addCategory(Intent.CATEGORY_DEFAULT);
        notify.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            notify.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            notify.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(notify);
    }

    @Override
    public void onDestroy() {

        // While the status is SAVING the loader is left alone, so a write started by savePlaylist
        // is not marked cancelled here; otherwise a loader still reading or writing is marked
        // CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isReading()) || (loader.isWriting()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander still pending or running is cancelled so it does not continue after the
        // service is destroyed.
        if ((builder != null) && ((builder.isPending()) || (builder.isRunning()))) {
            builder.cancel();
        }
        super.onDestroy();
    }

    // Used by other methods in this class
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads from preferences, so it works from any context without a running service instance;
        // UNKNOWN is returned when nothing has been stored.
        SharedPreferences prefs = context.getSharedPreferences("com.dev.app.pro.halim.hafize.Audio591057.PlaylistManager", context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            // valueOf accepts only exact constant names; setStatus stores status.name(), which
            // keeps the two in step.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Utility methods

    public static String getPrefix() {
        // Matches the start of the action and broadcast names, not the extra keys.
        return "com.dev.app.pro.halim.hafize.Audio591057.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here as well.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

}
