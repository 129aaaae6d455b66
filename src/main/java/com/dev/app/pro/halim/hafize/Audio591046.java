/*
 * Drives a playlist screen for audio tracks: it shows the list in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for downloaded copies, and mirrors their
 * state in a control bar. onCreate either builds the playlist at once from four resource arrays
 * or, when the tracks are expandable, asks Audio591046_PlaylistManager to load or expand it; that
 * result arrives as a local broadcast that PlaylistManagerReceiver installs. onStart binds both
 * services and registers four local receivers, and onStop unbinds and unregisters them, so those
 * bindings and receivers exist only between the two calls. Playback commands go out as service
 * intents, while state, position and title come back through AudioServiceReceiver, which ignores
 * everything unless the service is playing this screen's playlist. Context menu entries set
 * ringtones behind a write-settings step and a storage-permission step, share tracks, manage cache
 * downloads and open a track info dialog.
 */
package com.dev.app.pro.halim.hafize;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own click listener for the control bar buttons and is also handed to
 * PlaylistAdapter, in refreshPlaylistAdapter, as both the row click listener and the context menu
 * listener, so row taps and long presses come back to onPlaylistItemClick and
 * onCreateItemContextMenu.
 */
public class Audio591046 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;

    /**
     * Primary swatch color from onToolbarSwatchReady, used as the control bar background; it keeps
     * its default of 0 when the swatch reports -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether the service's now-playing text may
     * overwrite the title, and it is saved across recreation as StatusText.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set in the cache connection's connect callback; onStart skips a second cache bind while it
     * is true, and onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The single cache pass allowed at a time: syncCache cancels the previous task before starting
     * a new one, and onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState also reads its scroll view to keep the reading position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. showTrackInfo resets it to 0, onSaveInstanceState stores
     * it while the dialog is up, and onPrepareDialog reapplies it with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Info dialog texts. showTrackInfo fills them, onSaveInstanceState and onCreate carry them
     * across recreation, and onPrepareDialog shows each non-empty one and hides the heading,
     * divider and text of each empty one.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 shows. It is cleared when the
     * result is shown, the fetch is cancelled, or the asset cannot be opened; saved as
     * GettingTrackInfo, it makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Metadata fetch running for the info dialog; the progress dialog's cancel listener and
     * onDestroy cancel it.
     */
    MetadataTask infoTask;
    /**
     * Stream URI that isNewUrl treats as not new, so dialog 3 shows empty stream details for it
     * instead of starting a fetch; it is carried across recreation under the key LastBad7Html.
     */
    volatile String lastBadUrl;
    /**
     * True when the track arrays hold expandable entries, so the list comes from the playlist
     * manager rather than straight from resources. It gates the save in onStop and the reload in
     * onRestart, and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the service and the playlist exist. onServiceConnected and
     * refreshPlaylistAdapter honour it and clear it after use; onCreate starts it at false.
     */
    private boolean pendingStart;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu, or null when the menu is not built yet or the action was
     * removed; while an expansion runs its action view is a ProgressBar.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was wanted before the menu item existed; onCreateOptionsMenu
     * calls updateRefreshMenu again while it is set. It is saved as StartProgressWhenActionReady.
     */
    private boolean progressStarted;
    /**
     * Keeps the refresh action in the options menu; onCreate sets it only for expandable
     * playlists, and it is restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog 2 is meant to be on screen; its OK button and cancel clear it.
     * Saved as ShowingTrackInfo, it makes onCreate load the playlist with max age 0 after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It is replaced when the manager broadcasts a loaded or expanded
     * list, and onServiceConnected swaps in the service's own instance when that instance is the
     * same playlist, so both sides then share one object and its current index.
     */
    private Playlist playlist;
    /**
     * App name resource used in share text when there is nothing to describe; -1 until onCreate
     * looks it up.
     */
    int sourceNameRes = -1;
    private AudioCacheController playbackStateHelper;
    private static AndromoParentChecker parentChecker = new AndromoParentChecker();
    /**
     * Ringtone request carried across the permission steps: 1 for ringtone, 2 for notification, 3
     * for alarm, with the row in pendingTrackIndex. Both go back to -1 when the request completes,
     * is declined, or its dialog is cancelled, and onActivityResult only continues while both
     * differ from -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a quick run of mode changes updates a single toast with
     * the new text instead of creating one per message.
     */
    private Toast toast = null;
    /**
     * Full icon and text color for the control bar; applyToolbarColors replaces this starting
     * value during onCreate.
     */
    private int normalColor = -536870913;
    /**
     * Dimmed color for the shuffle and repeat indicators while their mode is off;
     * applyToolbarColors sets it next to normalColor.
     */
    private int tintColor = -536870913;
    /**
     * Looked up again on each updateControls call and nulled in onStop, so it is found anew in the
     * current layout after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * bindRequested stops onStart from binding again while a bind is in flight, and serviceBound
     * is set once the connection arrives; onStop clears both so the next onStart binds afresh.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context menu entries; the ringtone, notification, alarm and share flags are
     * checked both when the menu is built and again when an entry is chosen.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /**
     * Decides whether the options menu keeps the share action, pinned to the toolbar with a share
     * icon, or removes it.
     */
    private boolean showShareMenu = true;
    /**
     * Phase of the blinking current-time view; the blink runnable shows the view when it is true
     * and flips it on each tick.
     */
    private boolean blinkState = false;
    /**
     * Created in the field initializer, so it runs on the looper of the thread that builds the
     * activity; showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row from the AutoPlayTrack extra of the launching intent, -1 for none. The service
     * connection and the playlist load can arrive in either order, so onServiceConnected and
     * refreshPlaylistAdapter both check it; whichever finds the service and the playlist first
     * consumes it and resets it to -1, so it plays at most once per creation.
     */
    private int autoPlayTrack = -1;

@Override
protected void setContentView(){
    setContentView(R.layout.audio_main);
}

