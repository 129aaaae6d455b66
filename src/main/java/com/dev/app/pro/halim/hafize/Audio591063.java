/*
 * Runs an audio player screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * passes play, pause, stop, skip, seek, shuffle and repeat requests to a bound AudioService,
 * mostly by starting that service with action intents. State comes back through local broadcasts:
 * AudioServiceReceiver updates the title, seek bar and buttons, and PlaylistManagerReceiver swaps
 * in a playlist that Audio591063_PlaylistManager loaded or expanded in the background. onStart
 * binds the audio and cache services and registers the receivers, and onStop saves, unbinds and
 * unregisters them again. A second bound service, AudioCacheService, has its per-track cache
 * status brought in line with playback by CacheSyncTask. Shuffle and repeat modes live in shared
 * preferences, and getShuffleMode and getRepeatMode read them back on every query.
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
import android.graphics.PorterDuff;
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

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so all user input ends up in the methods of this
 * class.
 */
public class Audio591063 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker serves every instance. isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.AndromoParentChecker parentChecker = new AndromoActivity.AndromoParentChecker();
    /**
     * -1 until onCreate resolves it through AppNames. The share actions use it to name the app
     * when no track text is available.
     */
    int appNameResId = -1;

    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState stores it only while that dialog
     * is showing, onCreate restores it (0 when absent), and onPrepareDialog reapplies it.
     * showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    private int toolbarColor;

    /**
     * A pending ringtone request. The code is 1 for ringtone, 2 for notification sound and 3 for
     * alarm sound, matching the context-menu groups. -1 means nothing is pending, and
     * onActivityResult resumes a request only when both fields are set.
     */
    private int permissionRequestCode = -1;
    /**
     * Despite its name, this holds the playlist index of the track that the pending ringtone
     * request targets, not a type. It is -1 when no request is pending.
     */
    private int permissionTrackType = -1;
    /**
     * True from showTrackInfo until the dialog's OK or cancel handler runs. It survives
     * recreation, and while it is true onCreate loads the saved playlist with a max age of 0
     * instead of 24 hours.
     */
    boolean showingTrackInfo;
    /**
     * The track-info strings are filled by showTrackInfo and read by onPrepareDialog for dialog 2.
     * A null or empty value hides that field's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the refresh menu item, and is non-null only when refreshNeeded was true at the time
     * onCreateOptionsMenu ran. showRefreshProgress and hideRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that arrived before the menu existed.
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean actionProgressActive;
    /**
     * True when the playlist has expandable tracks. It decides whether the refresh menu item is
     * kept at all.
     */
    private boolean refreshNeeded;

    /**
     * The activity's own playlist. It can be replaced by the service's instance when both describe
     * the same playlist (see onServiceConnected), or by the manager's playlist after a load or an
     * expand.
     */
    private Playlist playlist;
    private View trackInfoView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Set by cacheConnection when the cache service connects. Context-menu actions fall back to
     * starting AudioCacheService with intents while this is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheController cacheServiceItem;

    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Computed in onCreate from the track-type resources and saved across recreation. It gates the
     * reload or re-expand in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * At most one sync runs at a time. syncCache cancels the previous task before starting a new
     * one, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The item whose info dialog 3 is fetching metadata. It is parcelled into the saved state so
     * that onCreate knows a fetch was under way, and it is cleared once info is shown or the fetch
     * is cancelled.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The metadata task that is currently running. Cancelling the progress dialog or destroying
     * the activity cancels it.
     */
    MetadataTask trackInfoTask;
    /**
     * isNewUrl compares a live-stream URI against this value and skips the status-page fetch when
     * they match. It is kept across recreation, and it is volatile so reads on any thread see the
     * latest write.
     */
    volatile String lastBadUrl;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cleared in onCreate, and cleared again whenever an autoplay is consumed in
     * onServiceConnected or refreshPlaylistView.
     */
    private boolean autoPlayPending;
    private boolean configChanging;

    /**
     * One Toast is reused, so repeated shuffle and repeat messages replace each other instead of
     * queueing.
     */
    private Toast toast = null;
    /**
     * accentColor colours the main controls and the active indicators. tintColor, the dimmed form
     * of the accent, colours inactive shuffle and repeat indicators. Both keep these defaults
     * until applyToolbarTheme runs.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * serviceBound is set in onServiceConnected. bindRequested stops onStart from issuing a second
     * bindService while a bind is still pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    private static boolean flag = true;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Mirrors the text last put in the title view. Other code compares it with the no_track string
     * to decide whether a stopped player should blank the title. It survives recreation.
     */
    private String statusText;
    /**
     * The next visibility the blink tick will apply to the current-time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread. showTrackInfo relies on this when it is called back from metadata tasks.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none.
     * onServiceConnected or refreshPlaylistView consumes it, whichever first has both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it reconciles the service's playlist with this one
     * and performs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder exposes the service through a reference whose get() may return null. The
            // code below therefore checks audioService before using it.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            serviceBound = true;

            // Runs before the null check because updatePlayerUi itself handles a missing service
            // by showing the idle state.
            updatePlayerUi();

            if (audioService != null) {
                // Restarts the blinking time when the service is already paused on this playlist,
                // for example after the activity returns from the background.
                if (isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }

                if (playlist != null) {
                    if (audioService != null) {
                        Playlist servicePlaylist = audioService.getCurrentPlaylist();
                        // An idle service with no tracks receives this playlist, with autoplay off
                        // so it does not start on its own.
                        if (servicePlaylist == null || servicePlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.startTrackIndex = 0;
                            audioService.setAutoPlay(false);
                        }
                        else
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startTrackIndex = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // An explicit track from the launching intent wins over the generic autoplay
                    // of track 0. Both are cleared so that refreshPlaylistView does not start
                    // playback a second time.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);

                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The indicators follow the saved preferences, not the service, because getShuffleMode
            // and getRepeatMode read preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. The audioService field keeps its last value until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects and merges the cache files and then
     * syncs this playlist against them.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            cacheBound = true;

            // The switch comes before the merge, so the per-activity file is merged into the
            // shared cache that is now active. The sync runs after both, so it sees the merged
            // entries.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio591063_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Unlike the audio connection, nothing here clears audioCacheService.
            cacheBound = false;

            cacheServiceItem = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible, so the time blinks
     * while playback is paused. resetBlink stops the timer and forces the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the playback position once a second while playing. It reposts itself only when
     * isPlaying is true, so the loop ends by itself on pause or stop, and updatePlayerUi starts it
     * again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Both fields are read into locals once, so the null checks and the uses below refer
            // to the same objects.
            AudioService service = audioService;
            if (service != null) {
                SeekBar seekBar = Audio591063.this.seekBar;
                if (seekBar != null) {
                    int position = service.getCurrentPosition();
                    // A position of -1 means the service has none. The label then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives AudioService broadcasts over LocalBroadcastManager and mirrors player state into
     * the title, the seek bar, the play and pause buttons and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react while the service is playing this activity's playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dev.app.pro.halim.hafize.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.STATE");
                intent.getIntExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is absent or names no PlayerState, so the
                // service must always send a valid name with this action.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);

                switch (playerState) {
                // While a track prepares, the title is shown early, the pause button appears and
                // the position is reset to 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    resetBlink();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    break;

                // A paused player shows the play button and blinks the current time until
                // resetBlink stops it.
                case Paused:
                    updatePlayPauseButtons(false);

                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;

                case Playing:
                    // updatePlayerUi resets the seek bar maximum to the new track's duration and
                    // starts the progress loop.
                    updatePlayerUi();
                    updatePlayPauseButtons(true);
                    resetBlink();
                    break;

                case Stopped:
                    // onStop drops the cached seek bar, so it is looked up again here before being
                    // reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");

                    updatePlayPauseButtons(false);
                    resetBlink();

                    // A title or an error message is blanked when playback stops, but the no_track
                    // text is left in place.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }

                // Every state change redraws the list, so the row markers for the playing track
                // follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ("com.dev.app.pro.halim.hafize.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dev.app.pro.halim.hafize.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            }
            else
            if ("com.dev.app.pro.halim.hafize.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. For a stopped player that already shows something
                // other than no_track, the new text is replaced by "". For example, with "Track A"
                // shown after a stop, an update to "Track B" blanks the title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    AudioService service = audioService;
                    if (service != null) {
                        if (service.getPlayerState() == AudioService.PlayerState.Stopped) {
                            String currentText = statusText;
                            if (currentText != null && !currentText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else
            if ("com.dev.app.pro.halim.hafize.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.ERROR_MESSAGE");

                // An error message takes the title slot until the next now-playing update replaces
                // it.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dev.app.pro.halim.hafize.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dev.app.pro.halim.hafize.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles results from Audio591063_PlaylistManager: a loaded or expanded playlist replaces the
     * current one, a failed load falls back to expanding, and an expand error clears the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dev.app.pro.halim.hafize.Audio591063.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap. It is true when the service has no playlist or is
                // playing this playlist's old version, and only then is the service handed the new
                // list. A service playing another playlist is left alone, and a missing service
                // leaves it false.
                boolean playerActive = false;

                AudioService service = audioService;
                if (service != null) {
                    playerActive = service.getCurrentPlaylist() == null
                                || service.getCurrentPlaylist().isSamePlaylist(playlist);
                }

                // The modes come from preferences before the swap, so the user's choices override
                // whatever the loaded file contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio591063_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track and player state over into the new list
                    // before the adapter shows it.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded list is written straight back through the manager.
                    savePlaylist();

                    if (playerActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else
            if ("com.dev.app.pro.halim.hafize.Audio591063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            }
            else
            if ("com.dev.app.pro.halim.hafize.Audio591063.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same steps as PLAYLIST_LOADED, except that no save is requested (the expand
                // intent already asks the manager to save) and the refresh spinner is hidden at
                // the end.
                boolean playerActive = false;

                AudioService service = audioService;
                if (service != null) {
                    playerActive = service.getCurrentPlaylist() == null
                                || service.getCurrentPlaylist().isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio591063_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playerActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                }

                hideRefreshProgress();
            }
            else
            if ("com.dev.app.pro.halim.hafize.Audio591063.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus, and valueOf throws on a name that
                // matches none. Only an expand failure needs a reaction, because it would
                // otherwise leave the spinner running.
                String errorId = intent.getStringExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.STATUS");
                if (errorId != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorId);

                    switch (playlistStatus) {
                    case ERROR_SAVING:
                        break;

                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Both callers assign the field first, so playlist and newPlaylist are the same object here.
     * The method moves the service's current position onto the new list and then hands the list to
     * the service. It returns early and leaves the service alone when the service plays a
     * different playlist.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getCurrentPlaylist();
            if (servicePlaylist != null) {
                Playlist.trace();

                // A service list equal to the new one needs no index search.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only if its item there is the
                    // track the service reports as current. Otherwise the service's current item
                    // is looked up in the new list, first by item and then by URI. For example, if
                    // that track sits at index 3 of the old list and at index 5 of the reordered
                    // new one, indexOfItem returns 5.
                    if (currentIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        if (serviceCurrentItem != null) {
                            currentIndex = newPlaylist.indexOfItem(serviceCurrentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(serviceCurrentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    // A lookup that found nothing gives -1, and isValidIndex rejects it, so the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copies the player state so the new list's rows show whether the current track is
                // playing or paused.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // Reached when the service has no playlist or holds the same one. In both cases the
            // new list becomes the service's, starting at track 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startTrackIndex = 0;
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Group 6 opens the track-info flow. It is added only when the index resolves
                    // to an item.
                    menu.add(Menu.NONE + 6, index, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (showRingtoneOption && hasTelephony()) {
                    menu.add(Menu.NONE + 1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }

                if (showNotificationOption) {
                    menu.add(Menu.NONE + 2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if (showAlarmOption) {
                    menu.add(Menu.NONE + 3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (showShareOption) {
                    menu.add(Menu.NONE + 4, index, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int itemGroup = menuItem.getGroupId();

            switch (itemGroup) {
            // Groups 1 to 3 become permission codes 1 to 3, which handleRingtonePermission and
            // onRequestPermissionsResult map to the ringtone, notification and alarm types. On
            // Android 6 and later the system write-settings grant is requested first.
            case Menu.NONE + 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(1, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case Menu.NONE + 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(2, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case Menu.NONE + 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(3, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case Menu.NONE + 4:
                if (showShareOption) {
                    // If no intent could be built, the toast uses whichever error id was chosen:
                    // no playlist, or no item at that index.
                    int errorId = 0;
                    Intent shareIntent = null;
                    String shareText = "";

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            shareText = describeItem(selectedItem);
                            // describeItem already wraps its result in the listening_to text.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppNames.getAppName(this, appNameResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        errorId = R.string.error_no_playlist;
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    else {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case Menu.NONE + 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        selectedItem.trackType.isLiveStream();
                        // onPrepareDialog for dialog 3 reads this item and starts the fetch.
                        pendingTrackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;

            // Download then play: for a remote track that is not a live stream, the cache service
            // gets a PendingIntent that starts AudioService playing this index once the download
            // finishes.
            case Menu.NONE + 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            // The play intent and the embedded load intent each take a fresh
                            // request id. Two PendingIntents with the same request code and equal
                            // intents would be matched to one another.
                            int requestId = PendingIdGenerator.nextId();

                            Playlist currentPlaylist = playlist;

                            String title = audioItem.title;

                            // Create the play action.
                            Intent playIntent = new Intent("com.dev.app.pro.halim.hafize.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);

                            // If we have a playlist, save the ID.
                            if (currentPlaylist != null) {
                                // The playlist id, the manager prefix and a PendingIntent that
                                // reloads the saved playlist file travel with the play request, so
                                // the service can rebuild this playlist even if the activity has
                                // gone.
                                playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            // The managers prefix.
                            playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYLIST_MANAGER_PREFIX", Audio591063_PlaylistManager.getPrefix());

                            // Pass the title when we have one.
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio591063_PlaylistManager.createLoadIntent(Audio591063.this, "Audio591063_playlist.json");

                            playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio591063.this, PendingIdGenerator.nextId(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (pendingIntent != null) {
                                // When bound, the cache service is called directly. Otherwise it
                                // is started with a DOWNLOAD intent that carries the same URI and
                                // autoplay intent as extras.
                                AudioCacheService cacheService = audioCacheService;
                                if (cacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.dev.app.pro.halim.hafize.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(Audio591063.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }

            // Queues a download without playing it. Local files and live streams are skipped.
            case Menu.NONE + 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.dev.app.pro.halim.hafize.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service, and nothing happens otherwise.
            case Menu.NONE + 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case Menu.NONE + 14:
            case Menu.NONE + 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pauses only when the chosen row is the current track of the playlist the service is
            // playing, so other rows cannot pause unrelated playback.
            case Menu.NONE + 16: {
                boolean stopPlayer = false;

                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getCurrentPlaylist())) {
                            if (playlist.isCurrentIndex(itemId)) {
                                stopPlayer = true;
                            }
                        }
                    }
                }

                if (stopPlayer) {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            // The same check as pause, but sends the service's stop action.
            case Menu.NONE + 17: {
                boolean stopPlayer = false;

                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getCurrentPlaylist())) {
                            if (playlist.isCurrentIndex(itemId)) {
                                stopPlayer = true;
                            }
                        }
                    }
                }

                if (stopPlayer) {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            // Resets a track's saved progress to zero. For the current track of the playing
            // playlist it also seeks the player to 0. Without a bound audio service nothing is
            // reset.
            case Menu.NONE + 18: {
                boolean notifyChange = false;

                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getCurrentPlaylist())) {
                            if (playlist.isCurrentIndex(itemId)) {
                                // Current track of the playing playlist: rewind the player too.
                                audioService.startTrackIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                                }

                                notifyChange = true;
                            }
                            else
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                                notifyChange = true;
                            }
                        }
                        else
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                            notifyChange = true;
                        }
                    }
                }

                // Only an actual change redraws the list.
                if (notifyChange) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Deletes the cached file, directly when bound or otherwise through a DELETE intent to
            // the cache service.
            case Menu.NONE + 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.dev.app.pro.halim.hafize.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", item.uri);

                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio591063_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackType != -1) {
                    handleRingtonePermission(permissionRequestCode, permissionTrackType);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionTrackType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always makes this playlist the service's, starting at its current index
                    // (0 when there is no playlist).
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);

                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else
            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else {
                if (id == R.id.prev) {
                    // Prev and next move the service when it is playing this playlist. Otherwise
                    // they only move the local current index, and the list redraws to show the new
                    // selection.
                    if (isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else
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
                else
                if (id == R.id.next) {
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else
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
                else
                if (id == R.id.indicator_shuffle) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any mode other than
                    // SEQUENTIAL counts as on.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                else
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode mode = getRepeatMode();

                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                    // toast for each step.
                    switch (mode) {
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
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio591063_activity_title);

        ViewStub headerStub = (ViewStub)findViewById(R.id.music_controls);
        if (headerStub != null) {
            headerStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1, the View.NO_ID value, keeps the id that the music_controls
            // layout gives its own root.
            headerStub.setInflatedId(-1);

            View header = headerStub.inflate();
            if (header == null) {
                headerStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often.
        // The other buttons only need their listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain the recycler, because it is dereferenced here without a check
        // and in many places later.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNames.getAppNameResId(this);
        }

        // True when the activity was recreated while a track-info fetch was in progress.
        boolean isGettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                isGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title straight back into the view. updatePlayerUi later replaces it
            // only when it is the no_track text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            actionProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent has no such extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, the playlist is set up now. If it is busy loading or
        // expanding, its broadcast will deliver the playlist instead.
        if (!Audio591063_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(
                this,
                           R.array.Audio591063_track_types,
                           R.array.Audio591063_track_files
            );

            if (playlistExpandable) {
                this.refreshNeeded = true;
                // An expandable playlist is loaded from its saved file, with a max age of
                // 86,400,000 ms (24 hours), or 0 when the track-info dialog was open or pending.
                loadPlaylist((showingTrackInfo || isGettingTrackInfo) ? 0L : 86400000L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // Uses the same id as expandPlaylist, so lists built either way share one id.
                builder.id = "Audio591063/playlist_1030397_532887_591063";

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                    this,
                                   R.array.Audio591063_track_files,
                                       R.array.Audio591063_track_titles,
                                                R.array.Audio591063_track_descriptions,
                                                       R.array.Audio591063_track_types
                );

                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else {
            // After a fresh launch with the manager busy, refreshNeeded is recomputed. After
            // recreation, the saved values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableTracks(
                    this,
                               R.array.Audio591063_track_types,
                               R.array.Audio591063_track_files
                );
                refreshNeeded = playlistExpandable;
            }

            if (Audio591063_PlaylistManager.isExpanding(this)) {
                // Before the options menu exists, this only sets actionProgressActive, and
                // onCreateOptionsMenu shows the spinner later.
                showRefreshProgress();
            }
        }

        // While this screen is shown, the volume keys adjust the music stream.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the accent from the toolbar theme.
        // onToolbarSwatchReady applies it again when a swatch colour arrives.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {

        case 2: {
            // Kept in a field, because onPrepareDialog and onSaveInstanceState look up its child
            // views.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder = builder.setView(trackInfoView);
            builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int id) {
                    // Clearing the flag keeps a closed dialog from being reopened after
                    // recreation.
                    showingTrackInfo = false;
                }
            });
            builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });

            dialog = builder.create();
            break;
        }

        case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                    // builds a fresh one and prepares a new fetch.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });

            dialog = progressDialog;
            break;
        }

        default:
            dialog = super.onCreateDialog(id);
            break;

        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (actionProgressActive) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // A metadata task still running would call back into a destroyed activity, so it is
        // cancelled first. The blink timer is also stopped so it does not keep touching the view.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad into the same container used in onCreate.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();

        // Share text comes from the service's now-playing text plus a shareable URI. Without a
        // current service track it is described from the playlist's current item, and as a last
        // resort it names the app. For example, now-playing "Song" with a shareable URI u gives
        // the listening_to text for "Song", then a space, then u.
        if (id == R.id.share) {
            String shareText = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String currentTitle = audioService.getNowPlayingText();

                if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, currentTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += currentItem.uri;
                }
            }
            else
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeItem(playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppNames.getAppName(this, appNameResId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

            startActivity(shareIntent);

            result = true;
        }
        else
        if (id == R.id.goto_current_track) {
            // This action only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            result = true;
        }
        else
        if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        }
        else
        if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        }
        else
        if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        }
        else
        if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else
        if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else
        if (id == R.id.refresh) {
            // Saves the scroll position and current track before the expand replaces the list.
            savePlaylistState();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            result = true;
        }
        else
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(stopIntent);
            }

            result = true;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Persists the scroll position and current track each time the screen leaves the
        // foreground.
        savePlaylistState();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text = trackInfoTitle;
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.track_has_no_title);
                    }

                    textView.setText(text);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the dialog has laid out its
                            // text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else
        if (id == 3) {
            final AudioItem finalPendingTrackInfoItem = pendingTrackInfoItem;
            if (finalPendingTrackInfoItem != null) {
                // A live stream has its status page fetched unless its URI matches lastBadUrl. In
                // that case the dialog opens at once with empty metadata.
                if (finalPendingTrackInfoItem.trackType.isLiveStream()) {
                    // Skip the metadata fetch for a stream whose page failed last time.
                    if (isNewUrl(finalPendingTrackInfoItem.uri)) {
                        pendingTrackInfoItem = finalPendingTrackInfoItem;
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new Audio591063_StatusPageCallback(this, finalPendingTrackInfoItem));
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{ finalPendingTrackInfoItem.uri });
                    }
                    else {
                        showTrackInfo(finalPendingTrackInfoItem, ShoutcastMetadata.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = finalPendingTrackInfoItem;
                    TrackInfoListener callback = new Audio591063_TrackInfoCallback(this, finalPendingTrackInfoItem);

                    // An asset is read through a file descriptor from the APK assets, prefixed by
                    // the playlist folder when one is set. For example, folder "audio" and URI
                    // "a.mp3" open "audio/a.mp3".
                    if (finalPendingTrackInfoItem.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetMetadataTask;

                        try {
                            String uri = finalPendingTrackInfoItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            assetMetadataTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(uri) });
                        }
                        catch (IOException ioe) {
                            ioe.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio591063_ShowInfoRunnable(this, finalPendingTrackInfoItem));
                            }
                        }
                    }
                    else {
                        // Any other track type has its metadata read from its URI.
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(callback);
                        trackInfoTask = streamMetadataTask;

                        streamMetadataTask.execute(new String[]{ finalPendingTrackInfoItem.uri });
                    }
                }
            }
            else
            if (handler != null) {
                // Dialog 3 shown with no pending item, for example after the state was cleared,
                // posts a failure toast instead.
                handler.post(new Audio591063_InfoFailedToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeUberItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeUberItem != null) {
            SubMenu shuffleModeMenu = shuffleModeUberItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int checkedId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                }
                else {
                    checkedId = R.id.shuffle_mode_on;
                }

                MenuItem shuffleModeItem = shuffleModeMenu.findItem(checkedId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeUberItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeUberItem != null) {
            SubMenu repeatModeMenu = repeatModeUberItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Starts at repeat_mode_off, so an unknown mode still checks an entry.
                int checkedId = R.id.repeat_mode_off;

                switch (repeatMode) {
                case OFF:
                    checkedId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }

                MenuItem repeatModeItem = repeatModeMenu.findItem(checkedId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

        case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(permissionTrackType, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(permissionTrackType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(permissionTrackType, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        permissionRequestCode = -1;
        permissionTrackType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed. The manager's last recorded status picks a
        // re-expand, or a reload with the 24-hour max age.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus oldPlaylistStatus = Audio591063_PlaylistManager.readStatus(this);
            if (oldPlaylistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else
            if (oldPlaylistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle saveToBundle) {
        super.onSaveInstanceState(saveToBundle);

        if (pendingTrackInfoItem != null) {
            saveToBundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        saveToBundle.putString("LastBad7Html", lastBadUrl);
        saveToBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();

                    saveToBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        saveToBundle.putString("TrackInfoTitle", trackInfoTitle);
        saveToBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        saveToBundle.putString("TrackInfoArtist", trackInfoArtist);
        saveToBundle.putString("TrackInfoYear", trackInfoYear);
        saveToBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveToBundle.putString("TrackInfoDescription", trackInfoDescription);

        saveToBundle.putBoolean("StartProgressWhenActionReady", actionProgressActive);
        saveToBundle.putBoolean("NeedRefreshAction", refreshNeeded);
        saveToBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveToBundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPodcastPlayerType(this);

        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;

                // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE
                // creates the service if needed.
                Intent startIntent = new Intent("com.dev.app.pro.halim.hafize.audio.action.START", null, this, AudioService.class);

                startIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);

                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so they only receive broadcasts
        // from inside this process. onStop unregisters them and nulls them, which lets the next
        // onStart create them again.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.pro.halim.hafize.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dev.app.pro.halim.hafize.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dev.app.pro.halim.hafize.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dev.app.pro.halim.hafize.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dev.app.pro.halim.hafize.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.pro.halim.hafize.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.dev.app.pro.halim.hafize.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Allow us to load playlists.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.pro.halim.hafize.Audio591063.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.dev.app.pro.halim.hafize.Audio591063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dev.app.pro.halim.hafize.Audio591063.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dev.app.pro.halim.hafize.Audio591063.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dev.app.pro.halim.hafize.Audio591063.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.pro.halim.hafize.AudioCache.broadcast.STATUS_CHANGE");

            intentFilter.addAction("com.dev.app.pro.halim.hafize.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dev.app.pro.halim.hafize.AudioCache.broadcast.DELETED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Shows the idle state (disabled seek bar, no_track) until the service connects and calls
        // updatePlayerUi again.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio591063_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        // The next setTrackTitle call and UI update look these views up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // -1 means the swatch gave no colour, so the controls keep their background.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout container = (LinearLayout)findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onPlaylistItemClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // Before Android 6 the WRITE_SETTINGS permission is granted at install time, so no check
        // is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Builds "title (artist, album, year)" with only the parts that are present, appends the URI
     * when it is shareable, and wraps the whole in the listening_to text. For example, title
     * "Song", artist "A", year "1999" and no album give "Song (A, 1999)". An item with no title
     * falls back to its URI.
     */
    private String describeItem(AudioItem item) {
        String shareText = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            String itemArtist = item.artist;
            String itemAlbum = item.album;
            String itemYear = item.year;
            boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
            boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
            boolean hasYear = itemYear != null && itemYear.length() > 0;

            shareText = item.title;

            if (hasArtist || hasAlbum || hasYear) {
                shareText += " (";

                if (hasArtist) {
                    shareText += itemArtist;

                    if (hasAlbum) {
                        shareText += ", ";
                        shareText += itemAlbum;
                    }

                    if (hasYear) {
                        shareText += ", ";
                        shareText += itemYear;
                    }
                }
                else
                if (hasAlbum) {
                    shareText += itemAlbum;

                    if (hasYear) {
                        shareText += ", ";
                        shareText += itemYear;
                    }
                }
                else
                if (hasYear) {
                    shareText += itemYear;
                }

                shareText += ")";
            }

            if (item.hasShareableUri()) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }

                shareText += item.uri;
            }
        }
        else
        if (item != null && item.uri != null && item.uri.length() > 0) {
            shareText = item.uri;
        }

        shareText = getString(R.string.listening_to, shareText);

        return shareText;
    }

    private void handleRingtonePermission(int permissionCode, final int trackIndex) {
        // Stores the request first so that the asynchronous permission result or the rationale
        // dialog can continue it. Writing the ringtone needs WRITE_EXTERNAL_STORAGE.
        permissionRequestCode = permissionCode;
        permissionTrackType = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code as the request code, so
                                // onRequestPermissionsResult can tell which ringtone type was
                                // meant.
                                ActivityCompat.requestPermissions(Audio591063.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionTrackType = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionTrackType = -1;
                        }
                    }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionCode);
            }
        }
        else {
            // Permission has already been granted.
            switch (permissionCode) {
            // Codes 1, 2 and 3 select TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            permissionRequestCode = -1;
            permissionTrackType = -1;
        }
    }

    private boolean hasTelephony() {
        // A device without a TelephonyManager is treated as having telephony. PHONE_TYPE_NONE
        // means there is no voice radio.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showConfirmDialog(String aboutWhat, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener cancelClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder = builder.setMessage(aboutWhat);
        // OK and Cancel share one listener, which tells them apart by the `which` argument. Back
        // or an outside touch goes to the cancel listener.
        builder = builder.setPositiveButton(android.R.string.ok, onClick);
        builder = builder.setNegativeButton(android.R.string.cancel, onClick);
        builder = builder.setOnCancelListener(cancelClick);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void requestWriteSettingsPermission(int permissionCode, final int trackIndex) {
        // Stores the request, then sends the user to this package's system write-settings page.
        // onActivityResult, with code 50, continues or drops the request.
        permissionRequestCode = permissionCode;
        permissionTrackType = trackIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.dev.app.pro.halim.hafize"));

                        startActivityForResult(writeSettingsIntent, 50);
                        break;

                    default:
                        permissionRequestCode = -1;
                        permissionTrackType = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionTrackType = -1;
                }
            }
        );
    }

    private void setTotalTime(String text) {
        // The view is looked up lazily and cached, and the call does nothing if the layout has no
        // such view.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void applyToolbarTheme(int toolbarAccent) {
        // With -1, the accent is derived from the toolbar_theme attribute. If the theme has no
        // such attribute (id 0), the previous accent stays. The tint is then a dimmed form of the
        // accent.
        if (toolbarAccent == -1) {
            int attrId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                toolbarAccent = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, attrId));

                accentColor = toolbarAccent;
            }
        }
        else {
            accentColor = toolbarAccent;
        }

        tintColor = accentColor;

        int attrId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            tintColor = ThemeUtils.getDimmedIconColor(ThemeUtils.createThemedContext(this, attrId), accentColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleView != null) {
            indicatorShuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeatView != null) {
            indicatorRepeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    private void setRingtone(int trackIndex, int ringtoneType) {
        // The ringtone is set only when external storage is mounted, the index resolves to an
        // item, the item is not a live stream, and, for TYPE_RINGTONE, the device has telephony.
        // SetRingtoneService receives the item, the folder and the type.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                boolean hasItem = playlist.isValidIndex(trackIndex);
                AudioItem item = hasItem ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    // Can't set live streams.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                            serviceIntent.putExtra("com.dev.app.pro.halim.hafize.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.dev.app.pro.halim.hafize.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.dev.app.pro.halim.hafize.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(serviceIntent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String text) {
        // The view is found lazily and cached. resetBlink needs this cached view.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Metadata callbacks may call this from a background thread, so all dialog work is posted to
     * the UI handler. The fetch state is cleared first so that recreation does not restart the
     * fetch.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        Handler uiHandler = handler;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                 @Override
                 public void run() {
                     removeDialog(3);

                     String trackInfoShoutcast = "";
                     // ShoutcastMetadata.empty() is compared by identity and means no status page.
                     // For a stream with a status title T, the dialog title becomes the item
                     // title, a blank line, and T.
                     if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                         trackInfoTitle = item.title;
                     }
                     else {
                         String newline = System.getProperty("line.separator");

                         // Use the summary if we have it.
                         if (metadata.getTitle().length() > 0) {
                             trackInfoTitle = item.title + newline + newline + metadata.getTitle();
                         }
                         else {
                             trackInfoTitle = item.title;
                         }

                         // status 0 reads as offline and anything else as online. Listener counts
                         // and bitrate follow on separate lines.
                         trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                     }
                     Audio591063.this.trackInfoShoutcast = trackInfoShoutcast;
                     // Artist, album and year are blanked, so onPrepareDialog hides those fields
                     // for this dialog.
                     trackInfoArtist = "";
                     trackInfoAlbum = "";
                     trackInfoYear = "";
                     trackInfoDescription = item.description;
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     showDialog(2);
                     isNewUrl(item.uri);
                 }
             });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Shuffle on shows the accent colour, and any other mode shows the dimmed tint.
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            if (shuffleMode != Playlist.ShuffleMode.SHUFFLE) {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                }
                else {
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                }
            }
            else {
                shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
        // The local playlist is reshuffled each time shuffle is chosen. The service's list is
        // reshuffled only when its order differs from the local one, so a list object shared by
        // both is not shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = null;

        if (audioService != null) {
            currentPlaylist = audioService.getCurrentPlaylist();
        }

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!currentPlaylist.hasSameOrder(playlist)) {
                        currentPlaylist.shuffle();
                    }
                }
                else {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save the last playlist mode for later.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                // Preferences are the source for getShuffleMode, so this write decides the mode
                // for all later reads. commit writes it synchronously.
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat icon in the dimmed tint, ONE_TRACK shows the repeat-one icon
        // in the accent, and ALL_TRACKS shows the plain repeat icon in the accent.
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
            default:
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // The service, the local playlist and the preferences are all updated, so the next
        // getRepeatMode matches.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save the last repeat mode for later.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)  {
        // Pause is shown only while playing this activity's playlist, and exactly one of play and
        // pause is visible.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewUrl(String url) {
        // A null URL counts as not new, so no status-page fetch is started for it.
        return url != null && !url.equals(lastBadUrl);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Made once with empty text and reused, so a new message replaces the one on screen.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                // Update the text and show (again).
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void playTrack(int index) {
        // The item is taken from the adapter, so nothing plays before refreshPlaylistView has
        // attached one. The service is handed this playlist with autoplay off and then told to
        // play the index. If it is not bound yet, the same intent is also used to bind.
        AudioItem item = null;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startTrackIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio591063.this, audioService.getClass());

            playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.TRACK_INDEX", index);

            startService(playIntent);

            // Forces the next setTrackTitle call to find the title view again.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;

                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        // The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.dev.app.pro.halim.hafize.Audio591063.PlaylistManager.action.LOAD", null, Audio591063.this, Audio591063_PlaylistManager.class);

        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME", "Audio591063_playlist.json");
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    private void setTrackTitle(String title) {
        // Stored even when the view is absent, so the saved state and the stopped-state checks
        // still see it.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String getTypeLabel(int ringtoneType) {
        // Only the three RingtoneManager types used here have labels, and any other value throws.
        int labelRes;

        switch (ringtoneType) {
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);

        case RingtoneManager.TYPE_ALARM:
            labelRes = R.string.alarm_sound;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            labelRes = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_RINGTONE:
            labelRes = R.string.ringtone;
            break;
        }

        return getString(labelRes);
    }

    private void expandPlaylist() {
        // The manager's current playlist is first set to an empty list carrying this playlist's id
        // and modes, and the manager fills it from the resource arrays. The local variable shadows
        // the field, so this.playlist is unchanged until the EXPANDED broadcast arrives.
        Intent intent = new Intent("com.dev.app.pro.halim.hafize.Audio591063.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio591063_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = "Audio591063/playlist_1030397_532887_591063";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist playlist = builder.build();
        Audio591063_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILES_RES_ID", R.array.Audio591063_track_files);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio591063_track_titles);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio591063_track_descriptions);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio591063_track_types);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME", "Audio591063_playlist.json");
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshProgress();
    }

    private void refreshPlaylistView() {
        // Attaches the adapter on first use and swaps the playlist afterwards. It then syncs the
        // cache, restores the list position saved by savePlaylistState and performs any pending
        // autoplay.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio591063));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        syncCache();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());

                // Autoplay never interrupts other playback. It starts only when the service is
                // stopped, or paused on a different playlist. For example, with the service paused
                // on this same playlist, autoPlayTrack is dropped without playing.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }

                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }

            // When the playlist or the service is still missing, the pending autoplay stays for
            // onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * Brings the cache service's entries for this playlist in line (CacheSyncTask), once both are
     * here.
     */
    private void syncCache() {
        if (audioCacheService != null && playlist != null) {
            // Cancelling the earlier task keeps a single walk over the playlist. Its loop checks
            // isCancelled on every item.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.audio = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase();
        eventName += "_event";

        return eventName;
    }

    private SharedPreferences getPrefs() {
        // A named file rather than getPreferences, so the saved modes do not depend on this
        // activity's class name.
        return getSharedPreferences("com.dev.app.pro.halim.hafize.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // A stored mode wins, defaulting to OFF, and valueOf throws if the stored name matches no
        // constant. The playlist, then the service, is consulted only when no preferences object
        // is available.
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else
            if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode, with SEQUENTIAL as the default.
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else
            if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void savePlaylistState() {
        // Stores the first fully visible row (0 when none is fully visible), the player state and
        // the current index in this activity's private preferences. refreshPlaylistView reads
        // "listIndex" back.
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);

                    if (playlist != null) {
                        // playlist.playerState must be non-null here, since its name() is taken
                        // without a check.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        // The list is placed in the manager's static slot before the service starts, so the
        // manager has it when the SAVE intent is handled.
        Intent intent = new Intent("com.dev.app.pro.halim.hafize.Audio591063.PlaylistManager.action.SAVE", null, Audio591063.this, Audio591063_PlaylistManager.class);

        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME", "Audio591063_playlist.json");

        Audio591063_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound and its current playlist is the same as this one.
        // Most UI updates depend on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
    }

    private void updatePlayerUi() {
        // The seek bar is looked up again on every call, because onStop clears it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is enabled only for this playlist's playback. The title is replaced only
            // when none is shown or it reads no_track, so an error or a restored title survives.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.formatTime(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second progress loop only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only on this playlist's playback. The
                        // time label follows the thumb in every case.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // Always set the visible time.
                            setCurrentTime(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Without a service playing this playlist, the controls reset to an idle look and
                // the rows redraw without a current-track marker.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void resetBlink() {
        // Does nothing until setCurrentTime has cached the view, and then leaves the time visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showRefreshProgress() {
        // A ProgressBar becomes the refresh item's action view. Before the menu exists the request
        // is only remembered.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            actionProgressActive = false;
        }
        else {
            actionProgressActive = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        // Also cancels a remembered request, so a later onCreateOptionsMenu does not show the
        // spinner.
        actionProgressActive = false;
    }

    /**
     * Runs on a background thread and reads the activity's fields through `audio`, which must be
     * set before execute. It reconciles each track's cache entry with the files on disk and with
     * the player's state, and reports whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio591063 audio;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changes = false;

            if (audio.playlist != null && audio.audioCacheService != null) {
                boolean enableCache = AudioPrefs.isCacheEnabled();
                boolean enableDownload = AudioPrefs.isAutoDownloadEnabled();

                // With a service bound, the loop also demotes stale PLAYING or STREAMING entries
                // and records the current item's state. Without one, only the retained and
                // downloaded flags are reconciled.
                if (audio.audioService != null) {
                    boolean isSamePlaylist = audio.playlist.isSamePlaylist(audio.audioService.getCurrentPlaylist());
                    AudioItem serviceItem;

                    if (isSamePlaylist) {
                        serviceItem = audio.audioService.getCurrentItem();
                    }
                    else {
                        // When the service plays another playlist, AudioItem.empty() stands in for
                        // its item. itemIsServiceItem is then never used, because isSamePlaylist
                        // is false at both checks below.
                        serviceItem = AudioItem.empty();
                    }

                    int size = audio.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean itemIsServiceItem = item.isSameTrack(serviceItem);

                            // If cache is available
                            if (audio.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);

                                // A retained entry stays retained only while caching is enabled
                                // and its file still exists. Disabling the cache unretains every
                                // entry.
                                if (cacheItem.retained) {
                                    boolean isAvailable = enableCache;

                                    if (isAvailable) {
                                        isAvailable = audio.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(audio.audioCacheService.getCachePath(uri)).exists();
                                    }

                                    if (!isAvailable) {
                                        // It has been removed from the cache.
                                        audio.audioCacheService.setRetained(uri, false);
                                        changes = true;
                                    }
                                }
                                else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isAvailable = enableCache;

                                    if (isAvailable) {
                                        isAvailable = audio.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(audio.audioCacheService.getCachePath(uri)).exists();
                                    }

                                    if (isAvailable) {
                                        audio.audioCacheService.setRetained(uri, true);
                                    }
                                    else {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changes = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, queued remote non-live tracks are handed
                                // to the download queue again.
                                if (enableDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        audio.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else
                                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // An entry that still says PLAYING or STREAMING but is not the
                                    // service's current track of this playlist is set to STOPPED.
                                    if (!isSamePlaylist || !itemIsServiceItem) {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changes = true;
                                    }
                                }
                            }

                            if (isSamePlaylist) {
                                if (itemIsServiceItem) {
                                    CacheItem.CacheState state;

                                    // The current track's entry follows the player. Playing while
                                    // streaming gives STREAMING, playing otherwise gives PLAYING,
                                    // and paused gives PAUSED. Any other player state skips the
                                    // item and leaves its entry as it was.
                                    if (audio.audioService.isPlaying()) {
                                        if (audio.audioService.isStreaming()) {
                                            state = CacheItem.CacheState.STREAMING;
                                        }
                                        else {
                                            state = CacheItem.CacheState.PLAYING;
                                        }
                                    }
                                    else
                                    if (audio.audioService.isPaused()) {
                                        state = CacheItem.CacheState.PAUSED;
                                    }
                                    else {
                                        // Skip this one.
                                        continue;
                                    }

                                    // Set this to the specified state.
                                    audio.audioCacheService.setStatus(uri, state);
                                    changes = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int size = audio.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // If cache is available
                            if (audio.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);

                                if (cacheItem.retained) {
                                    boolean isAvailable = enableCache;

                                    if (isAvailable) {
                                        isAvailable = audio.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(audio.audioCacheService.getCachePath(uri)).exists();
                                    }

                                    if (!isAvailable) {
                                        // It has been removed from the cache.
                                        audio.audioCacheService.setRetained(uri, false);
                                        changes = true;
                                    }
                                }
                                else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isAvailable = enableCache;

                                    if (isAvailable) {
                                        isAvailable = audio.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(audio.audioCacheService.getCachePath(uri)).exists();
                                    }

                                    if (isAvailable) {
                                        audio.audioCacheService.setRetained(uri, true);
                                    }
                                    else {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changes = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so onPostExecute can receive it through the Object result type.
            return new Boolean(changes);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean returnResult = (Boolean)result;

            if (!isCancelled()) {
                if (returnResult && audio.recyclerView != null) {
                    RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
