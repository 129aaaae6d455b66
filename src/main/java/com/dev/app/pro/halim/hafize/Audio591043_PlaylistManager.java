/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the last playlist from four string-array resources, and SAVE writes the
 * last playlist to a file. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences under the key STATUS, so the static getStatus and is... helpers can
 * read progress from any context. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. The static lastPlaylist links the actions: a successful load or
 * expand stores into it, and EXPAND and SAVE read from it, so a load or setLastPlaylist must come
 * first. CANCEL is acted on in onStartCommand on the main thread and flags the running loader and
 * expander.
 */
package com.dev.app.pro.halim.hafize;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

public class Audio591043_PlaylistManager extends IntentService {

    /**
     * Action strings accepted by the service; CANCEL is acted on in onStartCommand, before the
     * intent reaches the worker queue.
     */
    public static final String ACTION_CANCEL = "com.dev.app.pro.halim.hafize.Audio591043.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "com.dev.app.pro.halim.hafize.Audio591043.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.dev.app.pro.halim.hafize.Audio591043.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.dev.app.pro.halim.hafize.Audio591043.PlaylistManager.action.SAVE";

    /**
     * Prefix for the broadcast action names built below and returned by getPackagePrefix.
     */
    private static final String PACKAGE_PREFIX = "com.dev.app.pro.halim.hafize.Audio591043.PlaylistManager.";
    /**
     * Name of the private SharedPreferences file that holds the persisted status under the key
     * STATUS; setStatus writes it and getStatus reads it.
     */
    public static final String PREFS = "com.dev.app.pro.halim.hafize.Audio591043.PlaylistManager";

    public static final String EXTRA_STATUS = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered inside this app's process
     * get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    /**
     * Playlist from the most recent successful load or expand, or from setLastPlaylist; static so
     * it outlives each service instance, which IntentService stops once its queue is empty.
     */
    private static Playlist lastPlaylist = null;