@Override
protected void onStart(){
    super.onStart();

// Gets the podcast player type preference
    playerType = PodcastPreferences.getPodcastPlayerType(this);

// Bind to the service
    if (!serviceBound && !bindRequested) {
        // Marked before bindService so an onStart that comes again before the connection callback
        // does not bind a second time.
        bindRequested = true;
        // The START action and player type 0 only travel inside the bind intent; bindService with
        // BIND_AUTO_CREATE creates the service when needed but does not pass this intent to
        // onStartCommand.
        Intent startIntent = new Intent("com.dev.app.pro.halim.hafize.audio.action.START", null, this, AudioService.class);
        startIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
        bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
    }
    // The cache service's connect callback selects the cache file and starts a cache pass over
    // this playlist.
    if (!cacheBound) {
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }
    // Each receiver is created only when null, and onStop unregisters and nulls it, so every start
    // registers exactly one of each with the local broadcast manager.
    if (audioReceiver == null) {
        // Playback broadcasts from AudioService: state, now-playing text, position, track change
        // and error, all handled by AudioServiceReceiver.
        IntentFilter filter = new IntentFilter("com.dev.app.pro.halim.hafize.broadcast.STATE_CHANGED");
        filter.addAction("com.dev.app.pro.halim.hafize.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.dev.app.pro.halim.hafize.broadcast.POSITION_CHANGED");
        filter.addAction("com.dev.app.pro.halim.hafize.broadcast.TRACK_CHANGED");
        filter.addAction("com.dev.app.pro.halim.hafize.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioReceiver = new AudioServiceReceiver();
        if (audioReceiver != null) {
            localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
    }
    if (ringtoneReceiver == null) {
        // Results of SetRingtoneService.
        IntentFilter filter = new IntentFilter("com.dev.app.pro.halim.hafize.SetRingtoneService.RINGTONE_SET");

        filter.addAction("com.dev.app.pro.halim.hafize.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ringtoneReceiver = new SetRingtoneReceiver();
        if (ringtoneReceiver != null) {
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
    }
    if (playlistReceiver == null) {
        // Results of the playlist manager for this screen: loaded, not loaded, saved, expanded or
        // error.
        IntentFilter filter = new IntentFilter("com.dev.app.pro.halim.hafize.Audio591046.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.dev.app.pro.halim.hafize.Audio591046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.dev.app.pro.halim.hafize.Audio591046.PlaylistManager.broadcast.PLAYLIST_SAVED");
        filter.addAction("com.dev.app.pro.halim.hafize.Audio591046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.dev.app.pro.halim.hafize.Audio591046.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver();
        if (playlistReceiver != null) {
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }
    if (cacheReceiver == null) {
        // Status changes, finished downloads and deletions from the cache service.
        IntentFilter filter = new IntentFilter("com.dev.app.pro.halim.hafize.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.dev.app.pro.halim.hafize.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.dev.app.pro.halim.hafize.AudioCache.broadcast.DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        cacheReceiver = new AudioCacheServiceReceiver();
        localBroadcastManager.registerReceiver(cacheReceiver, filter);
    }
    // Brings the control bar in line with the service; while no service is known it shows the
    // disabled no-track state.
    updateControls();
}

/**
 * Turns AudioService broadcasts into control bar updates; registered in onStart and unregistered
 * in onStop.
 */
public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // Broadcasts about another playlist are dropped, so the controls only follow playback of
        // this screen's list; the check is also false while the service or the playlist is
        // missing.
        if (!isPlayingCurrentPlaylist()) {
            return;
        }

        if ("com.dev.app.pro.halim.hafize.broadcast.STATE_CHANGED".equals(action)) {
            String stateString = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.STATE");
            intent.getIntExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
            // valueOf throws when the STATE extra is missing or not a PlayerState name, so every
            // STATE_CHANGED broadcast must carry one.
            switch (AudioService.PlayerState.valueOf(stateString)) {
                // Preparing shows the pause button, since this playlist is playing, and resets the
                // bar and time to zero while the next track loads.
                case Preparing:
                    if(audioService != null)
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    showControls();
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                // seekBar may have been nulled by onStop, so it is looked up again here. The title
                // is blanked unless it already reads no_track or was never set.
                case Stopped:
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    showControls();
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTitleText("");
                    }
                    break;
                // updateControls reloads duration, position and title and posts the one-second
                // progress ticker while the service plays.
                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);
                    showControls();
                    break;
                // Paused shows the play button and starts blinking the current time; Preparing,
                // Stopped and Playing call showControls, which stops the blink again.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkHandler != null)
                        blinkHandler.start();
                    break;
                default:
                    break;
            }
            // Every state change redraws the whole list so rows can reflect the new playing state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ("com.dev.app.pro.halim.hafize.broadcast.POSITION_CHANGED".equals(action)) {
            // Position updates are skipped while no seek bar is known; the bar and the time text
            // move together.
            if (seekBar != null) {
                int seekPosition = intent.getIntExtra("com.dev.app.pro.halim.hafize.extra.SEEK_POSITION", 0);
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
            }
        } else if ("com.dev.app.pro.halim.hafize.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.NOW_PLAYING_TEXT");
            // Empty text shows no_track. While the service is stopped, a non-empty text replaces
            // the title only when the title is unset or reads no_track; otherwise the title is
            // blanked, matching the Stopped case.
            if (nowPlayingText == null || nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.no_track);
            }
            else if(audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
            {
                if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
            }
            setTitleText(nowPlayingText);
        } else if ("com.dev.app.pro.halim.hafize.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.dev.app.pro.halim.hafize.broadcast.ERROR".equals(action)) {
            // An ERROR broadcast without a message leaves the title as it was.
            String errorMessage = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.ERROR_MESSAGE");
            if(errorMessage != null)
            {
                setTitleText(errorMessage);
            }
        }
    }
}

/**
 * Background pass that walks the playlist and brings each track's cache entry in line with the
 * cache settings and with what the service is playing, returning whether anything changed so
 * onPostExecute can redraw the list. It reads the activity's fields through owner, which must be
 * set before execute, as syncCache does.
 */
final class CacheSyncTask extends AsyncTask {

    Audio591046 owner;

    @Override
    protected final Object doInBackground(Object[] unused) {
        boolean updated = false;

        // Both the playlist and the cache service must be present; otherwise the pass changes
        // nothing and reports false.
        if ((owner.playlist != null) && (owner.audioCacheService != null)) {
            // The two AudioPrefs switches are read once per pass, so a settings change takes
            // effect on the next sync.
            boolean keepCached = AudioPrefs.isCacheEnabled();
            boolean autoDownload = AudioPrefs.isAutoDownloadEnabled();
            if (owner.audioService != null) {
                // The service's current item is used only when the service plays this playlist;
                // otherwise AudioItem.empty() is the item each row is compared against.
                boolean isPlayingCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getCurrentPlaylist());
                AudioItem currentItem = isPlayingCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                int count = owner.playlist.size();
                // isCancelled is checked before each track, so cancel(true) from syncCache or
                // onStop stops the walk between tracks.
                for (int i = 0; (i < count) && !isCancelled(); i++) {
                    AudioItem item = owner.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrent = item.isSameTrack(currentItem);
                        // Only tracks the cache service knows are adjusted here; the playing-state
                        // block further down runs for the current track either way.
                        if (owner.audioCacheService.isAvailable(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            CacheItem.CacheState cacheState;
                            // Retention rule: a retained entry stays retained only while caching
                            // is enabled and its local file exists; an unretained DOWNLOADED entry
                            // becomes retained under the same two conditions and is otherwise
                            // reset to NONE. Example: with keepCached false, a DOWNLOADED entry
                            // ends as NONE and a retained one loses retention.
                            if (cacheItem.retained) {
                                if (!((keepCached) && (owner.isExternalStoragePath(uri)))) {
                                    owner.audioCacheService.setRetained(uri, false);
                                    updated = true;
                                }
                            }
                            else if ((cacheItem.state == CacheItem.CacheState.DOWNLOADED)) {
                                if ((keepCached) && (owner.isExternalStoragePath(uri)))
                                    owner.audioCacheService.setRetained(uri, true);
                                else
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                updated = true;
                            }
                            // With auto-download on, a QUEUED entry for a remote track that is not
                            // a live stream is enqueued; a PLAYING or STREAMING entry that is not
                            // the service's current track of this playlist is marked STOPPED.
                            cacheState = cacheItem.state;
                            if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isRemote() && !item.trackType.isLiveStream()) {
                                    owner.audioCacheService.enqueueDownload(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                if (!isPlayingCurrentPlaylist || !isCurrent) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // The current track is marked STREAMING or PLAYING while the service plays
                        // and PAUSED while it is paused; a stopped service leaves the entry as it
                        // is.
                        if ((isPlayingCurrentPlaylist) && (isCurrent)) {
                            if (owner.audioService.isPlaying()) {
                                owner.audioCacheService.setStatus(uri, owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING: CacheItem.CacheState.PLAYING);
                                updated = true;
                            }
                            else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without a service only the retention rule runs; playing, queued and streaming
                // states are left as they are.
                int count = owner.playlist.size();
                for (int i = 0; (i < count) && !isCancelled(); i++) {
                    AudioItem item = owner.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (owner.audioCacheService.isAvailable(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            if (cacheItem.retained) {
                                if (!((keepCached) && (owner.isExternalStoragePath(uri)))) {
                                    owner.audioCacheService.setRetained(uri, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if ((keepCached) && (owner.isExternalStoragePath(uri)))
                                    owner.audioCacheService.setRetained(uri, true);
                                else
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                updated = true;
                            }
                        }
                    }
                }
            }
        }
        // Returned boxed because the task is declared with raw types; onPostExecute casts it back.
        return new Boolean(updated);
    }

    @Override
    protected final void onPostExecute(Object result) {

        Boolean updated = (Boolean) result;

        // The list is redrawn only when the pass changed at least one entry and the task was not
        // cancelled.
        if ((!isCancelled()) && (updated.booleanValue()) && (owner.recyclerView != null)) {
            RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected final void onCancelled() {

    }
}

/**
 * Stops the blink timer and makes the time visible. The Paused state and a paused service on
 * connect start it again, so the time blinks only while paused.
 */
private void showControls() {
    // While the current-time view has not been found yet, nothing happens and a running blink
    // keeps going.
    if (blinkHandler != null && currentTimeView != null) {
        blinkHandler.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

}

/**
 * Connection to AudioService. On connect it reconciles the playlist in both directions, restores
 * the blink and the mode indicators, and honours a pending auto-play.
 */
private ServiceConnection serviceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        // The service instance comes from the binder's serviceReference; the code below allows for
        // it being null even though serviceBound is still set.
        audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
        serviceBound = true;
        updateControls();
        if(audioService != null)
        {
            // Restarts the blink when reconnecting to a paused track of this playlist, as a Paused
            // broadcast would.
            if(isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                if (blinkHandler != null)
                    blinkHandler.start();
            }

        }
        if (playlist != null && audioService != null) {
            Playlist currentPlaylist = audioService.getCurrentPlaylist();

            // When the service holds no list or an empty one, it is handed this playlist. When it
            // holds a non-empty copy of the same playlist, the activity adopts that instance and
            // points the adapter at it. A different non-empty playlist in the service is left
            // playing.
            if (currentPlaylist != null && currentPlaylist.size() != 0) {
                if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(currentPlaylist);
                }
            }
            else {
                audioService.setPlaylist(playlist);
                audioService.startTrackIndex = 0;
                audioService.setAutoPlay(false);
            }
            // Auto-play from the launching intent wins over pendingStart; both are consumed here
            // so refreshPlaylistAdapter will not start them again.
            if (autoPlayTrack >= 0) {
                playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                pendingStart = false;
            }
            else if (pendingStart) {
                playTrackAt(0);
                pendingStart = false;
            }
        }
        // The indicators follow the stored preferences, which getShuffleMode and getRepeatMode
        // read first.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
        // Only the flag is cleared; audioService keeps its last value until the next connection or
        // onDestroy.
        serviceBound = false;
    }
};

private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        cacheBound = true;
        // The shared cache file is selected first and this screen's own cache file is merged into
        // it; the sync runs last so it works on the merged entries.
        audioCacheService.switchCache("audio_cache.dat");
        audioCacheService.loadAndMerge("Audio591046_cache.dat");
        syncCache();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
        cacheBound = false;
        playbackStateHelper = null;
    }
};

/**
 * Storage step of the ringtone flow, run once writing settings is allowed. requestCode is 1, 2 or
 * 3 for ringtone, notification or alarm and index is the row; both are stored first so the
 * rationale dialog and onRequestPermissionsResult can use them. When WRITE_EXTERNAL_STORAGE is
 * already granted it sets the sound at once and clears the stored pair.
 */
private void handleStoragePermission(int requestCode, int index)
{
    pendingRequestCode = requestCode;
    pendingTrackIndex = index;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            !=  PackageManager.PERMISSION_GRANTED) {
        // When Android asks for a rationale, a confirm dialog comes first; OK requests the
        // permission with the stored code, while Cancel or dismissing it drops the stored request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio591046.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
        } else {
            // Without a rationale the permission is requested directly; the answer arrives in
            // onRequestPermissionsResult under the same code.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
    } else {
        // A code outside 1 to 3 sets nothing but still clears the stored pair.
        switch(requestCode) {
            case 1:
                setTrackAsRingtoneType(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsRingtoneType(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsRingtoneType(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
}

/**
 * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is returned;
 * from 6.0 on Settings.System.canWrite reports whether the user allowed it.
 */
private boolean canWriteSettings() {
    boolean value = true;

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        value = Settings.System.canWrite(this);
    }
    return value;
}


/**
 * SHUFFLE paints the button in the full color and keeps the drawable it already has; SEQUENTIAL
 * and any other mode set the shuffle icon and paint it in the dimmed tint.
 */
private void updateShuffleIndicator(Playlist.ShuffleMode mode)
{
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (shuffleIndicator != null) {
        switch(mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }
}



/**
 * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE returns false, which
 * hides the ringtone menu entry and makes setTrackAsRingtoneType refuse the ringtone type.
 */
private boolean isTelephonyAvailable()
{
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    boolean phoneAvailable = (telephonyManager == null) || (telephonyManager.getPhoneType() !=  TelephonyManager.PHONE_TYPE_NONE);
    return phoneAvailable;
}


/**
 * Applies the mode to the service and to this playlist, updates the indicator and stores the mode
 * name under REPEAT_MODE, which getRepeatMode reads first from then on; a null or empty message
 * shows no toast.
 */
private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
        audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
        playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);

    SharedPreferences preferences = getPrefs();

    if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();

        if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            // commit writes the preference to disk before returning.
            editor.commit();
        }
    }

    if (message != null && message.length() > 0) {
        showToast(message);
    }
}

/**
 * OFF shows the plain repeat icon in the dimmed tint, ALL_TRACKS the same icon in the full color,
 * and ONE_TRACK the repeat-one icon in the full color.
 */
private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

    if (repeatIndicator != null) {
        switch(mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }
}


/**
 * Shows the result of a track info fetch. It clears the fetch state and, posted through handler,
 * replaces progress dialog 3 with the info dialog 2. Stream details add the stream title under the
 * track title and a status block with online state, listeners, peak, maximum and bitrate; without
 * them only title and description appear. Artist, album and year are always blanked here.
 */
void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
    infoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // removeDialog destroys the progress dialog, so the next showDialog(3) builds it
                // again through onCreateDialog.
                removeDialog(3);
                String shoutInfo = "";
                // Null or the empty metadata means there are no stream details to add.
                if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                    trackInfoTitle = item.title;
                }
                else {
                    // Example: track title Live with stream title Song gives Live, two line
                    // separators, then Song.
                    String line = System.getProperty("line.separator");
                    if (metadata.getTitle().length() > 0) {
                        trackInfoTitle = item.title + line + line + metadata.getTitle();
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    // A status of 0 reads as offline and any other value as online.
                    shoutInfo = getString(metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + line + getString(R.string.metadata_current_listeners, new Object[] { metadata.currentListeners, metadata.uniqueListeners }) + line + getString(R.string.metadata_peak_listeners, new Object[] { metadata.peakListeners }) + line + getString(R.string.metadata_max_listeners, new Object[] { metadata.maxListeners }) + line + getString(R.string.metadata_bitrate, new Object[] { metadata.bitrate });
                }
                trackInfoShoutcast = shoutInfo;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showDialog(2) runs onPrepareDialog, which reads the fields assigned above, so
                // they must be set first.
                showDialog(2);
                isNewUrl(item.uri);
            }
        });
    }
}



/**
 * Sets the mode on this playlist and on the service's playlist, updates the indicator and stores
 * it as PLAYLIST_MODE. Turning shuffle on reshuffles this playlist; the service's list is shuffled
 * as well only when this playlist is missing or hasSameOrder reports the two orders differ.
 */
private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
        playlist.shuffleMode = mode;
        if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
        }
    }
    Playlist audioPlaylist = audioService == null ? null : audioService.getCurrentPlaylist();

    if (audioPlaylist != null) {
        audioPlaylist.shuffleMode = mode;
        if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
            audioPlaylist.shuffle();
        }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
        }
    }
    if (message != null && message.length() > 0) {
        showToast(message);
    }
}

