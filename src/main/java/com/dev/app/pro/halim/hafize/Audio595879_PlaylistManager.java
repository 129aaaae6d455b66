/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time in arrival order. Each job records its progress as a PlaylistStatus name in private
 * SharedPreferences through setStatus, so the static helpers can query it from any ContextWrapper.
 * Each job reports its outcome with a local broadcast. The last loaded or expanded playlist is
 * kept in a static field; expand and save work on that playlist, so a load or setCurrentPlaylist
 * must come first. Cancel intents take effect at once in onStartCommand on the main thread,
 * flagging the running loader or expander.
 */
package com.dev.app.pro.halim.hafize;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dev.app.pro.halim.hafize.Playlist.PlaylistExpander;
import com.dev.app.pro.halim.hafize.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio595879_PlaylistManager
extends IntentService {

    private static final String ACTION_LOAD = "com.dev.app.pro.halim.hafize.Audio595879.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.dev.app.pro.halim.hafize.Audio595879.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.dev.app.pro.halim.hafize.Audio595879.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.dev.app.pro.halim.hafize.Audio595879.PlaylistManager.action.CANCEL";
    private static final String PREFS_NAME = "com.dev.app.pro.halim.hafize.Audio595879.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.dev.app.pro.halim.hafize.Audio595879.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.dev.app.pro.halim.hafize.Audio595879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.dev.app.pro.halim.hafize.Audio595879.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.dev.app.pro.halim.hafize.Audio595879.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = "com.dev.app.pro.halim.hafize.Audio595879.PlaylistManager.broadcast.ERROR";
    /**
     * The EXTRA_ keys use a shorter prefix than the action and broadcast names, so getPrefix does
     * not match them.
     */
    private static final String EXTRA_FILENAME = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * When this extra is absent, onHandleIntent uses 86400000 ms. Zero or a negative value turns
     * the staleness test in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Static, so the playlist outlives each service instance (an IntentService stops itself once
     * its queue is empty) and stays readable through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander builder;
    /**
     * In-memory copy of the last status set. onDestroy reads it to spare a running save, and the
     * not-loaded and error broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never cleared in this class, so every later job handled by the
     * same instance is treated as cancelled.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager broadcastManager;

    public Audio595879_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Audio595879_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return Audio595879_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio595879_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, not the instance field, so they work without a
     * running service and report whatever setStatus last committed.
     */
    static boolean isExpanding(ContextWrapper context) {
        return Audio595879_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio595879_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio595879_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status is stored. A stored value goes to valueOf, which throws
     * IllegalArgumentException unless it names a PlaylistStatus constant, so only setStatus should
     * write this key.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, 0);
        if (preferences != null) {
            if (preferences.contains(PREFS_KEY_STATUS)) {
                String statusName = preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Matches the start of the ACTION_, PREFS_NAME and BROADCAST_ constants, but not the EXTRA_
     * keys.
     */
    public static String getPrefix() {
        return "com.dev.app.pro.halim.hafize.Audio595879.PlaylistManager.";
    }

    /**
     * The max age of 0 disables the staleness test in loadPlaylist, so a file cached three days
     * earlier still loads as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio595879_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so the broadcast methods use it without a null
        // check.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader mid-read or mid-write is marked cancelled, except while the status is SAVING,
        // which lets a save run on. The expander is cancelled if it is running or pending.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
            this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.builder != null && (this.builder.isRunning() || this.builder.isPending())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents built by createLoadIntent carry 0 here. Other load intents without the
                // extra fall back to 86400000 ms.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // The result is broadcast only if nothing was cancelled: the flag, the loader,
                    // and any builder left behind by an earlier expand in this instance.
                    if (!this.cancelRequested && (this.loader == null || !this.loader.isCancelled()) && (this.builder == null || !this.builder.isCancelled())) {
                        if (playlist != null) {
                            this.broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // Here the status set in loadPlaylist (STALE, NOT_FOUND or
                            // ERROR_LOADING) travels in the broadcast, so the receiver learns why
                            // nothing was loaded.
                            this.broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        // This also covers loadPlaylist returning early on a cancelled read, which
                        // leaves the status at LOADING.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared playlist. With none set, the job ends as
                // ERROR_EXPANDING and the error carries no filename or id.
                Playlist playlist = Audio595879_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist newPlaylist = null;
                    // Each of these four extras must hold a string-array resource id. A missing
                    // extra reads as 0, which getStringArray cannot resolve and throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it with
                    // ERROR_SAVING after a successful expansion.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this job started ends it here, before any
                    // builder is made.
                    if (this.cancelRequested) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            this.builder = new PlaylistExpander(playlist.id, playlist.title);
                            if (this.builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                PlaylistExpander playlistBuilder = this.builder;
                                // The new builder inherits the header fields of the current
                                // playlist. Only the arrays come from the resources.
                                playlistBuilder.description = playlist.description;
                                playlistBuilder.imageUrl = playlist.imageUrl;
                                playlistBuilder.author = playlist.author;
                                playlistBuilder.link = playlist.link;
                                playlistBuilder.ownerClassName = playlist.ownerClassName;
                                newPlaylist = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The builder's own cancelled state is checked first, so a cancel during
                    // expand wins even when build returned a playlist.
                    if (this.builder != null && this.builder.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first. broadcastPlaylistExpanded then replaces
                        // currentPlaylist, so a later save intent writes the expanded playlist.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            this.broadcastPlaylistExpanded(newPlaylist);
                        }
                        // The save runs inside the same job after the broadcast. Its SAVED or
                        // ERROR_SAVING status replaces EXPANDED as the final status.
                        if (saveAfterExpanding) {
                            this.savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio595879_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist reports ERROR_SAVING when no playlist is current or the filename is
                // null or empty.
                this.savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a job already
        // running on the worker. super still queues the cancel intent, and onHandleIntent ignores
        // it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelRequested = true;
            if (this.loader != null) {
                this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.builder != null) {
                this.builder.cancel();
            }
            // stopSelf() without a start id stops the service regardless of queued intents, and
            // onDestroy then cancels the loader or expander again.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Each load gets a new loader in the shared field, so a cancel targets this job's read.
        this.loader = new PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before the read, so the read's own duration does not add to
                // the cached age.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.read(this, filename);
                // A cancelled read returns null without changing the status. onHandleIntent then
                // records CANCELLED_LOADING.
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    if (this.loader.isFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // A negative age (timestamp later than now) also counts as stale. Example: maxAge
                // 86400000 and timestamp 25 h ago gives 90000000 > 86400000, so the result is
                // STALE and null.
                long cachedAgeMillis = currentTimeMillis - this.loader.timestamp;
                if (maxAgeMillis > 0L && (cachedAgeMillis < 0L || cachedAgeMillis > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                } else {
                    // The playlist is built only when the cache is fresh enough. A STALE result
                    // returns null, and the caller broadcasts not-loaded with status STALE.
                    playlist = this.loader.createPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist before broadcastPlaylistLoaded makes it
                    // current.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            // Setting SAVING again matters on the expand path: onDestroy leaves the loader alone
            // only while the status is SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced with one wrapping the playlist to write, so
            // onStartCommand can still reach it.
            this.loader = new PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.write(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(intent);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    /**
     * The instance field is updated and then the preference is committed. commit() writes before
     * returning, so a readStatus call after this returns sees the new name.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            intent.addCategory("android.intent.category.DEFAULT");
            // Setting the playlist here makes it the one that later expand and save jobs use.
            Audio595879_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory("android.intent.category.DEFAULT");
        // The status name tells the receiver why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            intent.addCategory("android.intent.category.DEFAULT");
            Audio595879_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        // Every error carries the status name. The filename and playlist id are added only when
        // they are non-null.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
}
