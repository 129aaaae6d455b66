/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome is reported as a local broadcast, and a PlaylistStatus is recorded both in a field
 * and in private SharedPreferences. Load reads a file through Playlist.PlaylistLoader, expand
 * builds a larger playlist from four string-array resources through Playlist.PlaylistExpander, and
 * save writes a playlist back out. A successful load or expand replaces the static currentPlaylist
 * and notifies AudioService. Cancel is handled in onStartCommand as soon as it arrives, by setting
 * a volatile flag and cancelling whatever loader or expander is active, and static helpers let
 * other components read the persisted status.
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

public class Audio591046_PlaylistManager extends IntentService {
    /**
     * Serves both as the SharedPreferences file name holding the status and as the start of every
     * action and broadcast name below; the extras use a separate prefix.
     */
    private final static String PRF = "com.dev.app.pro.halim.hafize.Audio591046.PlaylistManager";
    private final static String EXTRA_PREFIX = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.";

    private final static String ACTION_LOAD = PRF + ".action.LOAD";
    private final static String ACTION_EXPAND = PRF + ".action.EXPAND";
    private final static String ACTION_SAVE = PRF + ".action.SAVE";
    private final static String ACTION_CANCEL = PRF + ".action.CANCEL";

    /**
     * Broadcast names sent through LocalBroadcastManager, so only receivers registered there in
     * this process get them; each is sent with CATEGORY_DEFAULT.
     */
    private final static String PLAYLIST_LOADED = PRF + ".broadcast.PLAYLIST_LOADED";
    private final static String PLAYLIST_NOT_LOADED = PRF + ".broadcast.PLAYLIST_NOT_LOADED";
    private final static String PLAYLIST_EXPANDED = PRF + ".broadcast.PLAYLIST_EXPANDED";
    private final static String PLAYLIST_SAVED = PRF + ".broadcast.PLAYLIST_SAVED";
    private final static String ERROR = PRF + ".broadcast.ERROR";

    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * 24 × 60 × 60 × 1000 ms; it is the max age a LOAD intent gets when it carries no max-age
     * extra.
     */
    private final static long ONE_DAY = 86400000L;

    /**
     * Static, so it outlives each service instance; load and expand replace it, and expand and
     * save read it.
     */
    static private Playlist currentPlaylist;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
     * nothing in this class resets it to false.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last persisted by setStatus; broadcastError and the not-loaded broadcast
     * read this field, so the status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the most recent loader so that onStartCommand and onDestroy, running on the main
     * thread, can cancel it while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;