/**
 * True for any non-null URI other than the one recorded in lastBadUrl.
 */
private boolean isNewUrl(String url)	{
    return ((url != null) && (!url.equals(lastBadUrl)));
}



/**
 * Empty or null messages are ignored; otherwise the one shared Toast, created with empty text on
 * first use, gets the new text and is shown.
 */
private void showToast(String message) {

    if ((message != null) && (message.length() > 0)) {
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }
}

/**
 * Passing true shows the pause button only when the service plays this playlist; passing false, or
 * true while another playlist plays, shows the play button. The local named paused is true when
 * the pause button should be visible.
 */
private void updatePlayPauseButtons(boolean playing)
{
    boolean paused = false;
    if(playing)
    {
        paused = isPlayingCurrentPlaylist();
    }

    if (playButton == null) {
        playButton = (ImageButton) findViewById(R.id.play);
    }
    if(playButton != null)
    {
        if (paused) {
            playButton.setVisibility(View.GONE);
        } else {
            playButton.setVisibility(View.VISIBLE);
        }
    }
    if (pauseButton == null) {
        pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if(pauseButton != null)
    {
        if(paused)
        {
            pauseButton.setVisibility(View.VISIBLE);
        }
        else {
            pauseButton.setVisibility(View.GONE);
        }
    }
}


/**
 * One listener serves both buttons and tells them apart by its which argument, BUTTON_POSITIVE or
 * BUTTON_NEGATIVE; Back or an outside tap goes to cancelListener instead.
 */
private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
}