    /**
     * Loader of the current read or write; volatile because onStartCommand and onDestroy on the
     * main thread set its state to CANCELLED while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Expander of the current EXPAND, cancelled from the main thread in the same way.
     */
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent and not reset anywhere here, so each later LOAD or EXPAND in the same
     * instance reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status set; supplies EXTRA_STATUS for error and not-loaded
     * broadcasts and is checked by onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audio591043_PlaylistManager() {
        super("Audio591043_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for filename; its max age of 0 fails the maxAgeMilliSecs > 0 test in
     * loadPlaylist, so the file is used whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio591043_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        //cancel out the default expiration so the cached version will be used
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing or unreadable. A cancelled load
     * sets no status, so the status stays LOADING; a failed one is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        // A new loader per call, kept in the field so a CANCEL or onDestroy on the main thread can
        // mark it cancelled while read runs.
        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile == null) {
            return null;
        }

        try {
            // The time is taken before reading, so the age is measured from the start of the read.
            long now = System.currentTimeMillis();
            playlistFile.read(this, filename);
            // No status is set here; onHandleIntent sees the cancelled loader and reports
            // CANCELLED_LOADING.
            if (playlistFile.isCancelled()) {
                return null;
            }
            if (playlistFile.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // Age is milliseconds since the file's timestamp; with the 86,400,000 ms default, a
            // file written 25 hours ago gives 90,000,000 and is STALE, a future timestamp gives a
            // negative age and is also STALE, and a max age of 0 or less turns the check off.
            long age = now - playlistFile.timestamp;
            if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Only a loaded, fresh playlist reaches AudioService; onHandleIntent then stores it in
            // lastPlaylist and broadcasts its id.
            playlist = playlistFile.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (java.io.FileNotFoundException fe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (java.io.IOException ie) {
            ie.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any context even
     * when the service is not running; UNKNOWN when nothing was saved yet, and valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS,
                android.content.ContextWrapper.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Supplies the playlist that a later EXPAND or SAVE will use.
     */
    static void setLastPlaylist(Playlist p) {
        lastPlaylist = p;
    }

    /**
     * Writes plist to filename and sends PLAYLIST_SAVED; a null playlist, a null or empty
     * filename, or an IOException ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist plist, String filename) {
        if (plist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Needed when called from EXPAND, whose status is EXPANDED at this point; onDestroy reads
        // SAVING to leave the writing loader uncancelled.
        setStatus(PlaylistStatus.SAVING);
        // The writing loader goes into the shared field too, so a CANCEL during the write can mark
        // it.
        playlistFile = new Playlist.PlaylistLoader(plist);

        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(broadcast);


        } catch (java.io.IOException ie) {
            ie.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }


    }

    /**
     * Sets the field first, then commits to SharedPreferences; commit writes synchronously, so
     * getStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name, so setStatus must run first; filename
     * and playlistId are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * These read the persisted status, so they reflect the last action of any instance, including
     * one that has since stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, before any onHandleIntent call, because every broadcast path uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A read or write in progress is marked CANCELLED unless the status is SAVING, so a save
        // is left to finish; a pending or running expansion is cancelled.
        if (status != PlaylistStatus.SAVING &&
                playlistFile != null &&
                (playlistFile.isReading() || playlistFile.isWriting())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 is 86,400,000, which fits in an int before widening to long.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); //default max age is 24 hours

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist plist = loadPlaylist(filename, maxAge);

                // Cancellation is checked after loading and wins over any result, so even a loaded
                // playlist is dropped and reported as CANCELLED_LOADING.
                if (cancelled ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (plist != null) {

                    if (plist != null) {
                        // Set up an Intent to send back to receivers that have registered with us.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // lastPlaylist is replaced only on success, so a failed load keeps the
                        // previous playlist for EXPAND and SAVE.
                        lastPlaylist = plist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, plist.id);

                        broadcastManager.sendBroadcast(broadcast);

                    }
                } else {
                    // A load that ran but gave no playlist is sent as PLAYLIST_NOT_LOADED, apart
                    // from BROADCAST_ERROR, which covers an empty filename or a cancellation.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on lastPlaylist, so a LOAD or setLastPlaylist must have supplied
                // one; otherwise it ends in ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist plist = lastPlaylist;
                if (plist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept for the cancel and error broadcasts, which report the id of the playlist
                // being expanded.
                String originalId = plist.id;
                // All four ids are needed: a missing extra gives 0, for which getStringArray
                // throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // True only when the flag is set and filename is not the empty string; a null
                // filename still passes and savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plist.id);
                    return;
                } else {
                    if (plist != null) {
                        Resources res = getResources();
                        if (res != null) {

                            // The expanded playlist keeps the original id and title and copies
                            // author, link, description and image url.
                            expander = new Playlist.PlaylistExpander(plist.id, plist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = plist.author;
                                expander.link = plist.link;
                                expander.description = plist.description;
                                expander.imageUrl = plist.imageUrl;

                                // Runs on the worker thread while the main thread may cancel the
                                // expander; a null from build leaves expanded null and ends in
                                // ERROR_EXPANDING.
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // As in LOAD, a cancel during expand wins over any result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalId);
                    return;
                }
                if (expanded != null) {
                    // EXPANDED is persisted before AudioService and receivers hear of it, so
                    // getStatus already reports it to them.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        // Set up an Intent to send back to receivers that have registered with us.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces lastPlaylist, so a following SAVE writes
                        // the expanded one.
                        lastPlaylist = expanded;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs in this same intent after the broadcast; savePlaylist moves
                    // the status to SAVING, then SAVED or ERROR_SAVING.
                    if (save)
                        savePlaylist(expanded, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no lastPlaylist, savePlaylist reports ERROR_SAVING.
                Playlist plist = lastPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(plist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a CANCEL takes effect while an
        // earlier intent is still being handled.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop; onDestroy then checks the loader and expander
                // again.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
