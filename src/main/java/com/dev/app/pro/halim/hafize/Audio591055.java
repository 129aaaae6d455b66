/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, a seek bar, time labels and a track title, and drives a bound AudioService by sending
 * it start intents. The service's state comes back as local broadcasts, which AudioServiceReceiver
 * mirrors into the controls. The playlist is either built at once from resource arrays or loaded
 * or expanded by Audio591055_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into
 * the local playlist before it is reconciled with the service's. A bound AudioCacheService is kept
 * in step by CacheSyncTask. Track context menus open track info dialogs, run permission flows for
 * ringtone, notification and alarm sounds, share text and manage downloads. Service bindings and
 * receivers live from onStart to onStop.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener. refreshList passes this instance to the PlaylistAdapter constructor in
 * those roles.
 */
public class Audio591055
        extends AndromoActivity

    implements View.OnClickListener, 
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean trackingEnabled;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the "material" key.
     */
    private static AndromoActivity.AndromoParentChecker parentChecker = new AndromoActivity.AndromoParentChecker();
    /**
     * Background colour taken from onToolbarSwatchReady and painted onto the music controls bar;
     * -1 from that callback leaves it unchanged.
     */
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle. It is kept even when the title view is missing, saved
     * under "StatusText", and compared with the no_track string to decide whether a fresh
     * now-playing text may overwrite it.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It is null before the
     * first connection, so almost every use is preceded by a null check or by
     * isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service's connection callback and its disconnection or unbinding in
     * onStop; onStart binds again only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * The four receivers are non-null only between onStart and onStop; the null checks in onStart
     * keep each one from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time, because syncCache cancels the previous task before it
     * starts a new one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog for dialog 2 and filled on each showing by onPrepareDialog;
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The contents of the track info dialog. showTrackInfo or the metadata callbacks fill these
     * fields, they are saved and restored with the instance state, and onPrepareDialog renders
     * them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved as a
     * parcelable, so a recreated activity reports a pending fetch and loads the playlist without
     * the one-day age limit.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task. Cancelling progress dialog 3 or destroying the activity cancels
     * it.
     */
    MetadataTask pendingTask;
    /**
     * Compared by isNewUrl to decide whether a live stream's status page is fetched, and saved in
     * the instance state. It is volatile because metadata callbacks may touch it from other
     * threads.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource tracks need expansion by the playlist manager. The playlist then
     * arrives asynchronously and is saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set false in onCreate; when true, onServiceConnected or refreshList plays track 0 once and
     * clears it.
     */
    private boolean autoPlayPending;
    private boolean activityPaused;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action whose action view becomes a ProgressBar while the playlist expands; null
     * when the menu has no refresh item or has not been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was requested before the menu existed, so onCreateOptionsMenu can
     * start it once the refresh item is available. It is saved as "StartProgressWhenActionReady".
     */
    private boolean progressStarted;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be showing; its OK button and cancelling both
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. After onServiceConnected finds the service playing the same
     * playlist, this can be the very object the service holds.
     */
    private Playlist playlist;
    private AudioCacheController cacheConnection;
    /**
     * Cached views found lazily with findViewById. onStop clears trackTitleView and seekBar, and
     * playTrack clears trackTitleView so the next updateUi rewrites the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resolved in onCreate when still -1, and used as the fallback "listening to" text when there
     * is nothing to share.
     */
    int appNameResId;
    /**
     * The ringtone kind (1 ringtone, 2 notification, 3 alarm) and the track index carried across
     * the asynchronous permission and settings requests. -1 means nothing is pending, and every
     * outcome resets both to -1.
     */
    private int pendingPermissionType;
    private int pendingPermissionTrack;
    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType playerType;
    /**
     * A single Toast that showToast reuses, so rapid taps replace its text instead of queueing
     * several toasts.
     */
    private Toast toast;
    /**
     * defaultIconColor tints the transport buttons and text. activeIconColor comes from
     * ThemeUtils.getDimmedIconColor and tints the shuffle and repeat indicators in their off
     * states.
     */
    private int defaultIconColor;
    private int activeIconColor;
    /**
     * bindRequested stops a second bindService call before the connection callback arrives. onStop
     * resets both flags after unbinding.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Feature switches consulted by the context menu and the options menu; the constructor sets
     * all of them to true.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Flipped on every blink tick; it decides whether the current-time view is shown or hidden
     * next.
     */
    private boolean titleBlinkState;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the activity. Posts
     * from background metadata callbacks therefore run on the UI thread.
     */
    private final Handler uiHandler;
    /**
     * The display rotation at creation, read in onCreate.
     */
    private int displayRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none, and it is
     * consumed once by onServiceConnected or refreshList.
     */
    private int autoPlayTrack;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheServiceConnection;
    private BlinkTimer blinkTask;
    private Runnable progressRunnable;
    
    static {
        Audio591055.trackingEnabled = true;
    }
    
    /**
     * Sets the defaults and builds the two service connections, the blink runnable and the
     * progress runnable as inner objects that capture this activity.
     */
    public Audio591055() {
        this.appNameResId = -1;
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.defaultIconColor = 0xdfffffff;
        this.activeIconColor = 0xdfffffff;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.titleBlinkState = false;
        this.uiHandler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Reconciles the activity with AudioService as soon as the binding is established.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                // The binder carries a reference to the service; what its get() returns is checked
                // for null below before the service is used.
                final ServiceBinder binder = (ServiceBinder)service;
                Audio591055.this.audioService = (AudioService)binder.serviceReference.get();
                Audio591055.this.serviceBound = true;
                // The controls are refreshed before any playlist reconciliation, so a service
                // already playing this playlist is shown at once.
                Audio591055.this.updateUi();
                // Reconnecting while the service is paused on this playlist brings back the
                // blinking time display.
                if (Audio591055.this.audioService != null && Audio591055.this.isPlayingCurrentPlaylist() && Audio591055.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (Audio591055.this.blinkTask != null) {
                        Audio591055.this.blinkTask.start();
                    }
                }
                // If the service has no playlist or an empty one, it is given ours. If it holds
                // the same playlist, we adopt its instance, which carries its current index and
                // state, and rebind the adapter to it. A different playlist in the service is left
                // alone.
                if (Audio591055.this.playlist != null && Audio591055.this.audioService != null) {
                    final Playlist servicePlaylist = Audio591055.this.audioService.getCurrentPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio591055.this.audioService.setPlaylist(Audio591055.this.playlist);
                        Audio591055.this.audioService.startTrackIndex = 0;
                        Audio591055.this.audioService.setAutoPlay(false);
                    }
                    else if (Audio591055.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio591055.this.playlist = servicePlaylist;
                        Audio591055.this.audioService.startTrackIndex = 0;
                        Audio591055.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio591055.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // An explicit AutoPlayTrack index wins over the generic autoPlayPending flag,
                    // and both are cleared so the auto-play happens only once. For example, a
                    // launch with AutoPlayTrack=3 plays track 3 here if refreshList has not
                    // consumed it already.
                    if (Audio591055.this.autoPlayTrack >= 0) {
                        Audio591055.this.playTrack(Audio591055.this.autoPlayTrack);
                        Audio591055.this.autoPlayTrack = -1;
                        Audio591055.this.autoPlayPending = false;
                    }
                    else if (Audio591055.this.autoPlayPending) {
                        Audio591055.this.playTrack(0);
                        Audio591055.this.autoPlayPending = false;
                    }
                }
                // Indicators are taken from the stored preferences, because getShuffleMode and
                // getRepeatMode read preferences first.
                Audio591055.this.updateShuffleIcon(Audio591055.this.getShuffleMode());
                Audio591055.this.updateRepeatIcon(Audio591055.this.getRepeatMode());
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio591055.this.serviceBound = false;
            }
        };
        // The order matters: the service switches to the shared "audio_cache.dat" store, merges
        // this screen's "Audio591055_cache.dat", and only then does syncCache run, since a sync
        // needs both the cache service and the playlist.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                final ServiceBinder binder = (ServiceBinder)service;
                Audio591055.this.audioCacheService = (AudioCacheService)binder.serviceReference.get();
                Audio591055.this.cacheBound = true;
                Audio591055.this.audioCacheService.switchCache("audio_cache.dat");
                Audio591055.this.audioCacheService.loadAndMerge("Audio591055_cache.dat");
                Audio591055.this.syncCache();
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Losing the connection makes the next onStart bind again.
                Audio591055.this.cacheBound = false;
                Audio591055.this.cacheConnection = null;
            }
        };
        // Blinks the current time while playback is paused.
        this.blinkTask = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio591055.this.currentTimeView != null) {
                    // Each tick shows the time if it was hidden last tick and hides it otherwise;
                    // stopBlinking leaves it visible whatever state the toggle is in.
                    if (Audio591055.this.titleBlinkState) {
                        Audio591055.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio591055.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio591055.this.titleBlinkState = !Audio591055.this.titleBlinkState;
                }
            }
        });
        // Polls the service once a second to move the seek bar and the current-time label.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Audio591055.this.audioService != null) {
                    if (Audio591055.this.seekBar != null) {
                        final int position = Audio591055.this.audioService.getCurrentPosition();
                        // -1 from getCurrentPosition means there is no position, so the label
                        // shows "0:00" instead of a formatted time.
                        if (position != -1) {
                            Audio591055.this.seekBar.setProgress(position);
                            Audio591055.this.setCurrentTime(TimeFormatter.formatTime(position));
                        }
                        else {
                            Audio591055.this.seekBar.setProgress(position);
                            Audio591055.this.setCurrentTime("0:00");
                        }
                        // The runnable reposts itself only while the service is playing, so the
                        // chain ends on pause or stop; updateUi starts it again.
                        if (Audio591055.this.audioService.isPlaying()) {
                            Audio591055.this.seekBar.postDelayed(Audio591055.this.progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }
    
    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The descriptor
     * is handed over through the static setPlaylist before the EXPAND intent is sent, and the
     * result comes back as a PLAYLIST_EXPANDED broadcast to PlaylistManagerReceiver, which stops
     * the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.dev.app.pro.halim.hafize.Audio591055.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio591055_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // The same id as the playlist built in onCreate, so expanded and resource-built playlists
        // are compared as the same playlist.
        playlistBuilder.id = "Audio591055/playlist_1030397_532887_591055";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio591055_PlaylistManager.setPlaylist(playlistBuilder.build());
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILES_RES_ID", R.array.Audio591055_track_files);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio591055_track_titles);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio591055_track_descriptions);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio591055_track_types);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME", "Audio591055_playlist.json");
        // The manager saves the expanded result itself, which is why the PLAYLIST_EXPANDED
        // handling does not call savePlaylist.
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }
    
    /**
     * Private preferences holding the shuffle and repeat modes, shared through the "AudioActivity"
     * file name; they are separate from getPreferences, which stores list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.dev.app.pro.halim.hafize.AudioActivity", 0);
    }
    
    /**
     * Enum.valueOf never returns null and throws on an unknown name. With preferences available
     * the stored name, or OFF by default, is returned, and the playlist and service fallbacks
     * apply only when getPrefs gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode playlistMode = null;
        if (prefs != null) {
            playlistMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (playlistMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            playlistMode = Playlist.RepeatMode.OFF;
        }
        return playlistMode;
    }
    
    /**
     * Same lookup as getRepeatMode under the "PLAYLIST_MODE" key, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode playlistMode = null;
        if (prefs != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }
    
    /**
     * True only for a non-null URL that differs from lastBadUrl. A null URL gives false, and so
     * does a URL equal to the recorded one, in which case onPrepareDialog shows the info without
     * fetching.
     */
    private boolean isNewUrl(final String url) {
        boolean isNew = false;
        if (url != null) {
            isNew = !url.equals(this.lastBadUrl);
        }
        return isNew;
    }
    
    /**
     * True only when the cache service is bound and the path is non-empty and exists on disk;
     * CacheSyncTask uses it to decide whether a cache entry stays retained.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }
    
    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAge milliseconds.
     * 86400000 is one day, and 0 forces a fresh load. The reply is PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.dev.app.pro.halim.hafize.Audio591055.PlaylistManager.action.LOAD", null, this, Audio591055_PlaylistManager.class);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME", "Audio591055_playlist.json");
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }
    
    private boolean isPhoneSupported() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // PHONE_TYPE_NONE is 0, so devices with no telephony report false. A missing
        // TelephonyManager counts as supported.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }
    
    /**
     * Moves the local current index first, then plays only when the adapter has an item at that
     * index and the service is bound. Otherwise the index change is kept locally and nothing is
     * sent.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(index);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            // A play the player has pending for a playlist it asked for is cancelled.
            this.audioService.startTrackIndex = 0;
            this.audioService.setAutoPlay(false);
            // The play intent targets the service's own class and carries the index; the same
            // intent is used for binding when no binding exists yet.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dev.app.pro.halim.hafize.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes updateUi take the service's now-playing text
            // instead of keeping the old title.
            this.trackTitleView = null;
            if (this.serviceBound) {
                this.updateUi();
            }
            else {
                // With no connection yet, onServiceConnected refreshes the UI once the bind
                // completes.
                this.bindRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    
    private boolean canWriteSettings() {
        // Before API 23 there is no write-settings grant, so the check passes; from 23 the user
        // must have allowed this app to modify system settings.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }
    
    /**
     * The pending type and track are stored first because both the rationale dialog and the system
     * permission request finish asynchronously. The type doubles as the permission request code
     * that onRequestPermissionsResult switches on.
     */
    private void requestStoragePermission(final int type, final int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        // A nonzero result is anything other than PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE; the cancel button reaches the
                            // default branch because showConfirmDialog wires one listener to both
                            // buttons.
                            case -1:
                                ActivityCompat.requestPermissions(Audio591055.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio591055.this.pendingPermissionType);
                                return;
                            default:
                                Audio591055.this.pendingPermissionType = -1;
                                Audio591055.this.pendingPermissionTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio591055.this.pendingPermissionType = -1;
                        Audio591055.this.pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            return;
        }
        // With the permission already held the action runs at once. Types 1, 2 and 3 map to
        // ringtone kinds 1, 2 and 4, the values getRingtoneTypeName accepts.
        switch (type) {
            case 1:
                this.setAsRingtone(track, 1);
                break;
            case 2:
                this.setAsRingtone(track, 2);
                break;
            case 3:
                this.setAsRingtone(track, 4);
                break;
            default:
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }
    
    /**
     * After the user confirms, this opens the system screen for granting this package the
     * write-settings permission with request code 50. onActivityResult then goes on to the storage
     * permission step.
     */
    private void requestWriteSettings(final int type, final int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dev.app.pro.halim.hafize"));
                        Audio591055.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audio591055.this.pendingPermissionType = -1;
                        Audio591055.this.pendingPermissionTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio591055.this.pendingPermissionType = -1;
                Audio591055.this.pendingPermissionTrack = -1;
            }
        });
    }
    
    /**
     * The checks run in order: external storage mounted, a playlist present, a valid index, the
     * item not a live stream, and telephony present when the kind is 1 (ringtone). Each failure
     * shows a long toast, and only a pass starts SetRingtoneService with the item, the playlist
     * folder and the kind.
     */
    private void setAsRingtone(final int index, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.isPhoneSupported() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dev.app.pro.halim.hafize.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dev.app.pro.halim.hafize.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.dev.app.pro.halim.hafize.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent, so
     * the service finds it when it handles the intent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.dev.app.pro.halim.hafize.Audio591055.PlaylistManager.action.SAVE", null, this, Audio591055_PlaylistManager.class);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME", "Audio591055_playlist.json");
        Audio591055_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }
    
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves both buttons, so callers tell OK from Cancel by the which
        // argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * The view is looked up lazily and cached; if the layout lacks it, the text is silently
     * dropped.
     */
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * Binds the playlist to the list, starts a cache sync, restores the saved scroll row, and then
     * settles any pending auto-play.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The first call creates the adapter, passing this activity as the context and as both
            // listeners; later calls only swap the playlist in.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio591055));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.syncCache();
        // Reads the row stored by savePlaybackState under "listIndex" in this activity's own
        // preferences, defaulting to 0.
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without both a playlist and a service, any pending auto-play waits for
        // onServiceConnected.
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        if (this.autoPlayTrack >= 0) {
            final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist());
            // Auto-play happens only when the service is stopped, or paused on some other
            // playlist. A service that is playing, or paused on this playlist, is not interrupted,
            // yet the request is still consumed: with autoPlayTrack=2 and another playlist
            // playing, nothing plays and autoPlayTrack becomes -1.
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        }
        else if (this.autoPlayPending) {
            final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrack(0);
            }
        }
        else {
            return;
        }
        this.autoPlayPending = false;
    }
    
    /**
     * Reconciles the cache service's entries for this playlist (CacheSyncTask), once both are here.
     */
    private void syncCache() {
        if (this.audioCacheService != null && this.playlist != null) {
            // cancel(true) lets the older task's loops end early at their isCancelled checks; a
            // cancelled AsyncTask gets onCancelled instead of onPostExecute, so it does not redraw
            // the list.
            if (this.cacheSyncTask != null) {
                this.cacheSyncTask.cancel(true);
            }
            this.cacheSyncTask = new CacheSyncTask();
            // The task reads everything through this field, so it must be set before execute.
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }
    
    /**
     * Does nothing until the layout manager exists. It stores the first fully visible row, with -1
     * (no such row) stored as 0, plus the playlist's player state name and current index, and
     * commit writes them synchronously.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int position;
            if ((position = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                position = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * Can be reached from metadata callbacks, so all view and dialog work is posted to the UI
     * handler. Clearing the pending task and item first means a later onSaveInstanceState no
     * longer records a fetch in progress.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata shoutcastMetadata) {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing the progress dialog, rather than dismissing it, means the next
                    // showDialog(3) builds it again and onPrepareDialog starts a new fetch.
                    Audio591055.this.removeDialog(3);
                    String trackInfoShoutcast;
                    // Non-empty metadata is detected by comparing references with
                    // ShoutcastMetadata.empty(). The title becomes the item title, two line
                    // separators and the stream title, and the status text lists online state,
                    // current and unique listeners, peak, maximum and bitrate, one per line.
                    if (shoutcastMetadata != null && shoutcastMetadata != ShoutcastMetadata.empty()) {
                        final String property = System.getProperty("line.separator");
                        Audio591055.this.trackInfoTitle = ((shoutcastMetadata.getTitle().length() > 0) ? (audioItem.title + property + property + shoutcastMetadata.getTitle()) : audioItem.title);
                        trackInfoShoutcast = Audio591055.this.getString(((shoutcastMetadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)) + property + Audio591055.this.getString(R.string.metadata_current_listeners, shoutcastMetadata.currentListeners, shoutcastMetadata.uniqueListeners) + property + Audio591055.this.getString(R.string.metadata_peak_listeners, shoutcastMetadata.peakListeners) + property + Audio591055.this.getString(R.string.metadata_max_listeners, shoutcastMetadata.maxListeners) + property + Audio591055.this.getString(R.string.metadata_bitrate, shoutcastMetadata.bitrate);
                    }
                    else {
                        Audio591055.this.trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    Audio591055.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Artist, album and year are blanked so that stale values from an earlier
                    // dialog are hidden by onPrepareDialog.
                    Audio591055.this.trackInfoArtist = "";
                    Audio591055.this.trackInfoAlbum = "";
                    Audio591055.this.trackInfoYear = "";
                    Audio591055.this.trackInfoDescription = audioItem.description;
                    Audio591055.this.trackInfoScrollY = 0;
                    Audio591055.this.showingTrackInfo = true;
                    Audio591055.this.showDialog(2);
                    Audio591055.this.isNewUrl(audioItem.uri);
                }
            });
        }
    }
    
    /**
     * SEQUENTIAL tints the icon with activeIconColor and SHUFFLE with defaultIconColor, so the
     * tint tells the two states apart; any other value is treated like SEQUENTIAL.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.activeIconColor;
                    break;
                case SHUFFLE:
                    color = this.defaultIconColor;
                    break;
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Applies the mode to the local playlist, shuffling it when the mode is SHUFFLE, and then to
     * the service's playlist. The service's copy is reshuffled only when its order differs from
     * ours, so when both are the same object it is not shuffled a second time. The icon, the
     * stored preference and an optional toast follow.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getCurrentPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && ((this.playlist != null) ? (!playlist.hasSameOrder(this.playlist)) : true)) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }
    
    /**
     * Writes the repeat mode to the service, the local playlist, the indicator and the
     * preferences; a null or empty toastMessage, as the options menu passes, shows nothing.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }
    
    /**
     * OFF shows the plain repeat icon in activeIconColor, ONE_TRACK the repeat-one icon in
     * defaultIconColor, and ALL_TRACKS the plain icon finally tinted defaultIconColor.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.activeIconColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.defaultIconColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    color = this.defaultIconColor;
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * statusText is stored before the view lookup so the text survives for the instance state even
     * if the view is absent.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * The common guard for applying service state to this screen: the service must be bound, a
     * local playlist must exist, and the service's current playlist must be the same playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist());
    }
    
    /**
     * Does nothing until the current-time view has been found; once it has, the view is forced
     * visible because the last tick may have hidden it.
     */
    void stopBlinking() {
        if (this.blinkTask != null) {
            if (this.currentTimeView != null) {
                this.blinkTask.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * The pause button shows only when the caller says playing and the service is on this
     * playlist; otherwise the play button shows. Exactly one of the two is visible whenever both
     * exist.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean playing = false;
        if (isPlaying && this.isPlayingCurrentPlaylist()) {
            playing = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Builds share text: a title with a parenthesised list of the non-empty artist, album and
     * year, then the URI when it is shareable. For example, title "Song", artist "A", no album,
     * year "Y" and a shareable uri "u" give "Song (A, Y) u", wrapped in the listening_to string.
     * Without a title only the URI is used.
     */
    private String describeItem(final AudioItem audioItem) {
        String string = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                string = title;
                if (audioItem.hasShareableUri()) {
                    // The title is non-empty in this branch, so the space separator is always
                    // added before the URI.
                    if (title.length() > 0) {
                        string = title + " ";
                    }
                    string += audioItem.uri;
                }
            }
            else {
                final String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    string = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, string);
    }
    
    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * -1 asks for the icon colour of the toolbar theme; if that theme resource is missing, the
     * earlier defaultIconColor stays. The active colour starts as the default and is replaced by
     * the dimmed variant when the theme exists. Transport buttons and time and title texts get the
     * default colour, while the shuffle and repeat indicators get the active colour.
     */
    private void updateIconColors(int color) {
        if (color == -1) {
            final int themeResId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, themeResId));
                this.defaultIconColor = color;
            }
        }
        else {
            this.defaultIconColor = color;
        }
        this.activeIconColor = this.defaultIconColor;
        final int themeResId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.activeIconColor = ThemeUtils.getDimmedIconColor(ThemeUtils.createThemedContext(this, themeResId), this.defaultIconColor);
        }
        final ImageView play = (ImageView)this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.defaultIconColor);
        }
        final TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.defaultIconColor);
        }
        final ImageView prev = (ImageView)this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView)this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.defaultIconColor);
        }
    }
    
    /**
     * Brings the service onto a freshly loaded playlist without losing the track it is on. If the
     * service holds a different playlist it is left untouched; if it holds none, it simply
     * receives the loaded one.
     */
    private void syncServicePlaylist(final Playlist loadedPlaylist) {
        if (this.audioService != null && loadedPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getCurrentPlaylist();
            if (servicePlaylist != null) {
                Playlist.trace();
                // When the service's playlist equals the current local one, no index search is
                // needed and only the player state is copied.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Keep the track the service is currently on.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the
                    // service's current item. Otherwise the item is looked up in the loaded
                    // playlist, first as an item and then by URI; if it is not found, or there is
                    // no current item, the index stays -1 and is not applied.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state makes the loaded playlist report the same playing or paused
                // state as the service.
                loadedPlaylist.playerState = this.audioService.getPlayerState();
            }
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.startTrackIndex = 0;
        }
    }
    
    /**
     * Refreshes every control from the service. The seek bar is looked up again each time, and a
     * layout without one ends the update early.
     */
    private void updateUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasCurrentTrack()) {
                // The seek bar's range is the track duration, in the units that getCurrentPosition
                // and seekTo also use.
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is rewritten only when no title is shown yet, as after playTrack or
                // onStop cleared the cached view, or when it reads no_track, so error messages set
                // by broadcasts are kept otherwise.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTime(TimeFormatter.formatTime(position));
                }
                else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
                final int duration = this.audioService.getDuration();
                // A duration of -1 means unknown and shows "0:00".
                this.setTotalTime((duration == -1) ? "0:00" : TimeFormatter.formatTime(duration));
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
            // Seeking applies only to user drags while the service is still on this playlist; the
            // label follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (fromUser && Audio591055.this.audioService != null) {
                        if (Audio591055.this.isPlayingCurrentPlaylist()) {
                            Audio591055.this.audioService.seekTo(progress);
                        }
                        Audio591055.this.setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                }
                
                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }
                
                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
        else {
            // Without a service playing this playlist the controls return to their idle state, and
            // the list is redrawn so rows drop any playing indicators.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Only kinds 1, 2 and 4 are accepted; any other value throws IllegalArgumentException, so
     * callers must pass the mapped kind, not the context-menu type.
     */
    private String getRingtoneTypeName(final int type) {
        int resId = 0;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(resId);
    }
    
    /**
     * When the refresh item exists the spinner is shown at once and nothing is left pending.
     * Otherwise progressStarted records the request so onCreateOptionsMenu can show it.
     */
    private void startRefreshAnimation() {
        boolean progressStarted;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, new ProgressBar(this));
            progressStarted = false;
        }
        else {
            progressStarted = true;
        }
        this.progressStarted = progressStarted;
    }
    
    /**
     * Restores the normal refresh icon and drops any spinner request that was still pending.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressStarted = false;
    }
    
    @Override
    public final void onPlaylistItemClick(final int index) {
        // Negative indices, such as a row without a valid position, are ignored.
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getEventName();
        this.getActivityTitleForAnalytics();
    }
    
    /**
     * Every entry stores the track index as its item id and encodes the action in its group id: 6
     * info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected
     * decodes the pair, and nothing is added for an invalid index.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only when the feature is on and the device has telephony,
            // matching the check in setAsRingtone.
            if (this.ringtoneEnabled && this.isPhoneSupported()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio591055_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
    
    /**
     * Code 50 is the write-settings screen opened by requestWriteSettings. If the grant is now in
     * place and both pending values are still set, the flow continues to the storage permission;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    this.requestStoragePermission(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Dispatches the music control buttons by view id; views without a matching id do nothing.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // The service is given this playlist before it plays, with the current index or 0
                // when there is no playlist, and player type 0.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startTrackIndex = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.dev.app.pro.halim.hafize.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // While the service is on this playlist, previous and next go to the service;
            // otherwise only the local index moves and the list is redrawn to show it.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a tap switches between the two
            // modes.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for the new
            // mode.
            switch (this.getRepeatMode()) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * The item id is a track index and the group id an action. Entries with id -1 or an unknown
     * group go to the base class, and every group handled here reports true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        // The info request just shows progress dialog 3; onPrepareDialog picks the fetch for
        // pendingTrackItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    // The live-stream check here has no effect; onPrepareDialog makes that choice.
                    selected.trackType.isLiveStream();
                    this.pendingTrackItem = selected;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 first need the write-settings grant and then the storage permission; the
        // context type (1, 2, 3) travels through both steps and is mapped to ringtone kinds 1, 2
        // and 4 only when the sound is set.
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettings(1, itemId);
                    }
                }
                return true;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettings(2, itemId);
                    }
                }
                return true;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettings(3, itemId);
                    }
                }
                return true;
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            final String description = this.describeItem(selected);
                            // If the description comes out empty, the share text falls back to
                            // "listening to" plus the app name.
                            final String text = description.length() == 0 ? this.getString(R.string.listening_to, AppNames.getAppName(this, this.appNameResId)) : description;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            // Downloads a remote, non-live track and plays it once the download completes. The
            // play intent carries the index, player type 0, the playlist id, the manager prefix,
            // the title, and a pending intent that reloads the saved playlist JSON, presumably so
            // AudioService can rebuild the playlist if needed.
            case 11:
                if (this.playlist != null) {
                    final AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isRemote() && !selected.trackType.isLiveStream()) {
                        // Two separate request codes from PendingIdGenerator.nextId(). PendingIntents with
                        // equal intents and the same request code would be merged into one, so the
                        // play and load intents must not share a code.
                        final int requestCode = PendingIdGenerator.nextId();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = selected.title;
                        final Intent playIntent = new Intent("com.dev.app.pro.halim.hafize.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYLIST_MANAGER_PREFIX", Audio591055_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio591055_PlaylistManager.createLoadIntent(this, "Audio591055_playlist.json");
                        playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIdGenerator.nextId(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY and the pending play
                            // intent starts the service. The break leads to the analytics calls
                            // after the switch.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(selected.uri, false, true, service);
                                break;
                            }
                            final Intent downloadIntent = new Intent("com.dev.app.pro.halim.hafize.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY_INTENT", service);
                            this.startService(downloadIntent);
                            break;
                        }
                        // Reached only when no PendingIntent could be created for the play intent.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Queues a download of a remote, non-live track with no auto-play, directly or through
            // a DOWNLOAD intent when the cache service is not bound.
            case 12:
                if (this.playlist != null) {
                    final AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isRemote() && !selected.trackType.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.enqueueDownload(selected.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.dev.app.pro.halim.hafize.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; without it the request is acknowledged
                // but nothing happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        this.audioCacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }
                return true;
            // Both groups play the chosen track.
            case 14:
            case 15:
                this.playTrack(itemId);
                break;
            case 16:
                // Pausing applies only when the chosen row is the service's current track on this
                // playlist, so pausing another row's menu does not pause unrelated playback.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startTrackIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startTrackIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            // Resets the chosen track to its start. The current track is sought to 0 in the
            // service, and the cache's stored position is zeroed when the cache is bound. The list
            // is redrawn only if one of these happened.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startTrackIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setPlaybackPosition(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setPlaybackPosition(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached copy of the chosen track, directly or through a DELETE intent
            // when the cache service is not bound.
            case 19:
                if (this.playlist != null) {
                    final AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(selected.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.dev.app.pro.halim.hafize.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", selected.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only through the break statements in groups 11, 14 and 15.
        getEventName();
        this.getActivityTitleForAnalytics();
        return true;
    }
    
    /**
     * Sets up the controls and the list, restores saved state, and then chooses how the playlist
     * arrives: loaded asynchronously by the manager, built at once from resources, or left to a
     * manager operation already running.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio591055_activity_title);
        final ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppNames.getAppNameResId(this);
        }
        // A fetch or dialog in progress at save time is remembered, so the saved playlist is
        // loaded fresh instead of within the one-day limit.
        boolean trackInfoPending;
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressStarted = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // The "AutoPlayTrack" extra names the track to play once the service and the playlist
            // are ready; -1 means none.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is idle, this activity starts the work itself; when it is busy, its
        // broadcasts will deliver the playlist.
        if (!Audio591055_PlaylistManager.isWorking(this)) {
            this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio591055_track_types, R.array.Audio591055_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A restored track info dialog forces a fresh load.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio591055/playlist_1030397_532887_591055";
                final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio591055_track_files, R.array.Audio591055_track_titles, R.array.Audio591055_track_descriptions, R.array.Audio591055_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        }
        else {
            if (bundle == null) {
                // Only a fresh start recomputes the flags here; a restored activity keeps the
                // values read from the bundle.
                this.needRefreshAction = this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio591055_track_types, R.array.Audio591055_track_files);
            }
            // A manager already expanding gets its spinner back; PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING broadcast removes it.
            if (Audio591055_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys control media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        this.updateIconColors(-1);
    }
    
    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the indeterminate progress shown
     * while info is fetched. Both are filled in onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio591055.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio591055.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so a later request builds it again.
                        if (Audio591055.this.pendingTask != null) {
                            Audio591055.this.pendingTask.cancel(true);
                            Audio591055.this.pendingTask = null;
                            Audio591055.this.pendingTrackItem = null;
                            Audio591055.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }
    
    /**
     * Share is forced into the action bar with showAsAction 2 (SHOW_AS_ACTION_ALWAYS) or removed
     * when disabled. Refresh is kept only for expandable playlists, and a spinner request made
     * before the menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStarted) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Stops the metadata fetch and the blink timer and drops the service reference before the base
     * teardown.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        if (this.blinkTask != null) {
            this.blinkTask.stop();
        }
        super.onDestroy();
    }
    
    /**
     * handled decides whether the base class also sees the item; repeat choices count as handled
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can restore it when
                // the expanded playlist arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareText = "";
                // Share text comes from the service's now-playing text plus its current item's
                // shareable URI, else from describeItem on the playlist's current item, else the
                // app name.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeItem(this.playlist.getCurrentItem());
                }
                final String text = shareText.length() == 0 ? this.getString(R.string.listening_to, AppNames.getAppName(this, this.appNameResId)) : shareText;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    
    /**
     * Saves the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.activityPaused = false;
    }
    
    /**
     * Fills dialog 2 from the trackInfo fields, or starts the info fetch for dialog 3.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section shows its heading, divider and text only when its value is non-empty,
            // and hides all three otherwise; only the title falls back to a fixed
            // track_has_no_title string.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position saved with the instance state.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio591055.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Live streams with a URL other than lastBadUrl get a status-page fetch; a live stream
            // whose URL equals it shows the info at once with empty metadata. Assets are read from
            // the APK through AssetMetadataTask, and every other item is read from its URI.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (this.isNewUrl(item.uri)) {
                        this.pendingTrackItem = item;
                        final MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio591055_StatusPageCallback(this, item));
                        this.pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                        return;
                    }
                    this.showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }
                this.pendingTrackItem = item;
                final TrackInfoListener tagListener = new Audio591055_TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    final AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
                    this.pendingTask = assetTask;
                    try {
                        final String url = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // The folder prefixes the asset path: folder "music" and uri "a.mp3" give
                        // "music/a.mp3", while a null or empty folder leaves the uri alone.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingTrackItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Audio591055_ShowInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                final StreamMetadataTask streamTask = new StreamMetadataTask(tagListener);
                this.pendingTask = streamTask;
                streamTask.execute(new String[] { item.uri });
                return;
            }
            // With no pending item the fetch cannot start, so a failure toast is posted instead.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Audio591055_InfoFailedToast(this));
            }
        }
    }
    
    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; an unknown repeat
     * mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Request codes 1 to 3 are the types passed by requestStoragePermission. The sound is set only
     * when the first result is PERMISSION_GRANTED (0); an empty result, as from an interrupted
     * request, sets nothing. The pending state is cleared whatever happened.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }
    
    /**
     * For expandable playlists, coming back re-expands when the manager reports EXPANDED and
     * reloads with the one-day limit when it reports SAVED; other states trigger nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            final PlaylistStatus status = Audio591055_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves the track info dialog, pending fetch and refresh flags under the keys onCreate reads
     * back. The dialog's scroll offset is captured only while it is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressStarted);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds to AudioService with a START intent and player type 0 at most once until onStop, binds
     * the cache service, registers the four local receivers, and refreshes the controls. The
     * receivers use LocalBroadcastManager, so they hear only broadcasts sent inside this process.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPodcastPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.dev.app.pro.halim.hafize.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.dev.app.pro.halim.hafize.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dev.app.pro.halim.hafize.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dev.app.pro.halim.hafize.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dev.app.pro.halim.hafize.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dev.app.pro.halim.hafize.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.dev.app.pro.halim.hafize.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.dev.app.pro.halim.hafize.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.dev.app.pro.halim.hafize.Audio591055.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.dev.app.pro.halim.hafize.Audio591055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.dev.app.pro.halim.hafize.Audio591055.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.dev.app.pro.halim.hafize.Audio591055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.dev.app.pro.halim.hafize.Audio591055.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        if (this.cacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.dev.app.pro.halim.hafize.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.dev.app.pro.halim.hafize.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.dev.app.pro.halim.hafize.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
        }
        this.updateUi();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on leaving unless the manager is already saving or
        // expanding, which would race with this save.
        if (this.playlistExpandable && !Audio591055_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // The sync is cancelled before unbinding because it reads the service fields on its
        // background thread.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // Cached views are dropped so the next onStart and updateUi look them up afresh and
        // rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }
    
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int iconColor) {
        // -1 means no swatch colour, so the bar keeps its colour; the icon colour goes through
        // even when -1, and updateIconColors then takes it from the toolbar theme.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.updateIconColors(iconColor);
    }
    
    /**
     * Empty override: the user leaving the screen does nothing here, and the base implementation
     * is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.dev.app.pro.halim.hafize.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dev.app.pro.halim.hafize.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Applies the playlist manager's results: loaded or expanded playlists replace the local one,
     * "not loaded" triggers an expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dev.app.pro.halim.hafize.Audio591055.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, because the service's playlist
                // must be compared with the playlist shown until now; the service is pushed the
                // new one only if it had none or was on that playlist.
                final boolean pushToService = Audio591055.this.audioService != null && (Audio591055.this.audioService.getCurrentPlaylist() == null || Audio591055.this.audioService.getCurrentPlaylist().isSamePlaylist(Audio591055.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio591055.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio591055.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio591055_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio591055.this.playlist = loadedPlaylist;
                    // The stored modes are reapplied because the loaded playlist carries whatever
                    // modes were saved with it.
                    Audio591055.this.playlist.repeatMode = repeatMode;
                    Audio591055.this.playlist.shuffleMode = shuffleMode;
                    Audio591055.this.syncServicePlaylist(Audio591055.this.playlist);
                    Audio591055.this.refreshList();
                    Audio591055.this.updateShuffleIcon(Audio591055.this.getShuffleMode());
                    Audio591055.this.updateRepeatIcon(Audio591055.this.getRepeatMode());
                    Audio591055.this.savePlaylist();
                    if (pushToService) {
                        Audio591055.this.audioService.setPlaylist(Audio591055.this.playlist);
                        Audio591055.this.audioService.startTrackIndex = 0;
                    }
                    Audio591055.this.updateUi();
                    // A service still paused on this playlist gets the blinking time display back
                    // after the reload.
                    if (Audio591055.this.audioService != null && Audio591055.this.isPlayingCurrentPlaylist() && Audio591055.this.audioService.getPlayerState() == AudioService.PlayerState.Paused && Audio591055.this.blinkTask != null) {
                        Audio591055.this.blinkTask.start();
                    }
                }
            }
            else if ("com.dev.app.pro.halim.hafize.Audio591055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio591055.this.expandPlaylist();
            }
            else if ("com.dev.app.pro.halim.hafize.Audio591055.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded playlist, minus savePlaylist, since expansion was
                // requested with save-after-expanding. The spinner stops even when no playlist
                // came back.
                final boolean pushToService = Audio591055.this.audioService != null && (Audio591055.this.audioService.getCurrentPlaylist() == null || Audio591055.this.audioService.getCurrentPlaylist().isSamePlaylist(Audio591055.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio591055.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio591055.this.getShuffleMode();
                final Playlist loadedPlaylist2 = Audio591055_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist2 != null) {
                    Audio591055.this.playlist = loadedPlaylist2;
                    Audio591055.this.playlist.repeatMode = repeatMode;
                    Audio591055.this.playlist.shuffleMode = shuffleMode;
                    Audio591055.this.syncServicePlaylist(Audio591055.this.playlist);
                    Audio591055.this.refreshList();
                    Audio591055.this.updateShuffleIcon(Audio591055.this.getShuffleMode());
                    Audio591055.this.updateRepeatIcon(Audio591055.this.getRepeatMode());
                    if (pushToService) {
                        Audio591055.this.audioService.setPlaylist(Audio591055.this.playlist);
                        Audio591055.this.audioService.startTrackIndex = 0;
                    }
                }
                Audio591055.this.stopRefreshAnimation();
            }
            else if ("com.dev.app.pro.halim.hafize.Audio591055.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.dev.app.pro.halim.hafize.Audio591055.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // The STATUS extra must be a PlaylistStatus name, otherwise valueOf throws.
                    // Only ERROR_EXPANDING has a visible effect: it stops the spinner.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio591055.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Registered from onStart to onStop; cache changes are picked up by CacheSyncTask.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Mirrors AudioService broadcasts into the controls, ignoring every broadcast while the
     * service is not on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio591055.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dev.app.pro.halim.hafize.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.STATE");
                intent.getIntExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlayerState, otherwise valueOf throws.
                switch (AudioService.PlayerState.valueOf(stringExtra)) {
                    // Preparing shows the pause button and a reset position before playback
                    // begins.
                    case Preparing: {
                        if (Audio591055.this.audioService != null) {
                            Audio591055.this.setTrackTitle(Audio591055.this.audioService.getNowPlayingText());
                        }
                        Audio591055.this.updatePlayPauseButtons(true);
                        Audio591055.this.stopBlinking();
                        if (Audio591055.this.seekBar != null) {
                            Audio591055.this.seekBar.setProgress(0);
                        }
                        Audio591055.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio591055.this.seekBar == null) {
                            Audio591055.this.seekBar = (SeekBar)Audio591055.this.findViewById(R.id.seekbar);
                        }
                        if (Audio591055.this.seekBar != null) {
                            Audio591055.this.seekBar.setProgress(0);
                        }
                        Audio591055.this.setCurrentTime("0:00");
                        Audio591055.this.updatePlayPauseButtons(false);
                        Audio591055.this.stopBlinking();
                        // A stopped player clears its title to empty, unless the title already
                        // reads no_track.
                        if (Audio591055.this.statusText != null && !Audio591055.this.statusText.equals(Audio591055.this.getString(R.string.no_track))) {
                            Audio591055.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing runs a full updateUi, which also sets the seek range and starts
                    // position polling.
                    case Playing: {
                        Audio591055.this.updateUi();
                        Audio591055.this.updatePlayPauseButtons(true);
                        Audio591055.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio591055.this.updatePlayPauseButtons(false);
                        if (Audio591055.this.blinkTask != null) {
                            Audio591055.this.blinkTask.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their indicators follow the player.
                final RecyclerView.Adapter adapter = Audio591055.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dev.app.pro.halim.hafize.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio591055.this.seekBar != null) {
                    // A missing SEEK_POSITION extra counts as position 0.
                    final int intExtra = intent.getIntExtra("com.dev.app.pro.halim.hafize.extra.SEEK_POSITION", 0);
                    Audio591055.this.seekBar.setProgress(intExtra);
                    Audio591055.this.setCurrentTime(TimeFormatter.formatTime(intExtra));
                }
            }
            else if ("com.dev.app.pro.halim.hafize.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title;
                // An empty text becomes no_track. While the service is stopped, a real title turns
                // into an empty string, matching the Stopped case.
                if ((title = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.NOW_PLAYING_TEXT")) != null && title.length() != 0) {
                    if (Audio591055.this.audioService != null && Audio591055.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Audio591055.this.statusText != null && !Audio591055.this.statusText.equals(Audio591055.this.getString(R.string.no_track))) {
                        title = "";
                    }
                }
                else {
                    title = Audio591055.this.getString(R.string.no_track);
                }
                Audio591055.this.setTrackTitle(title);
            }
            else if (!"com.dev.app.pro.halim.hafize.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.dev.app.pro.halim.hafize.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio591055.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    
    /**
     * Reconciles the cache service's entries with the playlist on a background thread and returns
     * whether anything changed; onPostExecute redraws the list when it did. It reads the
     * activity's fields directly, so it must be cancelled before they go away, as onStop does.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio591055 activity;
        
        @Override
        protected final Object doInBackground(final Object... array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean cacheEnabled = AudioPrefs.isCacheEnabled();
                final boolean autoDownload = AudioPrefs.isAutoDownloadEnabled();
                // With the service bound, playback states are reconciled too; without it, only the
                // retained and downloaded flags are.
                if (this.activity.audioService != null) {
                    final boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getCurrentPlaylist());
                    // When the service is on another playlist, an empty item stands in as the
                    // current one, so no row matches it.
                    final AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrent = item.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.isAvailable(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                // A retained entry stays retained only while caching is enabled
                                // and its file exists; otherwise the flag is dropped.
                                if (cacheItem.retained) {
                                    if (!(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        this.activity.audioCacheService.setRetained(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        this.activity.audioCacheService.setRetained(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state comes from the CacheItem fetched before the updates
                                // above. Queued items are enqueued only when auto-download is on
                                // and the item is remote and not live; PLAYING or STREAMING
                                // entries that are not the service's current track are set to
                                // STOPPED.
                                final CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        this.activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status is set from the service even when the URL
                            // has no cache entry: STREAMING or PLAYING while playing, PAUSED while
                            // paused, and unchanged otherwise.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState status;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(url, status);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (this.activity.audioCacheService.isAvailable(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.retained) {
                                    // Usable retained files and entries in any state other than
                                    // DOWNLOADED are skipped with continue; every other entry
                                    // counts as a change.
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setRetained(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        this.activity.audioCacheService.setRetained(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            // A redraw happens only when the task was not cancelled, something changed, and the
            // list still exists.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