    /**
     * Sets max age 0, which loadPlaylist treats as no limit, so the file is accepted however old
     * its timestamp is.
     */
    static Intent createLoadIntent( Context context, String filename ) {
        Intent intent = new Intent( ACTION_LOAD, null,
                context, Audio591046_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra(
                EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }

    /**
     * Returns null on cancel, failure, a file older than maxAgeMillis or an I/O error; status is
     * set for stale, missing, failed and I/O cases. Example: limit 86,400,000 with a
     * file two days old gives age 172,800,000, so STALE.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillis ) {
        loader = new Playlist.PlaylistLoader();
        if ( loader != null ) {
            Playlist playlist = null;
            try {
                // Time is taken before reading, so age is measured from the start of the call
                // rather than after a slow read.
                long now = System.currentTimeMillis();
                loader.read( this, filename );
                if ( !loader.isCancelled() && !loader.isFailed() ) {
                    long age = now - loader.timestamp;
                    // A non-positive limit turns the check off; a negative age, meaning a
                    // timestamp later than now, counts as stale.
                    if ( maxAgeMillis <= 0 || ( age >= 0 && age <= maxAgeMillis ) ) {
                        playlist = loader.createPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                        // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded( playlist );
                    } else {
                        setStatus( PlaylistStatus.STALE );
                        return null;
                    }
                } else if ( loader.isFailed() ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }

            } catch ( FileNotFoundException e ) {
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch ( IOException e ) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
            return playlist;
        }
        return null;
    }

    /**
     * Reads the status persisted by setStatus and falls back to UNKNOWN when none has been
     * written; valueOf throws IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus( ContextWrapper context ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences( PRF, Context.MODE_PRIVATE );
        if ( prefs != null && prefs.contains( "STATUS" ) ) {
            status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        }
        return status;
    }

    public static String getActionPrefix() {
        return PRF + ".";
    }

    public Audio591046_PlaylistManager() {
        super( "Audio591046_PlaylistManager" );
    }

    static void setCurrentPlaylist( Playlist playlist ) {
        currentPlaylist = playlist;
    }

    private void savePlaylist( Playlist playlist, String filename ) {

        // A null playlist, a null or empty filename, or an IOException from write all fall through
        // to ERROR_SAVING and an ERROR broadcast carrying the filename.
        if ( playlist != null && filename != null && !"".equals( filename ) ) {
            setStatus( PlaylistStatus.SAVING );
            // Kept in the shared field while writing; onDestroy leaves the loader running as long
            // as status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent completed = new Intent();
                completed.setAction(PLAYLIST_SAVED);
                completed.addCategory(Intent.CATEGORY_DEFAULT);
                completed.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(completed);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so static readers such as isExpanding see the new status once
     * this returns.
     */
    private void setStatus( PlaylistStatus status ) {

        this.status = status;
        SharedPreferences prefs = getSharedPreferences( PRF, Context.MODE_PRIVATE );

        if ( prefs != null ) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if ( prefsEditor != null ) {
                prefsEditor.putString( "STATUS", status.name() );
                prefsEditor.commit();
            }
        }
    }

    /**
     * Carries the current status field so receivers can tell which stage failed; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError( String filename, String playlistId ) {

        Intent error = new Intent();
        error.setAction( ERROR );
        error.addCategory( Intent.CATEGORY_DEFAULT );
        error.putExtra(
                EXTRA_STATUS, status.name() );
        if ( filename != null ) {
            error.putExtra(
                    EXTRA_FILENAME, filename );
        }
        if ( playlistId != null ) {
            error.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        broadcaster.sendBroadcast( error );
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Each of these queries goes through getStatus, so it reflects the last persisted status even
     * when no service instance is running.
     */
    static boolean isExpanding( ContextWrapper context ) {

        return getStatus( context ) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( ContextWrapper context ) {

        PlaylistStatus status = getStatus( context );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding( ContextWrapper context ) {

        PlaylistStatus status = getStatus( context );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Must be ready before any intent is handled, since every broadcast goes through it.
        broadcaster = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy() {

        // A running save is left to finish; any other active read or write is marked cancelled,
        // and a running or pending expansion is cancelled before the service goes away.
        if ( status != PlaylistStatus.SAVING && loader != null && ( loader.isReading() || loader.isWriting() ) ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ( expander != null && ( expander.isRunning() || expander.isPending() ) ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent ) {

        // Intents run one at a time on the worker thread, so each one sees the currentPlaylist
        // left by earlier ones.
        if ( intent != null ) {
            final String action = intent.getAction();

            if ( ACTION_LOAD.equals( action ) ) {
                setStatus( PlaylistStatus.LOADING );
                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                // Falls back to ONE_DAY only when the extra is absent.
                final long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, ONE_DAY );

                // A missing or empty filename fails at once with ERROR_LOADING, before any loader
                // is created.
                if ( filename == null || "".equals( filename ) ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );

                    broadcastError( filename, null );
                    return;
                }

                Playlist imported = loadPlaylist(filename, maxAgeMillis);

                // Checked before the result, so a cancel arriving after the read still reports
                // CANCELLED_LOADING and leaves currentPlaylist unchanged; the expander test also
                // covers an expander left over from an earlier EXPAND in this instance.
                if ( cancelled || ( loader != null && loader.isCancelled() ) ||
                        ( expander != null && expander.isCancelled() ) ) {
                    setStatus( PlaylistStatus.CANCELLED_LOADING );

                    broadcastError( filename, null );
                    return;
                }

                if ( imported != null ) {
                    Intent completed = new Intent();
                    completed.setAction(PLAYLIST_LOADED);
                    completed.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = imported;
                    completed.putExtra(EXTRA_FILENAME, filename);
                    completed.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);

                    broadcaster.sendBroadcast(completed);
                } else {

                    // A null result without a cancel carries whatever status loadPlaylist set,
                    // such as STALE, NOT_FOUND or ERROR_LOADING.
                    Intent notLoaded = new Intent();
                    notLoaded.setAction(PLAYLIST_NOT_LOADED);
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoaded.putExtra(EXTRA_STATUS, status.name());
                    notLoaded.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(notLoaded);
                }
                return;
            } else if ( ACTION_EXPAND.equals( action ) ) {
                setStatus( PlaylistStatus.EXPANDING );

                // Expansion starts from the static currentPlaylist; with none, it ends with
                // ERROR_EXPANDING and an error broadcast that has no id.
                final Playlist original = currentPlaylist;
                if ( original != null ) {
                    final String playlistId = original.id;
                    // Each id is passed straight to getStringArray; an absent extra reads as 0.
                    final int filesResourceId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    final int titlesResourceId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    final int descriptionsResourceId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    final int trackTypesResourceId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    final String filename = intent.getStringExtra( EXTRA_FILENAME );
                    // Only an explicit true extra requests a save; an empty filename blocks it,
                    // while a null one passes and then makes savePlaylist report ERROR_SAVING.
                    final boolean shouldSaveAfterExpanding = !"".equals( filename ) &&
                            intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
                    Playlist expanded = null;
                    // A cancel that came before expansion began stops here, before any resources
                    // are read.
                    if ( cancelled ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );

                        broadcastError( null, original.id );
                        return;

                    } else if ( original != null ) {
                        Resources resources = getResources();
                        if ( resources != null ) {
                            expander = new Playlist.PlaylistExpander( original.id, original.title );
                            if ( expander != null ) {
                                String[] files = resources.getStringArray( filesResourceId );
                                String[] titles = resources.getStringArray( titlesResourceId );
                                String[] descriptions = resources.getStringArray( descriptionsResourceId );
                                String[] trackTypes = resources.getStringArray( trackTypesResourceId );
                                // Copies folder, image url, source and link across so the expanded
                                // playlist keeps the original's settings.
                                expander.folder = original.folder;
                                expander.imageUrl = original.imageUrl;
                                expander.source = original.source;
                                expander.link = original.link;
                                expander.ownerClassName = original.ownerClassName;
                                expanded = expander.expand( files, titles, descriptions, trackTypes ).build();
                            }
                        }
                    }

                    // A cancel during expansion wins over a result, so a built playlist is dropped
                    // and currentPlaylist stays the original.
                    if ( expander != null && expander.isCancelled() ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );

                        broadcastError( null, playlistId );
                        return;
                    }

                    if ( expanded != null ) {
                        setStatus( PlaylistStatus.EXPANDED );

                        // AudioService receives the expanded playlist; currentPlaylist switches to
                        // it just below.
                        AudioService.onPlaylistExpanded( expanded );
                        if ( expanded != null ) {
                            Intent completed = new Intent();
                            completed.setAction( PLAYLIST_EXPANDED );
                            completed.addCategory( Intent.CATEGORY_DEFAULT );
                            currentPlaylist = expanded;
                            completed.putExtra(
                                    EXTRA_PLAYLIST_ID, expanded.id );

                            broadcaster.sendBroadcast( completed);
                        }
                        // The save runs after PLAYLIST_EXPANDED is sent, so the status moves
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if ( shouldSaveAfterExpanding ) {
                            savePlaylist( expanded, filename );
                        }
                    } else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );

                        broadcastError( null, playlistId );
                    }
                    return;
                }
                setStatus( PlaylistStatus.ERROR_EXPANDING );

                broadcastError( null, null );
                return;
            } else if ( ACTION_SAVE.equals( action ) ) {
                // Saves whatever currentPlaylist holds, whether it came from a load, an expand or
                // setCurrentPlaylist; with none, savePlaylist reports ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );
                final String filename = intent.getStringExtra( EXTRA_FILENAME );

                savePlaylist( currentPlaylist, filename );
                return;
            } else if ( ACTION_CANCEL.equals( action ) ) {
            }
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // Cancel is acted on here on the main thread because onHandleIntent takes queued intents
        // in order and would reach this one only after the current work ended; the intent is still
        // queued, and its branch there does nothing.
        if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) ) {
            cancelled = true;
            if ( loader != null ) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if ( expander != null ) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand( intent, flags, startId );
    }
}
