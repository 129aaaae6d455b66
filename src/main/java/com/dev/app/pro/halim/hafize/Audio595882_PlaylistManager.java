/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The current playlist is kept in a static field, so it outlives the service stopping between
 * requests. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static isLoading/getStatus helpers can report progress from any
 * ContextWrapper without a running service. Results go out as local broadcasts carrying the
 * filename, playlist id or status name. A CANCEL intent is caught in onStartCommand on the main
 * thread, where it can flag the loader or expander while the worker is still busy.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio595882_PlaylistManager extends IntentService {
    // Constants
    private static final String ACTION_PREFIX = "com.dev.app.pro.halim.hafize.Audio595882.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.";

    /**
     * Actions accepted by onHandleIntent; CANCEL is acted on earlier, in onStartCommand, so it
     * does not wait behind queued work.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Result actions, sent only through LocalBroadcastManager and each tagged with
     * CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static String getActionPrefix() { return ACTION_PREFIX; }

    // Resource ids of the string arrays a playlist is expanded from
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Honoured only by EXPAND, which then saves to EXTRA_FILENAME.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file holding the last status name under PREF_STATUS; setStatus writes it
     * and getStatus reads it.
     */
    private static final String PREF_PLAYLISTS_FILE = "com.dev.app.pro.halim.hafize.Audio595882.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Member variables
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile
     * like the loader and expander fields.
     */
    private volatile boolean cancelled;
    /**
     * Each load or save replaces the loader, and each expand replaces the expander, so cancel and
     * onDestroy reach only the most recent one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so a later service instance can still expand or save the playlist that an earlier
     * instance loaded.
     */
    private static Playlist loadedPlaylist;

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }
    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

    public Audio595882_PlaylistManager() {
        super("Audio595882_PlaylistManager");
    }


    /**
     * Passes a max age of 0, so a playlist built from this intent is accepted however old its file
     * is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio595882_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * EXPANDING counts as loading, so callers see the whole load-then-expand sequence as busy.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * Reads the persisted status rather than the instance field, so this works while no service
     * instance exists; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREF_PLAYLISTS_FILE, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Needed before any broadcast helper runs, since each of them sends through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is deliberately not cancelled, so a playlist file being written is
        // not cut short; a read or write is cancelled in any other state.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled regardless of status, which leaves the EXPAND branch reporting
        // CANCELLED_EXPANDING.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so the flags are set while
            // onHandleIntent may still be running on the worker.
            if (ACTION_CANCEL.equals(action)) {
                // Set flag so playlist builder is cancelled
                cancelled = true;

                if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
                if (expander != null) { expander.cancel(); }

                // Don't bother processing intent queue
                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            /*
             * LOAD a playlist
             * Data:
             *   MANDATORY: EXTRA_FILENAME      Filename to load from
             *   OPTIONAL: EXTRA_MAX_AGE_MILLISECS     How old the file can be in milliseconds since last modification
             *
             * Broadcast:
             *   BROADCAST_PLAYLIST_LOADED      Playlist successfully loaded
             *   BROADCAST_PLAYLIST_NOT_LOADED  Playlist has NOT been loaded (e.g. file not found, too old, I/O error, etc.)
             *   BROADCAST_ERROR                No filename was given or loading was cancelled
             */
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1 * 24 * 60 * 60 * 1000));

                // An empty or absent filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after loading, so a cancel that arrives mid-read
                    // turns any result into CANCELLED_LOADING instead of a loaded or not-loaded
                    // broadcast.
                    if (!cancelled
                            && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        broadcastPlaylistLoading(filename, playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
            /*
             * EXPAND the loaded Playlist
             * Data
             *   OPTIONAL: EXTRA_SAVE_AFTER_EXPANDING      Save playlist to EXTRA_FILENAME afterwards
             *   EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID, EXTRA_TRACK_TYPES_RES_ID
             *
             * Broadcast:
             *   BROADCAST_PLAYLIST_EXPANDED    If the playlist has been loaded, successfully expanded and still available
             *   BROADCAST_ERROR                If no playlist is loaded, expanding failed or was cancelled
             */
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist currentPlaylist = getLoadedPlaylist();
                if (currentPlaylist != null) {
                    String currentPlaylistId = currentPlaylist.id;
                    // Missing ids default to 0, which is not a valid resource id, so callers must
                    // supply all four string array ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is set and the filename is not empty;
                    // savePlaylist rejects a null filename with ERROR_SAVING.
                    boolean savePlaylist = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander starts from the loaded playlist's id and title, and
                                // the metadata copied below carries description, author, link,
                                // image and owner class over to the expanded playlist.
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                if (expander != null) {
                                    String[] sourceUriStrings = resources.getStringArray(filesResId);
                                    String[] titleStrings = resources.getStringArray(titlesResId);
                                    String[] descriptionStrings = resources.getStringArray(descriptionsResId);
                                    String[] trackTypeStrings = resources.getStringArray(trackTypesResId);

                                    Playlist.PlaylistExpander builder = expander;
                                    builder.description = currentPlaylist.description;
                                    builder.author = currentPlaylist.author;
                                    builder.link = currentPlaylist.link;
                                    builder.imageUrl = currentPlaylist.imageUrl;
                                    builder.ownerClassName = currentPlaylist.ownerClassName;
                                    // The four arrays are handed to expand together, then build
                                    // produces the new playlist that replaces the loaded one on
                                    // success.
                                    playlist =
                                            builder
                                                    .expand(sourceUriStrings, titleStrings, descriptionStrings, trackTypeStrings)
                                                    .build();
                                }
                            }
                        }
                    }

                    // A cancel from onStartCommand or onDestroy during expansion wins over any
                    // built playlist, which is then dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, currentPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told first; the broadcast then stores the playlist
                            // as loaded before receivers are notified.
                            AudioService.onPlaylistExpanded(playlist);
                            broadcastPlaylistExpanding(playlist);

                            // savePlaylist resets status to SAVING and then to SAVED or
                            // ERROR_SAVING, so EXPANDED is not the final status when saving is
                            // requested.
                            if (savePlaylist) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, currentPlaylistId);
                        }
                    }
                } else {
                    // Expanding needs a playlist from an earlier LOAD; without one, the error
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
            /*
             * SAVE an already loaded or built playlist to persistent storage location
             * Data
             *   MANDATORY: EXTRA_FILENAME      Filename to save file as
             *
             * Broadcast:
             *   BROADCAST_PLAYLIST_SAVED       Playlist was successfully saved
             *   BROADCAST_ERROR                If file was unable to be saved
             */
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is currently loaded; a null playlist or filename ends in
                // ERROR_SAVING inside savePlaylist.
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            /*
             * CANCEL an ongoing task
             *
             * Ignore request at this level - handled in onStartCommand()
             */
            }
        }
    }

    /**
     * Shared by SAVE and by EXPAND with saving enabled, and validates its own arguments so both
     * callers get the same error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field so onStartCommand can cancel this write; onDestroy leaves it
            // alone because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    // SAVED and its broadcast follow only if write returns without an IOException.
                    loader.write(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(localIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(filename, null);
                }
            }
        }
    }


    /**
     * Returns null whenever no playlist is accepted; the reason is left in status (STALE,
     * NOT_FOUND, ERROR_LOADING, or still LOADING if cancelled) for broadcastPlaylistLoading to
     * report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so time spent reading does not count toward
                // the file's age.
                long currentTimeMillisecs = System.currentTimeMillis();

                loader.read(this, filename);

                // Make sure loader hasn't been cancelled
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // For example, with the one-day default, a timestamp two days old gives
                    // 172,800,000 ms, above 86,400,000, so STALE; a timestamp in the future gives
                    // a negative age and is also STALE.
                    long fileAgeMillisecs = currentTimeMillisecs - loader.timestamp;
                    if (maxAgeMillisecs > 0
                            && (fileAgeMillisecs < 0                        // A modification time in the future is not valid either
                            || fileAgeMillisecs > maxAgeMillisecs)) {
                        // File exists but isn't valid (i.e. too old)
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.isFailed()) {
                    // A cancelled loader that did not fail leaves status at LOADING; the caller
                    // then sets CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file is reported as
                // NOT_FOUND rather than a general load error.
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
     * Updates the field that later broadcasts read and the stored copy that getStatus reads;
     * callers set status before broadcasting so EXTRA_STATUS carries the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = getSharedPreferences(PREF_PLAYLISTS_FILE, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so the stored status is in place before any
                // broadcast that follows this call.
                editor.commit();
            }
        }
    }

    /**
     * Sends LOADED with the playlist id when a playlist was accepted, else NOT_LOADED with the
     * status that explains why.
     */
    private void broadcastPlaylistLoading(String filename, Playlist playlist) {
        Intent intent = null;

        if (playlist != null) {
            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);

            // Stored before sending, so a receiver that calls getLoadedPlaylist gets this
            // playlist.
            setLoadedPlaylist(playlist);
            if (filename != null) {
                intent.putExtra(EXTRA_FILENAME, filename);
            }
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        } else {
            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            // Carries the reason set in loadPlaylist, for example STALE or NOT_FOUND.
            intent.putExtra(EXTRA_STATUS, status.name());

            if (filename != null) {
                intent.putExtra(EXTRA_FILENAME, filename);
            }
        }

        if (intent != null) {
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Replaces the loaded playlist with the expanded one before receivers hear of it; sends
     * nothing for a null playlist.
     */
    private void broadcastPlaylistExpanding(Playlist expandedPlaylist) {
        Intent intent = null;

        if (expandedPlaylist != null) {
            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);

            setLoadedPlaylist(expandedPlaylist);
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        }

        if (intent != null) {
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The filename and playlist id are added only when non-null, so receivers must allow for
     * either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which step failed, for example ERROR_SAVING or
        // CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }
}
