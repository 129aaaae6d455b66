/*
 * Shows a playlist of audio tracks with player controls and per-track context actions, driving
 * playback through a bound AudioService and cached copies through a bound AudioCacheService. The
 * playlist is built in onCreate from resource arrays, or requested from
 * Audio595881_PlaylistManager, whose local broadcasts replace the playlist field, hand it to the
 * audio service through applyPlaylistToService and redraw the list. Audio service broadcasts and a
 * one-second polling runnable keep the seek bar, times, title, play/pause buttons and the
 * paused-time blink current, while CacheSyncTask reconciles cache entries with the playlist off
 * the main thread. onStart binds both services and registers the receivers; onStop saves, unbinds
 * and unregisters them, so most callbacks null-check audioService, cacheService and playlist
 * because they can arrive in any order. Shuffle and repeat modes live in shared preferences and
 * are copied into both the local and the service playlists.
 */
package com.dev.app.pro.halim.hafize;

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
import android.os.Build;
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
import java.util.ArrayList;

public class Audio595881 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Background pass that brings the cache service's per-track entries in line with the playlist,
     * the cache preferences and the player's state. syncCache sets activity and then calls
     * execute; doInBackground runs on a worker thread and returns a Boolean saying whether any
     * entry was written, and onPostExecute, on the main thread, redraws the list only in that
     * case.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute; the worker reads playlist, cacheService and
         * audioService through it, so a null here would fail on the first access.
         */
        Audio595881 activity;
        
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean built at the end of doInBackground; combined with the
            // cancel flag so only a finished run that wrote something triggers a redraw.
            Boolean propagate = (Boolean)result;
            boolean refresh = !isCancelled() && propagate;
            
            if (refresh) {
                // recyclerView is assigned in onCreate, but the check keeps a late result from
                // failing if the list has no view or no adapter yet.
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        
        @Override
        protected final Object doInBackground(Object[] objects) {
            // Becomes true on every write to the cache service, so the list is redrawn only when a
            // row's status or retained flag could have changed.
            boolean changed = false;

            // Both the playlist and the cache service are needed; if either is missing the run
            // writes nothing and reports false.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Both preferences are read once per run, so a change mid-run is picked up by the
                // next syncCache call.
                boolean setRetained = AudioPrefs.isCacheEnabled();
                boolean autoDownload = AudioPrefs.isAutoDownloadEnabled();

                // With the audio service bound, the pass also sets playing, streaming, paused and
                // stopped statuses; without it only the retained and downloaded states are
                // reconciled in the second loop.
                if (activity.audioService != null) {
                    // alreadyPlaying is true only when the service holds this same playlist;
                    // otherwise AudioItem.empty() is what each row is compared against, and
                    // isCurrent is acted on only together with alreadyPlaying.
                    boolean alreadyPlaying = activity.playlist.isSamePlaylist(activity.audioService.getCurrentPlaylist());
                    AudioItem currentItem = ((alreadyPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    // The size is taken once before the loop, so the loop bound does not follow a
                    // playlist replaced by a broadcast while the task runs.
                    final int i_max = activity.playlist.size();
                    for (int i = 0; i < i_max; i++) {
                        // Checked per track so that cancel(true) from syncCache or onStop stops a
                        // stale run part-way through instead of writing old decisions.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            // The track URI is the key the cache service uses for every lookup and
                            // write below.
                            String id = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);

                            // Tracks the cache service has never seen are skipped for the
                            // retention and status rules and only reach the now-playing block
                            // below.
                            if (activity.cacheService.isAvailable(id)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(id);

                                if (cacheItem.retained) {
                                    // Retained, but the cached file may be gone
                                    if (!(setRetained && activity.hasCacheFile(cacheItem.filePath))) {
                                        activity.cacheService.setRetained(id, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unretained entry is promoted to retained
                                    // when caching is on and the file is present, and is reset to
                                    // NONE otherwise; either way its row changes.
                                    if (setRetained && activity.hasCacheFile(cacheItem.filePath)) {
                                        activity.cacheService.setRetained(id, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(id, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // With auto download on, a QUEUED remote track is handed to the
                                // download queue again; local files and live streams have nothing
                                // to download.
                                if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isRemote() && (!audioItem.trackType.isLiveStream())) {
                                        activity.cacheService.enqueueDownload(audioItem.uri);
                                    }
                                }
                                else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                        && (!alreadyPlaying || !isCurrent)) {
                                    activity.cacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The row under the player takes its status from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and no
                            // write otherwise.
                            if (alreadyPlaying && isCurrent) {
                                // The item is the one the player is on
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(id, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(id, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(id, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Runs when no audio service is bound, so only retention and downloaded states
                    // are reconciled and no playback statuses are touched.
                    final int i_max = activity.playlist.size();
                    for (int i = 0; i < i_max; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String id = audioItem.uri;

                            if (activity.cacheService.isAvailable(id)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(id);

                                if (cacheItem.retained) {
                                    // Retained with the file present and caching enabled is
                                    // already correct; continue skips the changed flag for this
                                    // row.
                                    if (setRetained && activity.hasCacheFile(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setRetained(id, false);
                                }
                                else {
                                    // Only DOWNLOADED entries need a decision here; entries in any
                                    // other state are left alone and do not count as changed.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (setRetained && activity.hasCacheFile(cacheItem.filePath)) {
                                        activity.cacheService.setRetained(id, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(id, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached only after one of the writes above, so changed marks a
                                // real update.
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // Boxed because the raw AsyncTask hands its result to onPostExecute as an Object.
            return new Boolean(changed);
        }
    }

    /**
     * Receives the audio service's local broadcasts, registered in onStart and removed in onStop,
     * and mirrors playback state into the controls and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String       action         = intent.getAction();
            AudioService.PlayerState playerState;
            
            // Broadcasts about another playlist are ignored, so the controls keep showing this
            // list's idle state while another list plays.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            
            if ("com.dev.app.pro.halim.hafize.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateString = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.STATE");
                intent.getIntExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or is not a PlayerState name, so
                // the sender must put one of the enum names in this extra.
                playerState = AudioService.PlayerState.valueOf(playerStateString);
                
                switch (playerState) {
                case Stopped:
                    // onStop sets seekBar to null, so it is looked up again here before being
                    // reset to zero.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlink();
                    
                    // The title is cleared on stop unless it already shows the no-track text,
                    // which is kept.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                
                case Preparing:
                    if (audioService != null) {
                        // While preparing, the title comes from the service and the pause button
                        // is shown at once, before playback starts.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                
                case Playing:
                    // refreshPlayerUi reloads the duration and position and restarts the
                    // one-second position poll, which stops itself once playback is no longer
                    // running.
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;
                
                case Paused:
                    updatePlayPauseButtons(false);

                    // On pause the current time blinks until stopBlink is called by a later state
                    // or by refreshPlayerUi.
                    if (blinkTask != null) {
                        blinkTask.start();
                    }

                    break;

                default:
                    break;
                }
                
                // Every state change redraws the list so the row icons for playing, paused or
                // stopped follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dev.app.pro.halim.hafize.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in the same units as the seek bar's max, which
                    // refreshPlayerUi sets from getDuration.
                    final int position = intent.getIntExtra("com.dev.app.pro.halim.hafize.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            }
            else if ("com.dev.app.pro.halim.hafize.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.NOW_PLAYING_TEXT");
                
                // An empty title becomes the no-track text; a non-empty one is blanked instead
                // when the player is stopped and the title line currently shows something else.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        title = "";
                    }
                }
                
                setTrackTitle(title);
            }
            else if ("com.dev.app.pro.halim.hafize.broadcast.TRACK_CHANGED".equals(action)) {
            } 
            else if ("com.dev.app.pro.halim.hafize.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a broadcast with no message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.ERROR_MESSAGE");
                
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts; it is registered in onStart
     * and removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if ("com.dev.app.pro.halim.hafize.SetRingtoneService.RINGTONE_SET".equals(act)) {
            }
            else if ("com.dev.app.pro.halim.hafize.SetRingtoneService.ERROR".equals(act)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results for the LOAD, EXPAND and SAVE requests this activity
     * starts, and swaps in the playlist the manager holds.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if ("com.dev.app.pro.halim.hafize.Audio595881.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(act)) {
                // Worked out against the old playlist before it is replaced: the new list is
                // pushed to the service only when the service has no list or is on this same one,
                // so a different playing list is left alone.
                boolean restartPlaying = (audioService != null) && ((audioService.getCurrentPlaylist() == null) || audioService.getCurrentPlaylist().isSamePlaylist(playlist));
                // The modes are read from preferences before the swap so the loaded list takes the
                // user's current shuffle and repeat settings rather than those it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the loaded list over through its static current playlist, not
                // through the intent.
                Playlist newPlaylist = Audio595881_PlaylistManager.getCurrentPlaylist();
                
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // The service gets the list first so the track index and player state are
                    // carried over before the list view and icons are redrawn from it.
                    applyPlaylistToService(playlist);
                    
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    
                    // A loaded list is written back through the manager straight away.
                    savePlaylist();
                    
                    // startTrackIndex is reset whenever the service gets a list from here, so a
                    // track the player was waiting to play from another list is not started.
                    if (restartPlaying) {
                        audioService.setPlaylist(playlist);
                        // startTrackIndex is reset each time this activity hands the service a
                        // list.
                        audioService.startTrackIndex = 0;
                    }

                    refreshPlayerUi();

                    // If the list just loaded is the one the service has paused on, the time blink
                    // is resumed.
                    if ((audioService != null) && (isPlayingThisPlaylist())) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            }
            else if ("com.dev.app.pro.halim.hafize.Audio595881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(act)) {
                // Switch to actually downloading the playlist
                expandPlaylist();
            }
            else if ("com.dev.app.pro.halim.hafize.Audio595881.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(act)) {
                // Same swap as for a loaded list, without a save here, because expandPlaylist
                // already asks the manager to save after expanding.
                boolean restartPlaying = (audioService != null) && ((audioService.getCurrentPlaylist() == null) || audioService.getCurrentPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio595881_PlaylistManager.getCurrentPlaylist();
                
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    applyPlaylistToService(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    
                    if (restartPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                }
                
                // The refresh spinner stops even when the manager returned no list, so a failed
                // expand does not leave it turning.
                stopRefreshAnimation();
            }
            else if ("com.dev.app.pro.halim.hafize.Audio595881.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(act)) {
            }
            else if ("com.dev.app.pro.halim.hafize.Audio595881.PlaylistManager.broadcast.ERROR".equals(act)) {
                // valueOf throws on a status string that is not a PlaylistStatus name.
                String statusString = intent.getStringExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.STATUS");
                
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    
                    switch (status) {
                    case ERROR_LOADING:
                        break;
                    
                    case ERROR_EXPANDING:
                        // Only the expand error stops the spinner, since expanding is what starts
                        // it.
                        stopRefreshAnimation();
                        break;
                    
                    case ERROR_SAVING:
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    // Information for saving the state of the Track Info dialog box
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True from showTrackInfo until the dialog's OK or cancel; it is saved and restored so a
     * recreated activity shows the dialog again.
     */
    boolean showingTrackInfo;
    
    /**
     * Track whose info the progress dialog is fetching; it is saved as a parcelable, so onCreate
     * and onPrepareDialog can restart the fetch after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask pendingTask;
    
    // Stream URL that could not be read, kept across recreation
    volatile String lastBadUrl;
    
    /**
     * At most one sync run is live; syncCache cancels the previous one before starting another,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * -1 until onCreate fills it; later passed to AppNames.getAppName for the fallback share text.
     */
    int accentColor = -1;
    /**
     * Set when the track resources contain expandable entries; such lists go through the playlist
     * manager and show the refresh action.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When set and no autoPlayTrack is waiting, track 0 is played once the list and the service
     * are both available; cleared after use.
     */
    private boolean refreshPending;
    private Playlist playlist;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is
     * consumed once by refreshList or the service connection.
     */
    private int autoPlayTrack = -1;
    /**
     * These flags decide which items onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneEnabled = true;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    private SetRingtoneReceiver ringtoneReceiver;
    
    /**
     * Action code (1 ringtone, 2 notification, 3 alarm) and track remembered across permission
     * prompts and the settings screen; -1 means nothing is waiting.
     */
    private int pendingPermission = -1;
    /**
     * Request code for the write-settings screen, kept apart from the codes 1 to 3 used for
     * runtime permission requests.
     */
    private static final int WRITE_SETTINGS_REQUEST                    = 50;
    private int pendingTrackIndex = -1;
    

    /**
     * Gives "audio_event".
     */
    private static String getEventName() { return ("Audio".toLowerCase() + "_event"); }

    private static boolean defaultFlag = true;
    private static AndromoActivity.AndromoParentChecker parentLookup = new AndromoActivity.AndromoParentChecker();
    
    private AudioService audioService;
    /**
     * serviceBound is set on connection; serviceBinding is set when bindService is called, so
     * onStart does not bind again while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    
    /**
     * Read from the podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private ServiceConnection audioConnection = 
            new ServiceConnection(){
                @Override
                public final void onServiceConnected(ComponentName name, IBinder service) {
                    // The binder holds a reference to the service; get() can give null, which the
                    // checks below allow for.
                    audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
                    serviceBound = true;

                    // The player controls are refreshed first so the seek bar and buttons reflect
                    // the bound service before the playlist is reconciled.
                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                                if (blinkTask != null) {
                                    blinkTask.start();
                                }
                            }
                        }
                    }
                    
                    if (playlist != null) {
                        if (audioService != null) {
                            Playlist remotePlaylist = audioService.getCurrentPlaylist();

                            // A non-empty list already in the service wins if it is this playlist:
                            // the activity adopts that object so both sides share one current
                            // index and state; a different non-empty list is left as it is.
                            if ((remotePlaylist != null) && (remotePlaylist.size() != 0)) {
                                // Playlist already loaded in the service
                                if (playlist.isSamePlaylist(remotePlaylist)) {
                                    playlist = remotePlaylist;
                                    audioService.startTrackIndex = 0;
                                    audioService.setAutoPlay(false);

                                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.setPlaylist(remotePlaylist);
                                    }
                                }
                            }
                            else {
                                // Local one is good, so update the AudioService to use its details.
                                audioService.setPlaylist(playlist);
                                audioService.startTrackIndex = 0;
                                audioService.setAutoPlay(false);
                            }

                            // A pending autoPlayTrack takes precedence over refreshPending, and
                            // both are cleared so neither fires again on a later reconnect.
                            if (autoPlayTrack >= 0) {
                                playTrackAt(autoPlayTrack);
                                autoPlayTrack  = -1;
                                refreshPending = false;
                            }
                            else if (refreshPending) {
                                playTrackAt(0);
                                refreshPending = false;
                            }
                        }
                    }

                    // These always have to be called because we may have used the saved playlist
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                }
             
                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    // Only the bound flag is cleared; audioService keeps its last value until
                    // onDestroy.
                    serviceBound = false;
                }
            };
            
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheController cacheRequest;
    private ServiceConnection cacheConnection = 
            new ServiceConnection(){
                @Override
                public final void onServiceConnected(ComponentName name, IBinder service) {
                    // Same binder pattern as the audio connection; the service reference is used
                    // without a null check here.
                    cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                    cacheBound = true;

                    // The shared cache file is selected first and this activity's own cache file
                    // merged into it; only then does syncCache reconcile the playlist against the
                    // result.
                    cacheService.switchCache("audio_cache.dat");
                    cacheService.loadAndMerge("Audio595881_cache.dat");
                    syncCache();
                }
             
                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    cacheBound = false;
                    // Dropped with the connection so nothing keeps a request tied to the lost
                    // service.
                    cacheRequest = null;
                }
            };
    
    private AudioServiceReceiver   audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private int toolbarColor;
    private String statusText;
    /**
     * Both are replaced in applyThemeColors: normalColor for the main controls, activeColor for
     * the shuffle and repeat indicators.
     */
    private int normalColor = 0xdfffffff;
    private int activeColor = 0xdfffffff;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private MenuItem refreshMenuItem;
    private boolean refreshNeeded;
    private boolean progressPending;
    /**
     * Display rotation taken in onCreate; -1 until then.
     */
    private int rotation = -1;

    private boolean blinkVisible = false;
    /**
     * Each tick flips the current time's visibility; stopBlink stops the timer and leaves the time
     * visible so it never stays hidden.
     */
    private BlinkTimer blinkTask =
            new BlinkTimer(new Runnable(){
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(((blinkVisible) ? TextView.VISIBLE : TextView.INVISIBLE));
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    
    /**
     * Created on the main thread, so runnables posted to it from the fetch callbacks run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the playback position once a second; it reschedules itself only while the service is
     * playing, so a pause or stop ends the loop until refreshPlayerUi starts it again.
     */
    private Runnable progressRunnable =
            new Runnable(){
                @Override
                public final void run() {
                    if ((audioService != null) && (seekBar != null)) {
                        int currentPosition = audioService.getCurrentPosition();
                        // getCurrentPosition gives -1 when there is no position, which is shown as
                        // 0:00.
                        if (currentPosition != -1) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                        }
                        else {
                            seekBar.setProgress(currentPosition);
                            setCurrentTimeText("0:00");
                        }
                    
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000);
                        }
                    }
                }
            };
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio595881_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean isToolbarEnabled() { return true; }
    
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // A swatch of -1 means no colour was found; the controls bar then keeps its background,
        // but the text and icon colours are still applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout)Audio595881.this.findViewById(R.id.music_controls);
            if (musicControls != null) { musicControls.setBackgroundColor(toolbarColor); }
        }
        
        applyThemeColors(titleColor);
    }
    
    /**
     * Picks the control colours from the toolbar's title colour: white means the icon colour of
     * the toolbar theme is used, any other colour is used as it is. The indicators get
     * ThemeUtils.getDimmedIconColor of that colour, or the same colour when the theme attribute is
     * missing.
     */
    private void applyThemeColors(int lightColor) {
        if (lightColor == Color.WHITE) {
            int toolbarStyle = ThemeUtils.getResourceIdFromAttr(Audio595881.this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                int darkColor = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(Audio595881.this, toolbarStyle));
                normalColor = darkColor;
            }
        }
        else {
            normalColor = lightColor;
        }
        
        // activeColor starts equal to normalColor so it has a value when the toolbar theme
        // attribute is 0.
        activeColor = normalColor;
        
        int toolbarStyle = ThemeUtils.getResourceIdFromAttr(Audio595881.this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            Context toolbarContext = ThemeUtils.createThemedContext(Audio595881.this, toolbarStyle);

            activeColor = ThemeUtils.getDimmedIconColor(toolbarContext, normalColor);
        }
        
        ImageView playButton = (ImageView)Audio595881.this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView stopButton = (ImageView)Audio595881.this.findViewById(R.id.pause);
        if (stopButton != null) {
            stopButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)Audio595881.this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(normalColor);
        }
        TextView currentView = (TextView)Audio595881.this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(normalColor);
        }
        ImageView prevButton = (ImageView)Audio595881.this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)Audio595881.this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView shuffleButton = (ImageView)Audio595881.this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView repeatButton = (ImageView)Audio595881.this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)Audio595881.this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(normalColor);
        }
    }
    /**
     * The view is looked up once and kept; onStop does not clear it, unlike the title view and
     * seek bar.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    /**
     * Does nothing until the current time view has been found, because the visibility reset needs
     * it.
     */
    private void stopBlink() {
        if (blinkTask != null) {
            if (currentTimeView != null)
            {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);              
            }
        }
    }
    
    /**
     * Called when a metadata fetch finishes, possibly off the main thread, so the work is posted
     * to the handler. Pending fields are cleared first so a cancel arriving later has nothing to
     * cancel. The progress dialog is removed, the fields onPrepareDialog reads are filled, and the
     * info dialog is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata) {
        pendingTask = null;
        pendingItem  = null;
        
        if (handler != null) {
            handler.post(
                new Runnable(){ 
                    @Override
                    public final void run() {
                        String separator = System.getProperty("line.separator");
                        
                        removeDialog(3);
                        
                        // metadata is compared by identity with the empty instance, so only that
                        // object or null counts as no metadata.
                        if ((metadata == null) || (metadata == ShoutcastMetadata.empty())) {
                            trackInfoTitle     = audioItem.title;
                            trackInfoShoutcast = "";
                        }
                        else {
                            // With stream metadata the title reads as the track title, a blank
                            // line, then the stream's title, for example "Radio", blank line,
                            // "Song"; an empty stream title leaves just the track title.
                            trackInfoTitle = (metadata.getTitle().length() > 0) ? audioItem.title + separator + separator + metadata.getTitle() : audioItem.title;
                            
                            StringBuilder buffer = new StringBuilder();
                            
                            // Non-zero status is shown as online; the listener counts and bitrate
                            // are formatted into string resources, one per line.
                            buffer.append((metadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                            buffer.append(separator);
                            buffer.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                            buffer.append(separator);
                            buffer.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                            buffer.append(separator);
                            buffer.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                            buffer.append(separator);
                            buffer.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                            trackInfoShoutcast = buffer.toString();
                        }
                        
                        trackInfoDescription = audioItem.description;
                        // Artist, album and year are blanked so onPrepareDialog hides those rows;
                        // the scroll position restarts at the top.
                        trackInfoArtist    = "";
                        trackInfoAlbum    = "";
                        trackInfoYear    = "";
                        trackInfoScrollY = 0;
                        
                        showingTrackInfo = true;
                        showDialog(2);
                        isNewUrl(audioItem.uri);
                    }
                }
            );
        }
    }
    
    /**
     * SHUFFLE is drawn in normalColor and every other mode in activeColor, so the colour shows
     * whether shuffling is on.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int iconColor;
            
            switch (mode) {
            default:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                iconColor = activeColor;
                shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            
            case SHUFFLE:
                iconColor = normalColor;
                shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    /**
     * Applies the mode to the local list and to the service's list. In SHUFFLE the local list is
     * reshuffled, and the service list only when its order still differs from the local one, so a
     * single shared object is not shuffled twice. The mode is committed to PLAYLIST_MODE, which
     * getShuffleMode reads.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        final Playlist servicePlaylist = (audioService != null) ? audioService.getCurrentPlaylist() : null;
        if (servicePlaylist != null) {
            boolean shuffleServicePlaylist = true;
            
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    shuffleServicePlaylist = !servicePlaylist.hasSameOrder(playlist);
                }
                if (shuffleServicePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIcon(mode);
        
        SharedPreferences userPrefs = getPrefs();
        if (userPrefs != null) {
            SharedPreferences.Editor prefsChanger = userPrefs.edit();
            if (prefsChanger != null) {
                prefsChanger.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so an immediate getShuffleMode call sees the new
                // mode.
                prefsChanger.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }
    
    /**
     * ONE_TRACK gets the repeat-one drawable; ONE_TRACK and ALL_TRACKS are drawn in normalColor
     * and OFF and other modes in activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int iconColor;
            
            switch (mode) {
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iconColor = activeColor;
                repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                iconColor = normalColor;
                repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.getColorFromAttr(Audio595881.this, R.attr.colorPrimary));
                iconColor = normalColor;
                repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    /**
     * Sets the mode on the service first, then on the local list, then redraws the icon and
     * commits it under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        
        updateRepeatIcon(mode);

        SharedPreferences userPrefs = getPrefs();
        if (userPrefs != null) {
            SharedPreferences.Editor prefsChanger = userPrefs.edit();
            if (prefsChanger != null) {
                prefsChanger.putString("REPEAT_MODE", mode.name());
                prefsChanger.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean actionIsPause) {
        // Pause is shown only while this activity's list is the one in the service; exactly one of
        // the two buttons is visible afterwards.
        actionIsPause = (actionIsPause && (isPlayingThisPlaylist()));

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (actionIsPause) {
                playButton.setVisibility(ImageButton.GONE);
            }
            else {
                playButton.setVisibility(ImageButton.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (actionIsPause) {
                pauseButton.setVisibility(ImageButton.VISIBLE);
            }
            else {
                pauseButton.setVisibility(ImageButton.GONE);
            }
        }
    }
    /**
     * One Toast is reused, so a second message replaces the first instead of queuing behind it;
     * null or empty messages are dropped.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        Playlist refPlayList = playlist;
        if ((refPlayList != null) && (refPlayList.isValidIndex(index))) {
            AudioItem item = refPlayList.getItem(index);
            
            if (item != null) {
                menu.setHeaderTitle(item.title);
                
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onPlaylistItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds share text from the item's fields and wraps it in the listening_to string. Example:
     * title "Song", artist "A", year "2000" gives "Song (A, 2000)"; album "B" alone gives "Song
     * (B)". A shareable URI is appended after a space, and an item with no title falls back to its
     * URI.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String message = "";
        
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            boolean hasArtist = ((item.artist != null) && (item.artist.length() > 0));
            boolean hasAlbum  = ((item.album != null) && (item.album.length() > 0));
            boolean hasYear   = ((item.year != null) && (item.year.length() > 0));
            StringBuilder buffer;
            String title;
            
            title = item.title;
            
            if (hasArtist || hasAlbum || hasYear) {
                title += " (";
                if (hasArtist) {
                    title += item.artist;
                    if (hasAlbum) {
                        title += ", " + item.album;
                    }
                    if (hasYear) {
                        buffer = new StringBuilder();
                        buffer.append(title);
                        buffer.append(", ");
                        buffer.append(item.year);
                        title = buffer.toString();
                    }
                }
                else {
                    if (hasAlbum) {
                        title += item.album;
                        if (hasYear) {
                            buffer = new StringBuilder();
                            buffer.append(title);
                            buffer.append(", ");
                            buffer.append(item.year);
                            title = buffer.toString();
                        }
                    }
                    else if (hasYear) {
                        buffer = new StringBuilder();
                        buffer.append(title);
                        buffer.append(item.year);
                        title = buffer.toString();
                    }
                }
                title += ")";
            }

            boolean isWebLink = item.hasShareableUri();
            
            if (isWebLink) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }
            
            message = title;
        }
        else {
            if (item != null) {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    message = item.uri;
                }
            }
        }
        
        return getString(R.string.listening_to, message);
    }
    
    /**
     * Places a playlist shell with this list's id, modes and owner in the manager's static slot,
     * then asks the manager to expand it from the track resource arrays. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, and the refresh spinner starts now or
     * once the menu exists.
     */
    private void expandPlaylist() {
        final Intent expand = new Intent("com.dev.app.pro.halim.hafize.Audio595881.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio595881_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the list built directly in onCreate.
        builder.id = "Audio595881/playlist_1030397_532887_595881";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        
        Audio595881_PlaylistManager.setCurrentPlaylist(builder.build());
        expand.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILES_RES_ID", R.array.Audio595881_track_files);
        expand.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio595881_track_titles);
        expand.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio595881_track_descriptions);
        expand.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio595881_track_types);
        expand.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME", "Audio595881_playlist.json");
        // The manager saves after expanding, which is why the expanded handler does not call
        // savePlaylist.
        expand.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expand);
        
        updateRefreshAction();
    }
    /**
     * Returns early until onCreate has set the recycler view. The adapter is created once and then
     * given each new list; afterwards the cache is resynced and the scroll position saved by
     * savePlaylistState is restored.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio595881));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        syncCache();

        SharedPreferences userPrefs = getPreferences(MODE_PRIVATE);
        if (userPrefs != null) {
            int listIndex = userPrefs.getInt("listIndex", 0);
            
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        
        // A waiting track is played only if the service is stopped, or paused on a different list,
        // so a playing or paused track of this list is not restarted.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                Playlist remotePlaylist = audioService.getCurrentPlaylist();
                
                boolean   notCurrent = (!playlist.isSamePlaylist(remotePlaylist));
                
                // Example: autoPlayTrack 3 with the service paused on another list plays track 3
                // here; with the service playing anything it is dropped unplayed.
                if (audioService.isStopped() || (audioService.isPaused() && (notCurrent))) {
                    playTrackAt(autoPlayTrack);
                }
                
                autoPlayTrack = -1;
            }
            else if (refreshPending) {
                Playlist remotePlaylist = audioService.getCurrentPlaylist();
                
                boolean   notCurrent = (!playlist.isSamePlaylist(remotePlaylist));
                
                if (audioService.isStopped() || (audioService.isPaused() && (notCurrent))) {
                    playTrackAt(0);
                }
            }
            else {
                // Nothing was waiting, so refreshPending is left as it is.
                return;
            }
            
            refreshPending = false;
        }
    }

    /**
     * Reconciles the cache service's entries for this playlist (CacheSyncTask), once both are here.
     */
    private void syncCache() {
        // A run already in progress is cancelled first so two passes never write the same entries
        // at once.
        if ((cacheService != null) && (playlist != null)) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Shuffle and repeat modes are kept in this named file, apart from getPreferences, which holds
     * the list scroll position and track state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dev.app.pro.halim.hafize.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Reads REPEAT_MODE, defaulting to OFF; valueOf throws on a stored name that is not a
     * RepeatMode. The playlist and service fallbacks are reached only when the preferences object
     * is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        
        SharedPreferences userPrefs = getPrefs();
        
        if (userPrefs != null) {
            mode = Playlist.RepeatMode.valueOf(userPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        
        if (mode == null) {
            mode = Playlist.RepeatMode.OFF;
            
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                }
            }
        }
        
        return mode;
    }
    /**
     * Same pattern for PLAYLIST_MODE with SEQUENTIAL as default; setShuffleMode writes the value
     * this reads.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        
        SharedPreferences userPrefs = getPrefs();

        if (userPrefs != null) {
            mode = Playlist.ShuffleMode.valueOf(userPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        
        if (mode == null) {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                }
            }
        }
        
        return mode;
    }
    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), plus the list's
     * player state and current index, so refreshList can scroll back to the same row.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences userPrefs = getPreferences(MODE_PRIVATE);
            if (userPrefs != null) {
                SharedPreferences.Editor prefsChanger = userPrefs.edit();
                if (prefsChanger != null) {
                    prefsChanger.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        prefsChanger.putString("playerState", playlist.playerState.name());
                        prefsChanger.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsChanger.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the service's current list is this same playlist; many
     * controls and receivers act only under this check.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getCurrentPlaylist())));
    }

    /**
     * A null or empty name gives false without touching the disk. Otherwise the cached copy, whose
     * full path CacheItem.filePath holds, must exist as a file.
     */
    private boolean hasCacheFile(String fileName) {
        // A missing cache service also gives false, so CacheSyncTask then treats every cached file
        // as gone.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(fileName).exists();
    }

    // Hands a newly loaded playlist to the audio service, keeping its current track
    private void applyPlaylistToService(Playlist newList) {
        // Does nothing until both the service and the new list exist.
        if ((audioService != null) && (newList != null)) {
            Playlist audioServiceList = audioService.getCurrentPlaylist();
            
            if (audioServiceList != null) {
                Playlist.trace();
                
                // The receivers assign the new list to playlist before calling this, so this
                // compares the service list with newList. A service on some other playlist keeps
                // it and nothing is handed over.
                if (!audioServiceList.isEqualTo(playlist)) {
                    if (!audioServiceList.isSamePlaylist(newList)) {
                        return;
                    }

                    // Restore track position
                    int currentTrack = audioServiceList.getCurrentIndex();
                    
                    // The service list's own index is trusted only if it still points at the
                    // service's current item; otherwise the item is looked up in newList, first as
                    // the same item and then by URI.
                    if ((currentTrack == -1) || (!AudioItem.areSameTrack(audioServiceList.getItem(currentTrack), audioService.getCurrentItem()))) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // Example: the service list's index is 4 but its current item sits at
                            // 2 in the expanded list, so newList continues at index 2.
                            currentTrack = newList.indexOfItem(audioItem);
                            if (currentTrack == -1) {
                                currentTrack = newList.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    
                    // An index of -1, or one outside newList, leaves newList's own current index.
                    if (newList.isValidIndex(currentTrack)) {
                        newList.setCurrentIndex(currentTrack);
                    }
                }
                
                // The player state is copied so the new list's rows show the same playing or
                // paused status.
                newList.playerState = audioService.getPlayerState();
            }
            
            audioService.setPlaylist(newList);
            audioService.startTrackIndex = 0;
        }
    }

    private boolean canWriteSettings() {
        // Before Android M the permission is granted at install time; from M on
        // Settings.System.canWrite decides.
        boolean hasWriteSettings = android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        if (!hasWriteSettings) {
            hasWriteSettings = Settings.System.canWrite(this);
        }
        return hasWriteSettings;
    }
    
    private boolean hasTelephony() {
        // A device is counted as a phone unless the TelephonyManager reports PHONE_TYPE_NONE; a
        // null manager also counts as a phone.
        boolean returnValue = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                returnValue = false;
            }
        }
        return returnValue;
    }
    /**
     * If the menu is not built yet, progressPending makes onCreateOptionsMenu start the spinner
     * later.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        
        progressPending = false;
    }
    /**
     * Looks the seek bar up again on each call, since onStop clears it. Two paths: this list is in
     * the service, so the bar is enabled and filled from it; or it is not, so every control is
     * reset to the idle state.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)Audio595881.this.findViewById(R.id.seekbar);
        
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                
                if (audioService.hasCurrentTrack()) {
                    int max = audioService.getDuration();
                    
                    // The seek bar's max is the track duration, so positions from the service and
                    // from the POSITION_CHANGED broadcast fit its range directly.
                    seekBar.setMax(max);
                    
                    // The title is replaced only when it is empty or shows the no-track text, so
                    // an error or stream title already shown is kept.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String text;
                    
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        text = TimeFormatter.formatTime(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    
                    int timeTotal = audioService.getDuration();
                    if (timeTotal != -1) {
                        text = TimeFormatter.formatTime(timeTotal);
                    }
                    else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);

                    // The one-second poll is started only while playing; it stops itself when
                    // playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                
                // The listener is set on every refresh; only user drags seek, and only while this
                // list is in the service, so programmatic setProgress calls never seek.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar bar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar bar) {
                        }
                    }
                );
                
                // This point is reached only with audioService non-null, checked above.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                
                stopBlink();

                // recyclerView is set in onCreate before this can run; the list is redrawn so rows
                // drop their playing marks.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * statusText mirrors the title text; other methods compare it with the no-track text and it is
     * saved in the instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        
        if (trackTitleView == null) {
            trackTitleView = (TextView)Audio595881.this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    /**
     * The manager reads the list from its static slot, so it is set before the SAVE service
     * request starts; the reply comes as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dev.app.pro.halim.hafize.Audio595881.PlaylistManager.action.SAVE", null, this, Audio595881_PlaylistManager.class);
        saveIntent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME", "Audio595881_playlist.json");
        Audio595881_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Dialog 2 is track info and dialog 3 is the fetching progress; the activity keeps each
     * created dialog and calls onPrepareDialog on every show, while removeDialog discards one so
     * it is created fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(Audio595881.this).inflate(R.layout.audio_track_info, null);
            
            return new AlertDialog.Builder(Audio595881.this).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both ways of closing clear showingTrackInfo so the dialog is not shown
                        // again after recreation.
                        showingTrackInfo  = false;
                    }
                }
            ).setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo  = false;
                    }
                }
            ).create();

        case 3:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(
              new DialogInterface.OnCancelListener(){
                  @Override
                  public void onCancel(DialogInterface dialog) {
                      // Cancelling the progress dialog cancels the fetch and clears the pending
                      // item, so a late result finds nothing waiting.
                      if (pendingTask != null) {
                          pendingTask.cancel(true);

                          pendingTask = null;
                          pendingItem = null;

                          removeDialog(3);
                      }
                  }
              }
            );
            return dialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
            // Each section follows one rule: a non-empty value shows its heading, divider and
            // text, an empty one hides all three.
            if (showingTrackInfo) {
                if (trackInfoView != null)
                {
                    TextView      textField;
                    View heading;
                    View line;
                    
                    textField = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textField != null) {
                        // An empty title still shows a row, with the track_has_no_title text.
                        textField.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    heading  = trackInfoView.findViewById(R.id.artist_heading);
                    line  = trackInfoView.findViewById(R.id.artist_line);
                    textField = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (textField != null) {
                            textField.setText(trackInfoArtist);
                            textField.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (textField != null) {
                            textField.setVisibility(View.GONE);
                        }
                    }

                    heading  = trackInfoView.findViewById(R.id.album_heading);
                    line  = trackInfoView.findViewById(R.id.album_line);
                    textField = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (textField != null) {
                            textField.setText(trackInfoAlbum);
                            textField.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (textField != null) {
                            textField.setVisibility(View.GONE);
                        }
                    }

                    heading  = trackInfoView.findViewById(R.id.year_heading);
                    line  = trackInfoView.findViewById(R.id.year_line);
                    textField = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (textField != null) {
                            textField.setText(trackInfoYear);
                            textField.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (textField != null) {
                            textField.setVisibility(View.GONE);
                        }
                    }

                    heading  = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line  = trackInfoView.findViewById(R.id.shoutcast_line);
                    textField = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (textField != null) {
                            textField.setText(trackInfoShoutcast);
                            textField.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (textField != null) {
                            textField.setVisibility(View.GONE);
                        }
                    }

                    heading  = trackInfoView.findViewById(R.id.description_heading);
                    line  = trackInfoView.findViewById(R.id.description_line);
                    textField = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (textField != null) {
                            textField.setText(trackInfoDescription);
                            textField.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after layout; an earlier scrollTo
                                // would have no content height to move within.
                                scrollView.post(
                                    new Runnable(){ 
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                );
                            }
                        }
                    }
                    else
                    {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (textField != null) {
                            textField.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            
        case 3:
            // Runs on each show of the progress dialog, including one restored with pendingItem
            // after recreation, and starts the fetch that ends in showTrackInfo.
            final AudioItem audioItem = pendingItem;

            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    // Live streams fetch a status page unless their URL equals lastBadUrl, in
                    // which case the dialog opens at once with empty metadata.
                    if (isNewUrl(audioItem.uri)) {
                        pendingItem = audioItem;
                        
                        MetadataFetchTask fetcher = new MetadataFetchTask(new Audio595881_StatusPageCallback(this, audioItem));
                        pendingTask = fetcher;
                        fetcher.execute(new String[] { audioItem.uri });
                        return;
                    }

                    showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    return;
                }

                // Other tracks are read for tags: packaged assets through a file descriptor,
                // anything else through the stream task using the URI.
                pendingItem = audioItem;
                
                TrackInfoListener watcher = new Audio595881_TrackInfoCallback(this, audioItem);
                
                if (audioItem.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(watcher);
                    pendingTask = task;

                    try {
                        final String fileName;
                        final String fromUri          = audioItem.uri;
                        // The playlist folder is prefixed when set, for example folder "sounds"
                        // and URI "a.mp3" open "sounds/a.mp3".
                        String folderName = playlist != null ? playlist.folder : null;
                        
                        if ((folderName == null) || ("".equals(folderName))) {
                            fileName = fromUri;
                        }
                        else {
                            fileName = folderName + '/' + fromUri;
                        }

                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
                        return;
                    }
                    catch (IOException e) {
                        // An asset that cannot be opened clears the pending fetch and removes the
                        // progress dialog; the info the item itself has is shown.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem  = null;
                        if (handler != null) {
                            handler.post(new Audio595881_ShowInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }

                StreamMetadataTask task = new StreamMetadataTask(watcher);
                pendingTask = task;
                task.execute(new String[] { audioItem.uri });
                return;
            }

            // No item is pending, for example after a cancel: the progress dialog is dismissed,
            // saying that no track info came.
            if (handler != null) {
                handler.post(new Audio595881_InfoFailedToast(this));
            }
            break;
        }
    }

    /**
     * True when the URL is non-null and differs from lastBadUrl; a null lastBadUrl makes every
     * non-null URL new.
     */
    private boolean isNewUrl(String url) {
        boolean isNew = true;
        
        return ((isNew) && (url != null) && (!url.equals(lastBadUrl)));
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Radio items in the submenus are checked from the stored modes each time the menu is
        // shown.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            
            if (subMenu != null) {
                MenuItem item = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        menuItem = menu.findItem(R.id.repeat_mode);
        
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int id;
                switch (mode) {
                default:
                // The default label falls through to OFF, so an unexpected mode checks the off
                // item.
                case OFF:        id = R.id.repeat_mode_off; break;
                case ONE_TRACK:  id = R.id.repeat_mode_single; break;
                case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Share is pinned to the action bar or removed by shareMenuEnabled. The refresh item exists
     * only for lists needing refresh and receives any spinner deferred by updateRefreshAction;
     * otherwise refreshMenuItem is nulled so the spinner methods skip it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handledHere = false;
        
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            if (progressPending) {
                updateRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            
            menu.removeItem(R.id.refresh);
        }
        
        handledHere = super.onCreateOptionsMenu(inflater, menu, false);
        
        return handledHere;
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item ID carries the track index set in onCreateItemContextMenu; -1 belongs to items
        // added elsewhere and goes to the superclass.
        int index = menuItem.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
        case 1:
            if (ringtoneEnabled) {
                // Setting a sound first needs write-settings access; without it the system
                // settings screen is requested and the action is retried in onActivityResult.
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, index);
                }
                else {
                    requestWriteSettingsPermission(1, index);
                }
            }
            return true;
        
        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, index);
                }
                else {
                    requestWriteSettingsPermission(2, index);
                }
            }
            return true;
        
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, index);
                }
                else {
                    requestWriteSettingsPermission(3, index);
                }
            }
            return true;
            
        case 4:
            if (shareEnabled) {
                Intent intent = null;
                Playlist refPlayList = playlist;
                if (refPlayList != null) {
                    AudioItem audioItem = refPlayList.getItem(index);
                    if (audioItem != null) {
                        // buildNowPlayingText wraps its text in the listening_to string, so the
                        // app-name fallback below covers only an empty result.
                        String message = buildNowPlayingText(audioItem);
                        
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to, AppNames.getAppName(this, accentColor));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            return true;
            
        case 6:
            // Track info starts by storing the item and showing the progress dialog;
            // onPrepareDialog then begins the fetch.
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                
                if (audioItem != null) {
                    audioItem.trackType.isLiveStream();

                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        
        case 11:  // Download
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);

                // Only remote, non-live tracks can be downloaded; other items fall through and the
                // menu still reports handled.
                if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.trackType.isLiveStream())) {
                    Intent serviceIntent        = null;

                    // Separate IDs from PendingIdGenerator keep the play and load PendingIntents
                    // from matching and replacing each other.
                    final int requestCode  = PendingIdGenerator.nextId();
                    final Playlist currentPlaylist = playlist;
                    final String  message  = audioItem.title;
                    
                    serviceIntent = new Intent("com.dev.app.pro.halim.hafize.audio.action.PLAY", null, this, AudioService.class);
                    serviceIntent.putExtra("com.dev.app.pro.halim.hafize.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);

                    if (currentPlaylist != null) {
                        serviceIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYLIST_ID", currentPlaylist.id);
                    }

                    serviceIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYLIST_MANAGER_PREFIX", Audio595881_PlaylistManager.getActionPrefix());

                    if ((message != null) && (!message.isEmpty())) {
                        serviceIntent.putExtra("com.dev.app.pro.halim.hafize.extra.TITLE", message);
                    }

                    final Intent loadIntent = Audio595881_PlaylistManager.createLoadIntent(this, "Audio595881_playlist.json");
                    // The load intent lets the service reload this list from its saved file when
                    // it handles the play request later.
                    serviceIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIdGenerator.nextId(), loadIntent, 0));
                    PendingIntent callbackIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

                    if (callbackIntent != null) {
                        if (cacheService != null) {
                            // The play request runs once the download finishes; without a bound
                            // cache service the same request goes to it by startService with
                            // AUTOPLAY set.
                            cacheService.download(audioItem.uri, false, true, callbackIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.dev.app.pro.halim.hafize.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY_INTENT", callbackIntent);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }

                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            return true;
        
        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);

                if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.trackType.isLiveStream())) {
                    if (cacheService != null) {
                        cacheService.enqueueDownload(audioItem.uri);
                    }
                    else {
                        Intent downloadIntent = new Intent("com.dev.app.pro.halim.hafize.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            return true;
        
        case 13:
            if ((playlist != null) && (cacheService != null)) {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            return true;
        
        case 14:  // Stream
        case 15:  // Play
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
            
        case 16:  // Pause
            if ((audioService != null) && (playlist != null)) {
                // Pause, stop and restart act only when the chosen row is the current track of the
                // list in the service.
                final boolean   isCurrent = ((playlist.isSamePlaylist(audioService.getCurrentPlaylist())) && (playlist.isCurrentIndex(index)));
                if (isCurrent) {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            return true;
            
        case 17:  // Stop
            if ((audioService != null) && (playlist != null)) {
                final boolean   isCurrent = ((playlist.isSamePlaylist(audioService.getCurrentPlaylist())) && (playlist.isCurrentIndex(index)));
                if (isCurrent) {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);
                    
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            return true;
            
        case 18:
            if ((audioService != null) && (playlist != null)) {
                boolean   changed    = false;
                
                // Restarting seeks the playing track to 0 and resets the cache's stored progress;
                // a row not playing only gets its progress reset, which needs the cache service.
                boolean   isCurrent  = ((playlist.isSamePlaylist(audioService.getCurrentPlaylist())) && (playlist.isCurrentIndex(index)));
                if (isCurrent) {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(index), 0);
                    }
                    changed = true;
                }
                else {
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(index), 0);
                        changed = true;
                    }
                }
                
                // The list is redrawn so the row's progress reflects the reset.
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
        
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);

                if ((audioItem != null)) {
                    // Without a bound cache service the delete is sent to it as a service intent
                    // instead.
                    if (cacheService != null) {
                        cacheService.deleteCache(audioItem.uri);
                    }
                    else {
                        Intent deleteIntent = new Intent("com.dev.app.pro.halim.hafize.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
            }
            return true;

        default:
            return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }
    
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledHere = false;
        
        int id = item.getItemId();
        switch (id) {
        case R.id.share:
            String text = "";

            // Share text comes from the service's now-playing text plus the shareable URI of its
            // current item; otherwise from this list's current item; and if both give nothing,
            // from the app name.
            if ((audioService != null) && (audioService.hasCurrentTrack())) {
                String title = audioService.getNowPlayingText();
                
                if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                    text = getString(R.string.listening_to, title);
                }
                
                AudioItem item1 = audioService.getCurrentItem();
                
                if ((item1 != null) && item1.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item1.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (text.length() == 0) {
                String appName = AppNames.getAppName(this, accentColor);
                text = getString(R.string.listening_to, appName);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handledHere = true;
            break;
        
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handledHere = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            
            handledHere = true;
            break;
            
        case R.id.shuffle_mode_on:
            // The shuffle items leave handledHere false, so the superclass also receives them and
            // its result decides the return value.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
            
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
            
        case R.id.repeat_mode_off:
            // The repeat items act only when a playlist exists; without one they pass to the
            // superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handledHere = true;
            }
            break;
            
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handledHere = true;
            }
            break;
            
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handledHere = true;
            }
            break;
            
        case R.id.refresh:
            // The scroll position is saved before expanding, since refreshList restores it when
            // the expanded list arrives.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handledHere = true;
            break;
        
        default:
            break;
        }
        
        if (!handledHere) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the dialog and track info fields, the refresh flags and the title text under keys that
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null)
            {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    // The scroll position is read from the live view, since trackInfoScrollY is
                    // only restored, not updated while scrolling.
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);

        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        savedInstanceState.putString("StatusText", statusText);
    }

/**
 * Called when the activity is first created. 
 */
@Override
public void onCreate(Bundle savedInstanceState) {
    // Order matters: the controls stub is inflated and wired before the list view is set up, saved
    // state is restored, and only then is the playlist loaded or built, so refreshList finds the
    // recycler view ready.
    super.onCreate(savedInstanceState);
    
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio595881_activity_title);
    
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
        stub.setLayoutResource(R.layout.music_controls);
        // With NO_ID the inflated layout keeps its own root ID instead of taking the stub's.
        stub.setInflatedId(View.NO_ID);
        
        View inflated = stub.inflate();
        if (inflated == null) {
            stub.setVisibility(View.GONE);
        }
    }
    
    // All player buttons route to onClick, which tells them apart by view ID.
    if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
    if (playButton != null) { playButton.setOnClickListener(this); }
    if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
    if (pauseButton != null) { pauseButton.setOnClickListener(this); }
    ImageButton view = (ImageButton)findViewById(R.id.prev);
    if (view != null) { view.setOnClickListener(this); }
    view = (ImageButton)findViewById(R.id.next);
    if (view != null) { view.setOnClickListener(this); }
    view = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (view != null) { view.setOnClickListener(this); }
    view = (ImageButton)findViewById(R.id.indicator_repeat);
    if (view != null) { view.setOnClickListener(this); }
    
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1) accentColor = AppNames.getAppNameResId(this);
    
    boolean restoringTrackInfo;
    
    // A restored bundle brings back the dialog state, the last bad URL, the title text and the
    // refresh flags.
    if (savedInstanceState != null) {
        restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        showingTrackInfo = restoringTrackInfo;
        
        lastBadUrl = savedInstanceState.getString("LastBad7Html");
        pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        // A saved pending fetch counts as restoring track info, which sets the playlist max age to
        // 0 below.
        if (pendingItem != null) {
            restoringTrackInfo = true;
        }

        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

        statusText = savedInstanceState.getString("StatusText");
        if (statusText != null) {
            setTrackTitle(statusText);
        }

        progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
        restoringTrackInfo = false;
    }
    
    Intent intent = getIntent();
    if (intent != null) {
        // A launching intent can name a track to play once the list and the service are ready; -1
        // means none.
        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        intent.getBooleanExtra("fromNotification", false);
    }
    
    // 24 hours in milliseconds (1000 * 60 * 60 * 24 = 86,400,000), passed as the maximum age of
    // the saved playlist file.
    long    expiryTime    = 1000 * 60 * 60 * 24;
    
    if (showingTrackInfo || restoringTrackInfo) {
        expiryTime = 0L;
    }
    
    refreshPending = false;

    // When the manager is idle, an expandable list is requested from it and the refresh action is
    // enabled; a plain list is built from the resource arrays and shown at once.
    if (!Audio595881_PlaylistManager.isLoading(this)) {
        playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio595881_track_types, R.array.Audio595881_track_files);
        
        if (playlistExpandable) {
            refreshNeeded = true;
            loadPlaylist(expiryTime);
        }
        else {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.id = "Audio595881/playlist_1030397_532887_595881";
            
            Playlist.PlaylistBuilder playlistBuilder = builder.fromResources(this, R.array.Audio595881_track_files, R.array.Audio595881_track_titles, R.array.Audio595881_track_descriptions, R.array.Audio595881_track_types);

            playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            playlistBuilder.shuffleMode = getShuffleMode();
            playlistBuilder.repeatMode = getRepeatMode();
            playlistBuilder.ownerClassName = getClass().getName();
            playlist = playlistBuilder.build();
            
            refreshList();
        }
    }
    else
    {
        // With a request already running, the list comes from the manager's broadcast;
        // expandability is recomputed only on a fresh start, since a restored bundle already holds
        // it.
        if (savedInstanceState == null) {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio595881_track_types, R.array.Audio595881_track_files);
            refreshNeeded  = playlistExpandable;
        }
        // An expand already running restarts the spinner on the recreated activity.
        if (Audio595881_PlaylistManager.isExpanding(this)) {
            updateRefreshAction();
        }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, layout);
    
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
        rotation = display.getRotation();
    }

    // Starts from the white-title colours; onToolbarSwatchReady applies the toolbar's real title
    // colour later.
    applyThemeColors(Color.WHITE);
}