/**
 * Last step of the ringtone flow. It checks, in this order, mounted external storage, a playlist,
 * an item at a valid position, a track that is not a live stream, and for the ringtone type a
 * phone; then it passes item, folder and type to SetRingtoneService. Each failed check shows its
 * own long toast.
 */
private void setTrackAsRingtoneType(int position, int type) {
    boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

    if (externalStorageMounted) {
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

            if (item != null) {
                if (!item.trackType.isLiveStream()) {
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed without it.
                    if (!isTelephonyAvailable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.dev.app.pro.halim.hafize.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dev.app.pro.halim.hafize.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dev.app.pro.halim.hafize.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeLabel(type) }), Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    else {
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeLabel(type) }), Toast.LENGTH_LONG).show();
    }
}
/**
 * The view is looked up on first use; when the layout has no such view the call does nothing.
 */
private void setCurrentTimeText(String time)
{
    if (currentTimeView == null) {
        currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
        currentTimeView.setText(time);
    }
}


/**
 * Same lazy lookup as the current-time view, for the total-time view.
 */
private void setTotalTimeText(String time) {
    if (totalTimeView == null) {
        totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
        totalTimeView.setText(time);
    }
}

@Override
protected void onUserLeaveHint()
{}

// Toggles the current time view between visible and invisible on each tick
private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
        if(currentTimeView != null) {
            // blinkState true shows the view and false hides it, so consecutive ticks alternate;
            // showControls forces the view visible when the blink stops but leaves blinkState as
            // it was.
            currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
            blinkState = !blinkState;
        }
    }
});

/**
 * Rebuilds the control bar from the service. When the service plays this playlist it enables
 * seeking, loads duration, position and title and attaches the seek listener; otherwise it
 * disables the bar, resets both times to 0:00, shows no_track and redraws the list. A position or
 * duration of -1 shows as 0:00.
 */
private void updateControls() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when the view is not found yet or the
                // title is unset or reads no_track, so an error message or blanked title set by
                // the receiver stays.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTitleText(audioService.getNowPlayingText());
                int position = audioService.getCurrentPosition();
                String timeString = "0:00";
                if(position != -1)
                {
                    seekBar.setProgress(position);
                    timeString = TimeFormatter.formatTime(position);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(timeString);
                int duration = audioService.getDuration();
                timeString = "0:00";
                if (duration != -1) {
                    timeString = TimeFormatter.formatTime(duration);
                }
                setTotalTimeText(timeString);
                if (audioService.isPlaying()) {
                    // Starts the one-second ticker; progressRunnable reposts itself only while the
                    // service keeps playing.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is attached on each call and replaces the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count; progress set by code arrives with fromUser false and
                    // is ignored. While another playlist plays, a drag only changes the time text.
                    if (fromUser && (audioService != null)) {
                        if(isPlayingCurrentPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    }
                }
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {}
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            showControls();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}

/**
 * One-second position poll started by updateControls. It stops rescheduling once the service stops
 * playing; a position of -1 is put on the bar as is while the text shows 0:00.
 */
private Runnable progressRunnable = new Runnable() {
    @Override
    public void run()
    {
        if(audioService != null)
        {
            if(seekBar != null) {
                int position = audioService.getCurrentPosition();
                String timeString = "0:00";
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeString = TimeFormatter.formatTime(position);
                } else {
                    seekBar.setProgress(position);
                }
                setCurrentTimeText(timeString);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    }
};

/**
 * True only with a service, a playlist, and isSamePlaylist matching the service's current list;
 * most control updates and the prev and next buttons depend on it.
 */
private boolean isPlayingCurrentPlaylist()
{
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
}

/**
 * statusText is recorded even when the view is missing, since other code compares it with
 * no_track.
 */
private void setTitleText(String title) {
    statusText = title;
    if (titleView == null) {
        titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
        titleView.setText(title);
    }
}



/**
 * Sets the row as the playlist's current index, hands the playlist to the service and sends the
 * play action with TRACK_INDEX. The item comes from the adapter, so nothing is sent without an
 * adapter, for a row it has no item for, or while audioService is null. The bind branch covers a
 * service reference kept from before onStop, when serviceBound is false.
 */
private void playTrackAt(int position) {
    if(playlist != null)
    {
        playlist.setCurrentIndex(position);
    }
    Intent intent;
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter == null ? null : adapter.getItem(position);
    if (item != null && audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startTrackIndex = 0;
        audioService.setAutoPlay(false);
        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dev.app.pro.halim.hafize.extra.TRACK_INDEX", position);
        startService(intent);
        // Dropped so the next setTitleText looks the view up again.
        titleView = null;

        if(!serviceBound)
        {
            bindRequested = true;
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        else
            updateControls();
    }
}

/**
 * Asks the manager to load Audio591046_playlist.json with the given max age; the answer comes back
 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
 */
private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.dev.app.pro.halim.hafize.Audio591046.PlaylistManager.action.LOAD", null, this, Audio591046_PlaylistManager.class);

    intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME", "Audio591046_playlist.json");
    intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
}

/**
 * Builds an empty playlist with the same id and owner as the one onCreate builds, and registers it
 * as the manager's current list before the service starts. The manager fills it from the four
 * resource arrays and saves it to the same JSON file used by load and save. The result arrives as
 * PLAYLIST_EXPANDED.
 */
private void expandPlaylist() {
    Intent intent = new Intent("com.dev.app.pro.halim.hafize.Audio591046.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio591046_PlaylistManager.class);
    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    final String playlistKey = "Audio591046/playlist_1030397_532887_591046";
    playlistBuilder.id = playlistKey;
    playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistBuilder.shuffleMode = getShuffleMode();
    playlistBuilder.repeatMode = getRepeatMode();
    playlistBuilder.ownerClassName = getClass().getName();
    Playlist newPlaylist = playlistBuilder.build();

    Audio591046_PlaylistManager.setCurrentPlaylist(newPlaylist);
    intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILES_RES_ID", R.array.Audio591046_track_files);
    intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio591046_track_titles);
    intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio591046_track_descriptions);
    intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio591046_track_types);
    intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME", "Audio591046_playlist.json");
    intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Shows the refresh spinner, or marks it pending until the menu exists; PLAYLIST_EXPANDED or
    // an ERROR_EXPANDING status stops it.
    updateRefreshMenu();
}

/**
 * Runs once a playlist is known. It creates or updates the adapter, starts a cache pass, scrolls
 * to the row saved by savePlaybackState and may start auto-play. It plays only when the service is
 * stopped, or paused on another playlist, so a playing or paused track of this list is not
 * restarted.
 */
private void refreshPlaylistAdapter() {
    if (recyclerView != null) {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio591046));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        syncCache();
        // getPreferences is private to this activity and separate from the named preferences that
        // getPrefs returns for the modes.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playingCurrent))) {
                    playTrackAt(autoPlayTrack);
                }
                // The request is consumed even when the service state meant nothing was started.
                autoPlayTrack = -1;
                pendingStart = false;
            }
            else if (pendingStart)
            {
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playingCurrent))) {
                    playTrackAt(0);
                }
                pendingStart = false;
            }
        }
    }
}

/**
 * Reconciles the cache service's entries for this playlist (CacheSyncTask), once both are here.
 */
