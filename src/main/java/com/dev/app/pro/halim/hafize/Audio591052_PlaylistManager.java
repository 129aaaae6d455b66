/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * Intent at a time, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so static helpers such
 * as readStatus and isLoadingOrExpanding can query progress from any ContextWrapper. A load reads
 * a file through Playlist.PlaylistLoader, rejects it as stale when a positive maximum age is
 * exceeded, and stores the result in the static currentPlaylist. An expand builds a playlist from
 * that current playlist plus four resource string arrays and may then save it. Cancel intents are
 * acted on in onStartCommand on the main thread, so they reach work already running.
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
 * onHandleIntent runs on a single worker thread, while onStartCommand and onDestroy run on the
 * main thread, which is why loader, expander, cancelled and status are volatile.
 */
public class Audio591052_PlaylistManager extends IntentService {

    public static final String ACTION_PREFIX = "com.dev.app.pro.halim.hafize.Audio591052.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Every broadcast goes through LocalBroadcastManager, so receivers must register with the
     * local manager of the same process to see them.
     */
    public static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
    public static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * The preferences file holds one key, PREFS_STATUS, whose value is the enum name of the last
     * status set; readStatus turns it back into a PlaylistStatus.
     */
    private static final String PREFS = "com.dev.app.pro.halim.hafize.Audio591052.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    public static final String EXTRA_PREFIX = "com.dev.app.pro.halim.hafize.PlaylistManager.extra";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives a single service instance; it is replaced after a successful load or
     * expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand sets this and nothing in the class resets it, so every later intent
     * handled by the same instance sees the cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio591052_PlaylistManager() {
        super("Audio591052_PlaylistManager");
    }

    /**
     * Builds an explicit Intent aimed at this service; a maximum age of 0 disables the staleness
     * check in loadPlaylist, which only applies for ages above zero.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent load = new Intent(Audio591052_PlaylistManager.ACTION_LOAD, null, context, Audio591052_PlaylistManager.class);
        load.putExtra(Audio591052_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        // playlist does not expire
        return load;
    }

    /**
     * Returns a playlist only when the read neither failed nor was cancelled and is not stale;
     * otherwise it returns null with the reason left in status. Example: start time 10,000,
     * loader.timestamp 4,000, maximum age 5,000 gives latency 6,000, which exceeds 5,000, so
     * STALE; a timestamp later than the start time gives negative latency and is STALE too. A
     * cancelled read sets no status here, leaving LOADING until the caller reports it.
     */
    private Playlist loadPlaylist(String filename, long expirationAgeMilliSecs) {
        Playlist myPlayList = null;
        long loadStartTime;
        boolean cancelledLoading;
        boolean errorLoading;

        // Stored in the field so onStartCommand can mark this loader CANCELLED while read is still
        // in progress.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                loadStartTime = System.currentTimeMillis();
                loader.read(this, filename);
                cancelledLoading = loader.isCancelled();
                errorLoading = loader.isFailed();
                if (!cancelledLoading && !errorLoading) {
                    long latency = loadStartTime - loader.timestamp;
                    if (expirationAgeMilliSecs > 0L && (latency < 0 || latency > expirationAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        myPlayList = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent stores it
                        // and sends PLAYLIST_LOADED_BROADCAST.
                        AudioService.onPlaylistLoaded(myPlayList);
                    }
                } else if (errorLoading) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return myPlayList;
    }

    /**
     * With no stored key the result is UNKNOWN; a stored string that is not an enum constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp;

        sp = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREFS_STATUS))
            result = PlaylistStatus.valueOf(sp.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio591052_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips writing and falls through to
     * ERROR_SAVING plus an error broadcast; success returns early so that tail runs only on
     * failure.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Intent broadcastIntent;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader with one wrapping this playlist lets cancellation and onDestroy
            // see the writer instead of an earlier reader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first so broadcastError can read it; commit writes synchronously, so once
     * this returns other components calling readStatus see the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(PREFS_STATUS, newStatus.name());
                ed.commit();
            }
        }
    }

    /*
    Broadcast ERROR_BROADCAST with the current status.
    */
    private void broadcastError(String filename, String playlistID) {
        // The status extra comes from the field, so callers set the specific error status before
        // calling this.
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_BROADCAST);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted value, so the answer reflects the last recorded state even after this
     * service has stopped, for instance LOADING if the process died mid-load.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean result = false;

        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;

        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;

        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING a running write is left alone; any other active read or write,
        // and any pending or running expansion, is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called from the worker thread to process each queued Intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age defaults to 24 hours, 86,400,000 ms;
                // createLoadIntent passes 0 to switch the check off.
                long allowedExpirationAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, allowedExpirationAgeMilliSecs);
                    // Any of the three cancel signals takes priority, so a playlist returned by
                    // loadPlaylist is discarded and CANCELLED_LOADING is reported.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful load; failed or
                            // cancelled loads keep the previous one.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else { // I guess we didn't succeed with the load attempt
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Works on a snapshot of currentPlaylist; its id is kept as partialPlaylistID so
                // error broadcasts can name it even if expansion yields nothing.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String partialPlaylistID = playlist.id;
                    // All four ids must name string arrays in resources; a missing extra defaults
                    // to 0, which is not a valid resource id.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveWhere = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist is reached and reports ERROR_SAVING.
                    boolean saveResults = !"".equals(saveWhere) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so CANCEL or onDestroy can stop it; the metadata
                            // copied below carries the source playlist's details into the built
                            // result.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] fileNames = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                expander.description = playlist.description;
                                expander.source = playlist.source;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.ownerClassName = playlist.ownerClassName;
                                expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander reports CANCELLED_EXPANDING even when build returned a
                    // playlist, and currentPlaylist is then left unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Order: AudioService is notified, currentPlaylist is replaced and
                        // PLAYLIST_EXPANDED_BROADCAST sent, and only then the optional save, so
                        // its saved or error broadcast follows the expanded one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveResults) {
                            savePlaylist(expandedPlaylist, saveWhere);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, partialPlaylistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if nothing was loaded, expanded or set it
                // is null and savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

}