/**
 * The action and track are stored before asking, so onActivityResult can retry them after the
 * system screen; Cancel, other buttons and dismissal clear both.
 */
private void requestWriteSettingsPermission(final int actionCode, int trackIndex) {
    pendingPermission = actionCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
                      new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int whichButton) {
                              switch (whichButton) {
                              case Dialog.BUTTON_POSITIVE:
                                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                  intent.setData(Uri.parse("package:com.dev.app.pro.halim.hafize"));
                                  startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                  break;
                              case Dialog.BUTTON_NEGATIVE:
                                  pendingPermission = -1;
                                  pendingTrackIndex = -1;
                                  break;
                              default:
                                  pendingPermission = -1;
                                  pendingTrackIndex = -1;
                                  break;
                              }
                          }
                      },
                      new DialogInterface.OnCancelListener() {
                          @Override
                          public void onCancel(DialogInterface dialog) {
                              pendingPermission = -1;
                              pendingTrackIndex = -1;
                          }
                      }
                     );
}

/**
 * The manager answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR; a not-loaded answer
 * leads to an expand.
 */
private void loadPlaylist(long expiryTime) {
    Intent loadIntent = new Intent("com.dev.app.pro.halim.hafize.Audio595881.PlaylistManager.action.LOAD", null, this, Audio595881_PlaylistManager.class);
    loadIntent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME", "Audio595881_playlist.json");
    loadIntent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryTime);
    startService(loadIntent);
}