private void syncCache() {
    if (audioCacheService != null && playlist != null) {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // A new task each time, since an AsyncTask can execute only once.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }
}

/**
 * progressStarted stays true only when the menu item is not there yet, and onCreateOptionsMenu
 * then calls this method again.
 */
private void updateRefreshMenu() {
    progressStarted = true;
    if (refreshMenuItem != null) {
        MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
        progressStarted = false;
    }
}

/**
 * Clears both the spinner and the pending flag, so a menu built later shows the plain refresh
 * action.
 */
private void stopRefreshAnimation() {
    if (refreshMenuItem != null)
        MenuItemCompat.setActionView(refreshMenuItem, null);
    progressStarted = false;
}

/**
 * Negative positions are ignored; any other row is played through playTrackAt.
 */
@Override
public void onPlaylistItemClick(int position) {
    if (position < 0) {
        return;
    }
    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
}


/**
 * Each entry stores the row as its item id and its action as its group id, which
 * onContextItemSelected switches on. Nothing is added for an invalid row; track info is offered
 * only when the item exists, and ringtone also needs telephony.
 */
@Override
public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if ((playlist != null) && (playlist.isValidIndex(position))) {
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (showRingtoneOption && isTelephonyAvailable()) {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }
}

// Carries the service's current track and state over into the newly loaded playlist
private void updateServicePlaylist(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
        Playlist audioPlaylist = audioService.getCurrentPlaylist();
        if (audioPlaylist != null) {
            Playlist.trace();
            // When the service's list equals this screen's list, the index remap is skipped.
            // Otherwise, a service list that is not the same playlist as newPlaylist ends the
            // method without any change.
            if (!audioPlaylist.isEqualTo(playlist)) {
                if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // If the service's own index still points at its playing item, that index is
                // reused in the new list as is; otherwise the playing item is looked up in the new
                // list with indexOfItem and then by URI. Example: the service index no longer
                // matches and the item sits at 7 in the new list, so 7 becomes current; when it is
                // not found the new list keeps its index.
                int newIndex = audioPlaylist.getCurrentIndex();
                if ((newIndex == -1) || (!AudioItem.areSameTrack(audioPlaylist.getItem(newIndex), audioService.getCurrentItem()))) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        newIndex = newPlaylist.indexOfItem(item);
                        if (newIndex == -1)
                            newIndex = newPlaylist.indexOfUri(item.uri);
                    }
                    else {
                        newIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(newIndex))
                    newPlaylist.setCurrentIndex(newIndex);
            }
            // The service's player state is copied onto the new list whenever the service has a
            // list.
            newPlaylist.playerState = audioService.getPlayerState();
        }
        // The new list goes to the service also when the service held no list before.
        audioService.setPlaylist(newPlaylist);
        audioService.startTrackIndex = 0;
    }
}

/**
 * Installs the lists the playlist manager produces and reacts to its errors.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.dev.app.pro.halim.hafize.Audio591046.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before playlist is replaced: true when the service has no list or is on the
            // old version of this playlist, so the service is moved onto the new instance below.
            boolean playlistChanged = (audioService != null) && ((audioService.getCurrentPlaylist() == null) || (audioService.getCurrentPlaylist().isSamePlaylist(playlist)));
            // The stored modes are applied to the loaded list, so the preferences rather than the
            // file decide shuffle and repeat.
            Playlist.RepeatMode prevRepeatMode = getRepeatMode();
            Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

            Playlist currentPlaylist = Audio591046_PlaylistManager.getCurrentPlaylist();

            if (currentPlaylist != null) {
                playlist = currentPlaylist;
                playlist.repeatMode = prevRepeatMode;
                playlist.shuffleMode = prevShuffleMode;
                updateServicePlaylist(playlist);
                refreshPlaylistAdapter();
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
                // The loaded list is written back to the file with the modes just applied.
                savePlaylist();
                if (playlistChanged) {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                }
                updateControls();
                if(audioService != null)
                {
                    if(isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        if (blinkHandler != null)
                            blinkHandler.start();
                    }
                }
            }
        } else if ("com.dev.app.pro.halim.hafize.Audio591046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved list, so it is built from the resource arrays.
            expandPlaylist();
        }
        else if ("com.dev.app.pro.halim.hafize.Audio591046.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playlistChanged = (audioService != null) && ((audioService.getCurrentPlaylist() == null) || (audioService.getCurrentPlaylist().isSamePlaylist(playlist)));

            Playlist.RepeatMode prevRepeatMode = getRepeatMode();
            Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
            // The expand request already asks the manager to save, so no savePlaylist follows
            // here.
            Playlist expandedPlaylist = Audio591046_PlaylistManager.getCurrentPlaylist();

            if (expandedPlaylist != null) {
                playlist = expandedPlaylist;
                playlist.repeatMode = prevRepeatMode;
                playlist.shuffleMode = prevShuffleMode;
                updateServicePlaylist(playlist);
                refreshPlaylistAdapter();
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
                if (playlistChanged) {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                }
            }
            // The spinner stops even when the manager returned no list.
            stopRefreshAnimation();
        } else if ("com.dev.app.pro.halim.hafize.Audio591046.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.dev.app.pro.halim.hafize.Audio591046.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // valueOf throws for a status name not in PlaylistStatus; only ERROR_EXPANDING
                // stops the spinner.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch(status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    default:
                        break;
                }
            }
        }
    }
}

public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.dev.app.pro.halim.hafize.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.dev.app.pro.halim.hafize.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}

public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

/**
 * Runs from onPause and before a refresh. It stores the first fully visible row, 0 when none is,
 * for refreshPlaylistAdapter to scroll back to, plus the playlist's player state and current
 * index.
 */