@Override
public Object onRetainCustomNonConfigurationInstance() {
    // Set during a configuration change and cleared again in onPause.
    retainingInstance = true;
    
    return super.onRetainCustomNonConfigurationInstance();
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
}

@Override
protected void onPause() {
    super.onPause();
    
    // Each pause records the scroll position and track state for refreshList and later launches.
    savePlaylistState();
    
    retainingInstance = false;
}

@Override
protected void onResume() {
    super.onResume();
}

@Override
protected void onDestroy() {
    // A fetch still running is cancelled so its callback does not target a destroyed activity.
    if (pendingTask != null) {
        pendingTask.cancel(true);
        pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    if (blinkTask != null) {
        blinkTask.stop();
    }
    super.onDestroy();
}

@Override
public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
}

@Override
protected void onRestart() {
    super.onRestart();
    // When the activity comes back, an expandable list is refreshed from the manager's last
    // status: EXPANDED expands again, SAVED reloads with a 24-hour max age.
    if (playlistExpandable) {
        AdHelper.onActivityRestart();
        final PlaylistStatus status = Audio595881_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
        }
        if (status == PlaylistStatus.SAVED){
            loadPlaylist(1000 * 60 * 60 * 24);
        }
    }
}

@Override
protected void onStart() {
    super.onStart();
    
    // The player type is read again on each start so a preference change takes effect.
    playerType = PodcastPreferences.getPodcastPlayerType(this);

    // Binding is skipped while already bound or while a bind is pending from onStart or
    // playTrackAt.
    if ((!serviceBound) && (!serviceBinding)) {
        serviceBinding = true;
        Intent intent = new Intent("com.dev.app.pro.halim.hafize.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered only when its field is null, and onStop unregisters and nulls
    // it, so start and stop stay paired.
    if (audioReceiver == null) {
        // Handle changes in preparation and playback state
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
        IntentFilter filter = new IntentFilter("com.dev.app.pro.halim.hafize.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.dev.app.pro.halim.hafize.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ringtoneReceiver = new SetRingtoneReceiver();
        if (ringtoneReceiver != null) {
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
    }
    
    if (playlistReceiver == null) {
        IntentFilter filter = new IntentFilter("com.dev.app.pro.halim.hafize.Audio595881.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.dev.app.pro.halim.hafize.Audio595881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.dev.app.pro.halim.hafize.Audio595881.PlaylistManager.broadcast.PLAYLIST_SAVED");
        filter.addAction("com.dev.app.pro.halim.hafize.Audio595881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.dev.app.pro.halim.hafize.Audio595881.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver();
        if (playlistReceiver != null) {
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    if (cacheReceiver == null) {
        IntentFilter filter = new IntentFilter("com.dev.app.pro.halim.hafize.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.dev.app.pro.halim.hafize.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.dev.app.pro.halim.hafize.AudioCache.broadcast.DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        cacheReceiver = new AudioCacheServiceReceiver();
        localBroadcastManager.registerReceiver(cacheReceiver, filter);
    }

    // audioService may still be null here after a fresh bind, so the idle state shows until
    // onServiceConnected refreshes again.
    refreshPlayerUi();
}

@Override
protected void onStop() {
    super.onStop();
    
    // An expandable list is saved on each stop unless the manager is already saving.
    if (playlistExpandable) {
        if (!Audio595881_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
    }
    
    if (cacheTask != null) {
        cacheTask.cancel(true);
        cacheTask = null;
    }
    
    // serviceBinding is reset only when the bind completed; a bind still pending keeps it set.
    if (serviceBound) {
        unbindService(audioConnection);
        serviceBound  = false;
        serviceBinding = false;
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
   
    // View references are dropped so their lookups happen again on the next start.
    trackTitleView = null;
    seekBar = null;
    
    stopRefreshAnimation();
}

@Override
protected void onUserLeaveHint() {
}

@Override
public void onBackPressed() {
    super.onBackPressed();
}

@Override
protected void setContentView() {
    setContentView(R.layout.audio_main);
}

@Override
public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
}

/**
 * Clicks arrive from the player buttons wired in onCreate.
 */
@Override
public void onClick(View v) {
    if (v != null) {
        int     id          = v.getId();
        
        switch (id) {
        case R.id.play:
            if (audioService != null) {
                // Play hands this list to the service and plays its current index, or index 0 with
                // no list.
                audioService.setPlaylist(playlist);
                audioService.startTrackIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                
                intent.putExtra("com.dev.app.pro.halim.hafize.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
            
        case R.id.pause:
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
            
        case R.id.prev:
            // Previous and next go through the service while this list is playing; otherwise only
            // the local current index moves and the list is redrawn, so the next play starts
            // there.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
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
            break;
            
        case R.id.next:
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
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
            break;
            
        case R.id.indicator_shuffle:
            // Toggle
            final Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;
            
        case R.id.indicator_repeat:
            // Toggle
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
            break;
        }
    }
}

/**
 * Marks the index current on the list, then plays it only if the adapter has an item there and the
 * service is bound; the same play intent is also used to bind when not bound yet.
 */
private void playTrackAt(int position) {
    if (playlist != null) {
        playlist.setCurrentIndex(position);
    }
    
    AudioItem audioItem = null;

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    
    if (adapter != null) {
        audioItem = adapter.getItem(position);
    }
    
    if ((audioItem != null) && (audioService != null)) {
        audioService.setPlaylist(playlist);
        audioService.startTrackIndex = 0;
        
        audioService.setAutoPlay(false);
        
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dev.app.pro.halim.hafize.extra.TRACK_INDEX", position);
        startService(intent);
        // The title view is looked up again on its next use.
        trackTitleView = null;
    
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            // Service already bound
            refreshPlayerUi();
        }
    }
}

/**
 * The storage permission request uses the action code as its request code, so
 * onRequestPermissionsResult can map 1, 2 or 3 back to a sound type. With the permission already
 * held the sound is set at once and the pending fields are cleared.
 */
private void setRingtoneWithPermission(final int actionCode, int index) {
    pendingPermission = actionCode;
    pendingTrackIndex = index;

    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                        case Dialog.BUTTON_NEGATIVE:
                            pendingPermission = -1;
                            pendingTrackIndex = -1;
                            break;
                        case Dialog.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio595881.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    pendingPermission);
                            break;
                        default:
                            pendingPermission = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermission = -1;
                        pendingTrackIndex = -1;
                    }
                });
            return;
        }

        ActivityCompat.requestPermissions(this,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                actionCode
        );
        return;
    }
    
    // Have permission
    switch (actionCode) {
    case 1: 
        setRingtone(index, RingtoneManager.TYPE_RINGTONE);
        break;

    case 2: 
        setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
        break;

    case 3: 
        setRingtone(index, RingtoneManager.TYPE_ALARM);
        break;

    default:
        break;
    }
    
    pendingPermission = -1;
    pendingTrackIndex = -1;
}

@Override
public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
    case 1:
    {
        // An empty result array, as from a cancelled request, counts as denied.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
    }
      
    case 2:
    {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
    }
       
    case 3:
    {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
    }
   
    default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    
    pendingPermission = -1;
    pendingTrackIndex = -1;
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    case WRITE_SETTINGS_REQUEST: {
        if (canWriteSettings()) {
            if ((pendingPermission != -1) && (pendingTrackIndex != -1)) {
                setRingtoneWithPermission(pendingPermission, pendingTrackIndex);
            }
        }
        else {
            pendingPermission = -1;
            pendingTrackIndex = -1;
        }
   
        break;
    }
    }
    
    super.onActivityResult(requestCode, resultCode, data);
}

/**
 * Checks run in order: external storage mounted, a valid item at the index, not a live stream, and
 * telephony for ringtones only; any failure shows a toast and nothing is started.
 */
private void setRingtone(int index, int ringtoneType) {
    final String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) { 
        Toast.makeText(this,
                       getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                       Toast.LENGTH_LONG 
                      ).show();
        return;
    }
    
    AudioItem audioItem = null;
    // The item is assigned inside the condition, so it is non-null once this check passes.
    if (((playlist == null) || (!playlist.isValidIndex(index))) || ((audioItem = playlist.getItem(index)) == null)) {

        Toast.makeText(this,
                       ((playlist == null) ? R.string.error_no_playlist : R.string.error_could_not_get_selected_item),
                       Toast.LENGTH_LONG
                      ).show();
        return;
    }
        
    if (audioItem.trackType.isLiveStream()) {
        Toast.makeText(this,
                       getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                       Toast.LENGTH_LONG
                      ).show();
        return;
    }
    
    if (!hasTelephony()) {
        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                           R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG
                          ).show();
            return;
        }
    }

    // SetRingtoneService gets the item, the list's folder and the sound type, and reports back
    // through the broadcasts SetRingtoneReceiver listens for.
    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
    setRingtoneIntent.putExtra("com.dev.app.pro.halim.hafize.SetRingtoneService.AUDIO_ITEM", audioItem);
    setRingtoneIntent.putExtra("com.dev.app.pro.halim.hafize.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    setRingtoneIntent.putExtra("com.dev.app.pro.halim.hafize.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    startService(setRingtoneIntent);
}

/**
 * Maps the three RingtoneManager types used here to display names; any other value throws
 * IllegalArgumentException.
 */
private String getRingtoneTypeName(final int ringtoneType) {
    int resourceId;
    switch (ringtoneType) {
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
}