private void savePlaybackState() {
    if (layoutManager != null) {
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if(playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
}


// True when the cache service knows a local file for the path and that file exists
private boolean isExternalStoragePath(String path) {
    return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
}


/**
 * Maps the three RingtoneManager types to their labels for error toasts; any other type throws
 * IllegalArgumentException.
 */
private String getRingtoneTypeLabel(int ringtoneType) {
    int resourceId = 0;

    switch(ringtoneType) {
        case RingtoneManager.TYPE_ALARM:
            resourceId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resourceId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            resourceId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resourceId);
}



/**
 * Named preferences that hold REPEAT_MODE and PLAYLIST_MODE; unlike getPreferences they are shared
 * by anything opening this name.
 */
private SharedPreferences getPrefs() { return getSharedPreferences("com.dev.app.pro.halim.hafize.AudioActivity", Context.MODE_PRIVATE); }


/**
 * Yields audio_event.
 */
private static String getEventName() { return "Audio".toLowerCase() + "_event"; }


@Override
protected String getActivityTypeForAnalytics() { return "Audio"; }

@Override
protected String getActivityTitleForAnalytics() { return getString(R.string.Audio591046_activity_title); }

@Override
protected boolean getHandleCustomWindowColor() { return false; }


/**
 * The list travels through the manager's static current-playlist slot, set before the service
 * starts, not inside the intent; the manager writes it to Audio591046_playlist.json.
 */
private void savePlaylist() {
    Intent intent = new Intent("com.dev.app.pro.halim.hafize.Audio591046.PlaylistManager.action.SAVE", null, this, Audio591046_PlaylistManager.class);

    intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME", "Audio591046_playlist.json");
    Audio591046_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
}





/**
 * Picks normalColor and tintColor and paints the controls. WHITE, as onCreate passes, means take
 * the icon color of the toolbar theme when that attribute is set, else keep the current
 * normalColor; any other color is used as is. The tint is a dimmed form of normalColor from the
 * toolbar theme, or equals normalColor without one.
 */
private void applyToolbarColors(int color)
{
    if(color == Color.WHITE)
    {
        int attrToolbarThemeColor = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if(attrToolbarThemeColor != 0)
        {
            color = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, attrToolbarThemeColor));
            normalColor = color;
        }
    }
    else {
        normalColor = color;
    }

    tintColor = normalColor;
    int attrToolbarThemeColor = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
    if(attrToolbarThemeColor != 0)
    {
        color = ThemeUtils.getDimmedIconColor(ThemeUtils.createThemedContext(this, attrToolbarThemeColor), normalColor);
        tintColor = color;
    }

    // Play, pause, previous, next, title and both times get normalColor; the shuffle and repeat
    // indicators get the tint until their update methods apply the current mode.
    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if(playIcon != null)
    {
        playIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if(pauseIcon != null)
    {
        pauseIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    TextView title = (TextView) findViewById(R.id.track_title);
    if(title != null)
    {
        title.setTextColor(normalColor);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if(currentTime != null)
    {
        currentTime.setTextColor(normalColor);
    }
    ImageView prevIcon = (ImageView) findViewById(R.id.prev);
    if(prevIcon != null)
    {
        prevIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextIcon = (ImageView) findViewById(R.id.next);
    if(nextIcon != null)
    {
        nextIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
    if(shuffleIcon != null)
    {
        shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if(repeatIcon != null)
    {
        repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if(totalTime != null)
    {
        totalTime.setTextColor(normalColor);
    }
}



/**
 * Group ids of context menu entries; the item id of each entry is its row.
 */
private static final int MENU_GROUP_RINGTONE = 1;
private static final int MENU_GROUP_NOTIFICATION = 2;
private static final int MENU_GROUP_ALARM = 3;
private static final int MENU_GROUP_SHARE = 4;
private static final int MENU_GROUP_TRACK_INFO = 6;

/**
 * Dispatches on the group id with the item id as row; an item id of -1 goes to the base class.
 * Ringtone, notification and alarm each check the write-settings grant first and continue to the
 * storage step when it is held or to the system settings screen otherwise, with codes 1, 2 and 3.
 */
@Override
public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    boolean handled = true;

    if (itemId == -1) {
        handled = super.onContextItemSelected(item);
    } else {
        switch(item.getGroupId()) {
            case Audio591046.MENU_GROUP_RINGTONE:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case Audio591046.MENU_GROUP_NOTIFICATION:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case Audio591046.MENU_GROUP_ALARM:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case Audio591046.MENU_GROUP_SHARE:
                if (showShareOption) {
                    // Shares the chosen track as plain text through ACTION_SEND; a missing
                    // playlist or item shows an error toast instead.
                    String nowPlaying = "";
                    Intent intent = null;
                    int errorMessageId = 0;
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null)
                        {
                            nowPlaying = buildNowPlayingText(audioItem);
                            String shareText = nowPlaying.length() == 0 ? getString(R.string.listening_to, AppNames.getAppName(this, sourceNameRes)) : nowPlaying;
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            errorMessageId = R.string.error_could_not_get_selected_item;
                    }
                    else {
                        errorMessageId = R.string.error_no_playlist;
                    }
                    if(errorMessageId != 0)
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                    if(intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case Audio591046.MENU_GROUP_TRACK_INFO:
                // Both branches store the item and open progress dialog 3, whose onPrepareDialog
                // picks the fetch by track type.
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null){
                        if(audioItem.trackType.isLiveStream())
                        {
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                        else
                        {
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;
            // Download then play: for a remote track that is not a live stream it asks the cache
            // service to download it and gives a PendingIntent that plays it. Without a bound
            // cache service the same request goes out as a DOWNLOAD intent with AUTOPLAY set.
            case 11:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        // Two separate PendingIdGenerator values keep the play PendingIntent and the load
                        // PendingIntent apart. PendingIntents with the same request code and equal
                        // intents are reused by the platform, so sharing a code could deliver the
                        // wrong one.
                        int requestCode = PendingIdGenerator.nextId();
                        Playlist trackPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dev.app.pro.halim.hafize.audio.action.PLAY",null, this, AudioService.class);
                        playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
                        if (trackPlaylist != null) {
                            playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYLIST_ID", trackPlaylist.id);
                        }
                        playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYLIST_MANAGER_PREFIX", Audio591046_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.TITLE", title);
                        }
                        // The play intent carries the playlist id, the manager's action prefix and
                        // a PendingIntent that loads the playlist file, so the service has what it
                        // needs to find this list.
                        Intent intent = Audio591046_PlaylistManager.createLoadIntent(this, "Audio591046_playlist.json");
                        playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIdGenerator.nextId(), intent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.dev.app.pro.halim.hafize.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without playing, through the bound cache service or as a DOWNLOAD
            // intent with AUTOPLAY false; live streams and local tracks are skipped.
            case 12:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.dev.app.pro.halim.hafize.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13:
                if(playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Pause, and stop in case 17, act only on the row that is current while the service
            // plays this playlist.
            case 16:
                if(audioService != null && playlist != null)
                {
                    boolean isPlayingCurrentAudioServicePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                    if(isPlayingCurrentAudioServicePlaylist && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if(audioService != null && playlist != null)
                {
                    boolean isPlayingCurrentAudioServicePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                    if(isPlayingCurrentAudioServicePlaylist && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Both play the chosen row through playTrackAt.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Resets the saved position to 0. On the current row of the playing list it also seeks
            // the service to 0; other rows only reset the cache progress, which needs the cache
            // service. The list is redrawn only when something was reset.
            case 18:
                if(audioService != null && playlist != null) {
                    boolean positionReset = false;
                    boolean isPlayingCurrentAudioServicePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                    if (isPlayingCurrentAudioServicePlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        }
                        positionReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        positionReset = true;
                    }
                    if(positionReset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, through the bound service or as a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.dev.app.pro.halim.hafize.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
    }
    return handled;
}

/**
 * Write-settings step of the ringtone flow. After the explanation, OK opens the system screen for
 * this package's write-settings grant with request code 50, and onActivityResult takes the stored
 * pair on to the storage step; Cancel or dismissal drops it.
 */
private void requestWriteSettingsPermission(int requestCode, int trackIndex)
{
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.dev.app.pro.halim.hafize"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
            }
        }
    }, new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    });
}

/**
 * Result of the storage request. Codes 1 to 3 set the stored row as ringtone, notification or
 * alarm when granted; an empty result counts as denied. The stored pair is cleared in every case.
 */
@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch(requestCode)
    {
        case 1:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
}


@Override
public String[] getParentClassNamesArray() {	return getResources().getStringArray(R.array.activity_000_classes); }

@Override
protected boolean isToolbarEnabled() { return true; }

/**
 * Keeps the refresh action only when needRefreshAction is set, and shows a spinner that was
 * requested before the menu existed.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareMenu) {
        MenuItem shareMenuItem = menu.findItem(R.id.share);

        if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareMenuItem != null)  {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
    }
    else {
        menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (progressStarted) {
            updateRefreshMenu();
        }
    }
    else {
        refreshMenuItem = null;
        menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    boolean handled = false;

    switch(itemId) {
    case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
    // The scroll position is saved first so the rebuilt list can scroll back to it.
    case R.id.refresh:
        savePlaybackState();
        handled = true;
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
    // Repeat items count as handled only with a playlist; without one they go to the base class.
    case R.id.repeat_mode_all:
        if (playlist != null) {
            handled = true;
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        break;
    case R.id.repeat_mode_off:
        if (playlist != null) {
            handled = true;
            setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        break;
    case R.id.repeat_mode_single:
        if (playlist != null) {
            handled = true;
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        break;
    // Prefers the service's track: listening_to with its now-playing text, plus the item's URI
    // when shareable. Without a current service track it describes the playlist's current item,
    // and with neither it names the app.
    case R.id.share:
        handled = true;
        String nowPlaying = "";
        if((audioService != null) && audioService.hasCurrentTrack())
        {
            String nowListeningTo = audioService.getNowPlayingText();
            if(nowListeningTo != null && nowListeningTo.length() > 0 && !nowListeningTo.equals(getString(R.string.no_track)))
            {
                nowPlaying = getString(R.string.listening_to, nowListeningTo);
            }
            AudioItem item2 = audioService.getCurrentItem();
            if(item2 != null && item2.hasShareableUri())
            {
                if(nowPlaying.length() > 0)
                {
                    nowPlaying += " ";
                }
                nowPlaying += item2.uri;
            }
        }
        else if(playlist != null && playlist.getCurrentIndex() != -1)
        {
            nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
        }
        String shareText = nowPlaying.length() == 0 ? getString(R.string.listening_to, AppNames.getAppName(this, sourceNameRes)) : nowPlaying;
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        break;
    case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
    case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
    case R.id.stop:
        if(audioService != null)
        {
            Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(audioServiceIntent);
        }
        handled = true;
        break;
    default:
        break;
    }
    // Items left unhandled go to the base class, whose answer is returned.
    if(!handled)
    {
        if(super.onOptionsItemSelected(item))
        {
            return true;
        }

    }
    else
        return true;
    return false;
}

/**
 * Builds title (album, artist, year) from the parts present, appends a shareable URI after a space
 * and wraps the result in the listening_to string. Example: title T, no album, artist A, year Y
 * gives T (A, Y). A missing title uses the URI alone without the shareable check; a null item
 * wraps empty text.
 */
private String buildNowPlayingText(AudioItem item) {
    String nowPlayingText = "";
    if (item != null) {
        String title = item.title;
        if (title == null || title.length() <= 0) {
            if(item.uri != null && item.uri.length() > 0)
                nowPlayingText = item.uri;
        }
        else {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            if ((hasAlbum) || (hasArtist) || (hasYear)) {
                nowPlayingText = title + " (";
                if (hasAlbum) {
                    nowPlayingText += album;
                    if (hasArtist) {
                        nowPlayingText += ", " + artist;
                    }
                    if (hasYear) {
                        nowPlayingText += ", " + year;
                    }
                }
                else {
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingText += year;
                    }
                }
                nowPlayingText += ")";
            }
            else
                nowPlayingText = title;
            if (item.hasShareableUri()) {
                if (nowPlayingText.length() > 0)
                    nowPlayingText += ' ';
                nowPlayingText += item.uri;
            }
        }
    }
    nowPlayingText = getString(R.string.listening_to, nowPlayingText);
    return nowPlayingText;
}

/**
 * Saves an expandable playlist unless the manager is busy saving or expanding. It cancels the
 * cache pass, unbinds, and unregisters all four receivers. Views are cleared so the next start
 * looks them up again.
 */
@Override
protected void onStop() {
    super.onStop();
    if(playlistExpandable && !Audio591046_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
    }
    if(cacheSyncTask != null) {
        cacheSyncTask.cancel(true);
        cacheSyncTask = null;
    }
    // bindRequested is reset as well so the next onStart binds again.
    if (serviceBound) {
        unbindService(serviceConnection);
        serviceBound = false;
        bindRequested = false;
    }
    if (cacheBound) {
        unbindService(cacheConnection);
        cacheBound = false;
    }
    if (audioReceiver != null) {
        localBroadcastManager.unregisterReceiver(audioReceiver);
        audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
        localBroadcastManager.unregisterReceiver(ringtoneReceiver);
        ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
        localBroadcastManager.unregisterReceiver(playlistReceiver);
        playlistReceiver = null;
    }
    if (cacheReceiver != null) {
        localBroadcastManager.unregisterReceiver(cacheReceiver);
        cacheReceiver = null;
    }
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
}

@Override
protected void onResume() {
    super.onResume();
}

/**
 * A primary swatch of -1 leaves the control background as it was; the accent swatch always goes to
 * applyToolbarColors.
 */
@Override
protected void onToolbarSwatchReady(int swatchPrimaryColor, int swatchAccentColor) {
    if(swatchPrimaryColor != -1) {
        toolbarColor = swatchPrimaryColor;
        LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setBackgroundColor(toolbarColor);
        }
    }
    applyToolbarColors(swatchAccentColor);
}

@Override
protected boolean isParentReachable() {	return parentChecker.isReachable(this, "material"); }

@Override
protected boolean isDetailActivity() { return false; }

/**
 * Saves what onCreate reads back: the dialog flags and texts, the pending info item, the refresh
 * state and the title. The scroll offset is written only from a live info dialog; otherwise
 * onCreate falls back to 0.
 */
@Override
public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if(pendingTrackInfoItem != null)
    {
        outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);

        if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressStarted);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
}

/**
 * Play hands this playlist to the service and plays its current index, or index 0 without a
 * playlist.
 */
@Override
public void onClick(View view) {
    if(view != null)
    {
        int id = view.getId();

        if(id == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startTrackIndex = 0;
                int trackIndex = 0;
                if(playlist != null)
                    trackIndex = playlist.getCurrentIndex();
                Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioServiceIntent.putExtra("com.dev.app.pro.halim.hafize.extra.TRACK_INDEX", trackIndex);
                audioServiceIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
                startService(audioServiceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause)
        {
            if(audioService != null)
            {
                Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(audioServiceIntent);
            }
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioServiceIntent);
            }
        }
        else if(id == R.id.prev)
        {
            // Previous and next go to the service only while it plays this list; otherwise they
            // move this playlist's index and redraw, so the next play starts there.
            if(isPlayingCurrentPlaylist())
            {
                Intent audioServiceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(audioServiceIntent);
            }
            else if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.next)
        {
            if(isPlayingCurrentPlaylist())
            {
                Intent audioServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(audioServiceIntent);
            }
            else if(playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle)
        {
            // Each tap toggles between sequential and shuffle and shows a toast with the new
            // state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat)
        {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch(mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }
}

/**
 * The stored preference wins, with OFF when nothing is stored; the playlist and service fallbacks
 * apply only when getPrefs returns null. A stored name that is not a RepeatMode makes valueOf
 * throw.
 */
private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences preferences = getPrefs();
    Playlist.RepeatMode mode = (preferences != null) ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

    if (mode == null) {
        if (playlist != null) {
            return playlist.repeatMode;
        }
        else if (audioService != null) {
            return audioService.getRepeatMode();
        }
        else {
            return Playlist.RepeatMode.OFF;
        }
    }
    return mode;
}

/**
 * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
 */
private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences preferences = getPrefs();
    Playlist.ShuffleMode mode = (preferences != null) ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

    if (mode == null) {
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        else if (audioService != null) {
            return audioService.getShuffleMode();
        }
        else {
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
    }
    return mode;
}


/**
 * Return from the write-settings screen, code 50. The result code is not used; the grant is
 * checked directly, and with it the stored request moves on to the storage step, while without it
 * the request is dropped.
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    if (requestCode == 50) {
        if(canWriteSettings())
        {
            if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                handleStoragePermission(pendingRequestCode, pendingTrackIndex);
            }
        }
        else
        {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    super.onActivityResult(requestCode, resultCode, resultData);
}

/**
 * Each time the menu opens it checks the submenu entries that match the current modes; any repeat
 * mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
 */
@Override
public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if(shuffleItem != null)
    {
        SubMenu subMenu = shuffleItem.getSubMenu();
        if(subMenu != null)
        {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            int shuffleMenuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem shuffleMenuItem = subMenu.findItem(shuffleMenuItemId);
            if(shuffleMenuItem != null)
            {
                shuffleMenuItem.setChecked(true);
            }
        }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if(repeatItem != null)
    {
        SubMenu subMenu = repeatItem.getSubMenu();

        if(subMenu != null) {
            Playlist.RepeatMode mode = getRepeatMode();
            int repeatMenuItemId = R.id.repeat_mode_off;
            switch (mode) {
                case ALL_TRACKS:
                    repeatMenuItemId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    repeatMenuItemId = R.id.repeat_mode_single;
                    break;
                default:
                    break;
            }
            MenuItem repeatMenuItem = subMenu.findItem(repeatMenuItemId);
            if(repeatMenuItem != null)
            {
                repeatMenuItem.setChecked(true);
            }
        }
    }

    return super.onPrepareOptionsMenu(menu);
}

@Override
public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
}

@Override
public void onBackPressed() {
    super.onBackPressed();
}

/**
 * The scroll row, player state and current index are stored on every pause.
 */
@Override
protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainingConfig = false;
}

/**
 * For expandable lists, a restart reloads according to the manager's status: EXPANDED runs the
 * expansion again and SAVED reloads the file with a one-day max age; other statuses change
 * nothing.
 */
@Override
protected void onRestart() {
    super.onRestart();

    if(playlistExpandable) {
        AdHelper.onActivityRestart();
        PlaylistStatus status = Audio591046_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        }
        else if(status == PlaylistStatus.SAVED) {
            loadPlaylist(TimeUnit.DAYS.toMillis(1));
        }
    }
}

/**
 * Sets up the control bar and the list, restores dialog and title state, then picks the playlist
 * source. With the manager idle, expandable arrays start a load whose result arrives by broadcast,
 * and others are built from resources at once. With the manager busy, its coming broadcast
 * supplies the list, and a running expansion starts the spinner.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio591046_activity_title);
    // The control bar is a ViewStub; setInflatedId(NO_ID) keeps the id from the music_controls
    // layout on the inflated view, and the lookups below find its buttons.
    ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
    boolean hasStub = (musicControlsViewStub != null);
    if (hasStub) {
        musicControlsViewStub.setLayoutResource(R.layout.music_controls);
        musicControlsViewStub.setInflatedId(View.NO_ID);
        View inflated = musicControlsViewStub.inflate();
        if (inflated == null) {
            musicControlsViewStub.setVisibility(View.GONE);
        }
    }
    if (playButton == null) {
        playButton = (ImageButton) findViewById(R.id.play);
    }
    if(playButton != null)
    {
        playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
        pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if(pauseButton != null)
    {
        pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if(prevButton != null)
    {
        prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if(nextButton != null)
    {
        nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if(shuffleButton != null)
    {
        shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if(repeatButton != null)
    {
        repeatButton.setOnClickListener(this);
    }
    recyclerView = ((RecyclerView) findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if(sourceNameRes == -1)
        sourceNameRes = AppNames.getAppNameResId(this);
    boolean restored = savedInstanceState != null;
    boolean gettingTrackInfo = false;
    if (savedInstanceState != null) {
        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        lastBadUrl = savedInstanceState.getString("LastBad7Html");
        pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        // A fetch still pending at save time counts like a showing dialog below and forces a fresh
        // load.
        gettingTrackInfo = pendingTrackInfoItem != null;
        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        statusText = savedInstanceState.getString("StatusText");
        if(statusText != null)
        {
            setTitleText(statusText);
        }
        progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if(intent != null)
    {
        // The chosen row plays once both the service and the playlist are ready.
        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        intent.getBooleanExtra("fromNotification", false);
    }
    pendingStart = false;
    if(!Audio591046_PlaylistManager.isLoadingOrExpanding(this))
    {
        playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio591046_track_types, R.array.Audio591046_track_files);
        if (playlistExpandable) {
            needRefreshAction = true;
            // Max age 0 when track info was on screen or being fetched, and one day otherwise.
            long maxAgeMillis = ((showingTrackInfo) || (gettingTrackInfo)) ? 0 : TimeUnit.DAYS.toMillis(1);
            loadPlaylist(maxAgeMillis);
        }
        else {
            Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
            final String playlistKey = "Audio591046/playlist_1030397_532887_591046";
            playlistBuilder.id = playlistKey;
            Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio591046_track_files, R.array.Audio591046_track_titles, R.array.Audio591046_track_descriptions, R.array.Audio591046_track_types);
            resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            resourceBuilder.ownerClassName = getClass().getName();
            playlist = resourceBuilder.build();
            refreshPlaylistAdapter();
        }
    }
    else {
        // On a fresh start while the manager is busy, the flags are worked out from the arrays;
        // after recreation the saved values stay.
        if (!restored) {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio591046_track_types, R.array.Audio591046_track_files);
            needRefreshAction = playlistExpandable;
        }
        if(Audio591046_PlaylistManager.isExpanding(this))
        {
            updateRefreshMenu();
        }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, adLayout);
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();

    if (display != null) {
        displayRotation = display.getRotation();
    }
    applyToolbarColors(Color.WHITE);
}

/**
 * Cancels a running info fetch, drops the pending item and the service reference, and stops the
 * blink timer before the activity goes away.
 */
@Override
protected void onDestroy() {
    if(infoTask != null)
    {
        infoTask.cancel(true);
        infoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    if(blinkHandler != null)
    {
        blinkHandler.stop();
    }
    super.onDestroy();
}
@Override
public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, adLayout);
}


/**
 * Runs on every showDialog. For dialog 2 it fills the info view from the saved fields; for dialog
 * 3 it starts the fetch that later ends in showTrackInfo.
 */
@Override
protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch(id) {
        case 2:
            // Each optional section, artist, album, year, stream status and description, shows its
            // heading, divider and text together or hides all three; the artist named locals are
            // reused for every section.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty or missing title falls back to track_has_no_title.
                    String title = ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) ? getString(R.string.track_has_no_title) : trackInfoTitle;
                    titleText.setText(title);
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistDividerView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                final ScrollView scrollView;

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (artistDividerView != null) {
                        artistDividerView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (artistDividerView != null) {
                        artistDividerView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                artistDividerView = trackInfoView.findViewById(R.id.album_line);
                artistTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (artistDividerView != null) {
                        artistDividerView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoAlbum);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (artistDividerView != null) {
                        artistDividerView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                artistDividerView = trackInfoView.findViewById(R.id.year_line);
                artistTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (artistDividerView != null) {
                        artistDividerView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoYear);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (artistDividerView != null) {
                        artistDividerView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                artistDividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                artistTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (artistDividerView != null) {
                        artistDividerView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoShoutcast);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (artistDividerView != null) {
                        artistDividerView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                artistDividerView = trackInfoView.findViewById(R.id.description_line);
                artistTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (artistDividerView != null) {
                        artistDividerView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoDescription);
                        artistTextView.setVisibility(View.VISIBLE);
                        // The saved scroll is restored only when a description is shown, and is
                        // posted so it runs after layout has sized the view.
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (artistDividerView != null) {
                        artistDividerView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3:
            final AudioItem item = this.pendingTrackInfoItem;
            if(item != null) {
                if (item.trackType.isLiveStream()) {
                    // Streams whose page was already found unusable skip the metadata fetch
                    if (isNewUrl(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio591046_StatusPageCallback(this, item));
                        infoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    }
                    else {
                        ShoutcastMetadata shoutcastMetadata = ShoutcastMetadata.empty();
                        showTrackInfo(item, shoutcastMetadata);
                    }
                }
                else {
                    // Tracks that are not live streams read their tags: assets through an
                    // AssetFileDescriptor, anything else through its URI.
                    pendingTrackInfoItem = item;
                    TrackInfoListener callback = new Audio591046_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                        infoTask = assetMetadataTask;
                        try {
                            String oldUri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets sit under the playlist folder when one is set. Example:
                            // folder a and uri t.mp3 open a/t.mp3.
                            String streamUri = (folder != null && !"".equals(folder)) ? folder + "/" + oldUri : oldUri;

                            // openFd throws for a missing asset or one stored compressed; the
                            // catch below then drops the request and shows the title and description.
                            assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(streamUri)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio591046_ShowInfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(callback);
                        infoTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // Removal, with a toast that no track info came, is posted so it runs after
                // showDialog has finished with the dialog.
                if(handler != null)
                {
                    handler.post(new Audio591046_InfoFailedToast(this));
                }
            }
            break;
    }
}

/**
 * Each dialog is built once per id and reused by showDialog until removeDialog; 2 is the info view
 * and 3 an indeterminate progress dialog.
 */
@Override
protected Dialog onCreateDialog(int dialogId) {
    Dialog dialog = null;

    switch(dialogId) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // OK and cancel clear showingTrackInfo, so saved state no longer reports the dialog as
            // showing.
            dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case 3:
            ProgressDialog trackInfoProgress = new ProgressDialog(this);

            trackInfoProgress.setMessage(getString(R.string.getting_track_info));
            trackInfoProgress.setIndeterminate(true);
            // Cancelling the progress dialog stops a running fetch, drops the pending item and
            // removes the dialog so it is built again next time.
            trackInfoProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = trackInfoProgress;
            break;
        default:
            dialog = super.onCreateDialog(dialogId);
            break;
    }
    return dialog;
}


}
