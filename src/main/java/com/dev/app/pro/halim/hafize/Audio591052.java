/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, skip, shuffle and repeat
 * controls, and drives playback by sending action intents to a bound AudioService. onStart binds
 * AudioService and AudioCacheService and registers local receivers for player, playlist-manager,
 * ringtone and cache broadcasts, and onStop releases them again. The playlist is either built at
 * once from resource arrays or, when its tracks can be expanded, loaded and expanded by
 * Audio591052_PlaylistManager, whose broadcasts replace the playlist field and pass it on to the
 * service. Shuffle and repeat modes are kept in shared preferences and copied into both this
 * activity's playlist and the service's playlist. A per-track context menu can set a track as
 * ringtone, notification or alarm sound once permissions allow it, share the track, manage its
 * cached download, or show a track info dialog filled by a background metadata task.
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

public class Audio591052 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Compared by isNewUrl before a live stream's metadata is fetched, and written to and read
     * back from the instance state bundle so it survives recreation. It is volatile, so a read on
     * one thread sees a write made on another.
     */
    volatile String lastBadUrl;
    /**
     * The playlist shown in the list. It can be replaced by the service's own instance when the
     * ids match (playerConnection) or by the manager's instance after a load or expand
     * (PlaylistManagerReceiver), so code should read the field again instead of keeping an older
     * reference.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private int toolbarColor;
    private static boolean defaultEnabled = true;
    /**
     * Set when a refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu then starts the animation. Saved and restored with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * True only when the playlist can be expanded. onCreateOptionsMenu keeps the refresh menu item
     * only while this is set.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track resources contain expandable entries. This flag chooses between building
     * the playlist directly and going through the playlist manager, and it also gates the saving
     * in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.AndromoParentChecker parentChecker = new AndromoActivity.AndromoParentChecker();
    /**
     * Starts at -1 and is set to the display rotation in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Set to true when a configuration change retains this instance and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * The last text passed to setTrackTitle. Several places compare it with the no_track string to
     * decide whether a real title is shown, and it is restored after recreation.
     */
    private String statusText;
    private TextView trackTitleText;
    /**
     * serviceBound becomes true in playerConnection.onServiceConnected. serviceBinding marks a
     * bind that has started but not yet connected, so onStart does not bind a second time.
     */
    private boolean serviceBound = false;
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * At most one sync task is kept; syncCache cancels the previous one before starting a new one,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text shown in the track info dialog (dialog 2). They are
     * filled by showTrackInfo and saved in onSaveInstanceState so the dialog can be rebuilt after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is open. Its OK button and its cancel listener both clear
     * it.
     */
    boolean showingTrackInfo;
    /**
     * The item whose metadata is being fetched. It is non-null only while the progress dialog
     * (dialog 3) is loading, and it is saved as a parcelable so onCreate can tell that a fetch was
     * still running.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and showTrackInfo clears it.
     */
    MetadataTask metadataTask;
    /**
     * When true, the first track plays as soon as both the playlist and the service are ready.
     * onCreate sets it to false, and each path that consumes it also clears it.
     */
    private boolean playFirstPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Resource id of the app name used in share text. It starts at -1 and is looked up once in
     * onCreate.
     */
    int listeningResId = -1;
    private MenuItem refreshMenuItem;
    /**
     * permissionRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex describe a
     * set-as-sound request that is waiting for the write-settings screen or the storage permission
     * dialog. A value of -1 means nothing is pending, and both are reset together whenever the
     * request finishes or is refused.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheService audioCacheService;
    private Toast toast = null;
    /**
     * Tint values that are replaced by applyThemeColors, which onCreate calls before any control
     * is shown.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private boolean cacheServiceBound;
    private boolean serviceBinding = false;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuShown = true;
    private boolean titleVisible = false;
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is used
     * once: playerConnection or refreshPlaylistView plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController pendingTask;

    /**
     * Returns "audio_event". The call sites in this class ignore the returned value.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio591052_activity_title);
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
        // Class names from a resource array, used by the base activity.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether a parent activity can be reached, using the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermissionAndSet(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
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
                if (this.audioService != null) {
                    // The service is given this playlist first so that the PLAY intent applies to
                    // it. The track index is the playlist's current index, or 0 when there is no
                    // playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startTrackIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.dev.app.pro.halim.hafize.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    intent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing another playlist or none, only the local current
                // index moves and the list is redrawn, so the highlighted row changes but no
                // playback starts.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE. The string passed in is shown as a toast
                // by setShuffleMode.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Cycles through the repeat modes OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each
                // step shows its own toast message.
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int audioItemIndex = item.getItemId();
        if (audioItemIndex == -1) {
            return super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm all take the same path. First
                    // WRITE_SETTINGS is obtained, through the system settings screen if it is not
                    // yet granted. Then the storage permission is obtained, and after that
                    // setAsRingtoneType runs with the pending index.
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(1, audioItemIndex);
                        } else {
                            this.requestWriteSettingsAndSet(1, audioItemIndex);
                        }

                        return true;
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(2, audioItemIndex);
                        } else {
                            this.requestWriteSettingsAndSet(2, audioItemIndex);
                        }

                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(3, audioItemIndex);
                        } else {
                            this.requestWriteSettingsAndSet(3, audioItemIndex);
                        }

                        return true;
                    }
                    break;
                case 4:
                    // Sharing sends a plain-text SEND intent. If formatListeningText yields an
                    // empty string, the fallback text names the app instead of the track.
                    if (this.shareMenuEnabled) {
                        AudioItem audioItem = null;
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(audioItemIndex);
                            if (audioItem != null) {
                                String msg = this.formatListeningText(audioItem);
                                if (msg.length() == 0) {
                                    msg = this.getString(R.string.listening_to, AppNames.getAppName(this, this.listeningResId));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    // Stores the item and shows the progress dialog. onPrepareDialog then starts
                    // the matching metadata task for it. The item is returned as handled even when
                    // the playlist or the item is missing.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(audioItemIndex);
                        if (audioItem != null) {
                            // The result of isLiveStream is discarded. Live and stored items are told
                            // apart later, in onPrepareDialog.
                            audioItem.trackType.isLiveStream();
                            this.trackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }

                    return true;
                case 11:
                    // Downloads a remote, non-live track and then plays it. A PLAY intent for this
                    // position, playlist id, manager prefix and optional title is wrapped in a
                    // PendingIntent, together with a second PendingIntent that reloads the saved
                    // playlist file. Both are handed to the cache service so it can fire them
                    // after the download.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(audioItemIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            String fromUri = audioItem.uri;
                            int id = PendingIdGenerator.nextId();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.dev.app.pro.halim.hafize.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.TRACK_INDEX", audioItemIndex);
                            playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYLIST_MANAGER_PREFIX", Audio591052_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio591052_PlaylistManager.createLoadIntent(this, "Audio591052_playlist.json");
                            playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIdGenerator.nextId(), loadIntent, 0));
                            // Each PendingIntent gets its own request code from PendingIdGenerator.
                            // PendingIntents that differ only in extras would otherwise match and
                            // overwrite each other.
                            PendingIntent pendingIntent = PendingIntent.getService(this, id, playIntent, 0);
                            if (pendingIntent != null) {
                                // If the cache service is bound it is called directly. Otherwise
                                // it is started with a DOWNLOAD intent carrying the same uri, the
                                // autoplay flag and the PendingIntent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(fromUri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.dev.app.pro.halim.hafize.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", fromUri);
                                    downloadIntent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                                return true;
                            }

                            // If no PendingIntent was obtained, an error toast is shown but the
                            // entry is still reported as handled.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                // Queues the download of a remote, non-live track without autoplay. When the cache
                // service is not bound it is started with AUTOPLAY set to false.
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(audioItemIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            String fromUri = audioItem.uri;
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(fromUri);
                                return true;
                            }

                            Intent downloadIntent = new Intent("com.dev.app.pro.halim.hafize.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", fromUri);
                            downloadIntent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            return true;
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; unlike downloading, there is no
                    // startService path for it.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(audioItemIndex);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            this.audioCacheService.cancelDownload(fromUri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Both entries play the chosen position through playTrack.
                    this.playTrack(audioItemIndex);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause applies only when the chosen row is the service's current track in
                    // this same playlist. Autoplay is turned off first so the service does not
                    // continue on its own.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist()) && this.playlist.isCurrentIndex(audioItemIndex)) {
                        this.audioService.startTrackIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                        return true;
                    }
                    break;
                case 17:
                    // Stop uses the same check as pause: the row must be the service's current
                    // track in this playlist.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist()) && this.playlist.isCurrentIndex(audioItemIndex)) {
                        this.audioService.startTrackIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                        return true;
                    }
                    break;
                case 18:
                    // Resets the playback position to zero. For the service's current track the
                    // player seeks to 0, and the cache also records 0 when it is bound. For any
                    // other track only the cache record changes, so without a bound cache service
                    // nothing happens and the case breaks. refresh works as a flag that decides
                    // whether the list is redrawn.
                    if (this.audioService != null && this.playlist != null) {
                        int refresh;
                        if (this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist()) && this.playlist.isCurrentIndex(audioItemIndex)) {
                            this.audioService.startTrackIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            refresh = 1;
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setPlaybackPosition(this.playlist.getItemUri(audioItemIndex), 0);
                            }
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setPlaybackPosition(this.playlist.getItemUri(audioItemIndex), 0);
                            refresh = 1;
                        } else {
                            refresh = 0;
                        }

                        if (refresh != 0) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                            return true;
                        }
                    }
                    break;
                case 19:
                    // Deletes the track's cached file, either directly or by starting the cache
                    // service with a DELETE intent.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(audioItemIndex);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCache(fromUri);
                                return true;
                            }

                            Intent cacheIntent = new Intent("com.dev.app.pro.halim.hafize.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", fromUri);
                            this.startService(cacheIntent);
                            return true;
                        }
                    }
                    break;
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    return super.onContextItemSelected(item);
            }

            // A case that breaks because one of its checks failed still ends here and reports the
            // entry as handled, so super is not called for it.
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = null;
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio591052_activity_title);
        {
            // The ViewStub is inflated with the controls layout. Because the inflated id is -1
            // (View.NO_ID), the inflated root keeps the id declared in its own layout.
            ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
                stub.setInflatedId(-1);
                if (stub.inflate() == null) {
                    stub.setVisibility(View.GONE);
                }
            }

            if (this.playButton == null) {
                this.playButton = (ImageButton) this.findViewById(R.id.play);
            }

            if (this.playButton != null) {
                this.playButton.setOnClickListener(this);
            }

            if (this.pauseButton == null) {
                this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
            }

            if (this.pauseButton != null) {
                this.pauseButton.setOnClickListener(this);
            }

            ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
            if (prevButton != null) {
                prevButton.setOnClickListener(this);
            }

            ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
            if (nextButton != null) {
                nextButton.setOnClickListener(this);
            }

            ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
            if (shuffleIndicator != null) {
                shuffleIndicator.setOnClickListener(this);
            }

            ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
            if (repeatIndicator != null) {
                repeatIndicator.setOnClickListener(this);
            }

            this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
            // Tells the RecyclerView that its size does not depend on the adapter's contents.
            this.recyclerView.setHasFixedSize(true);
            this.layoutManager = new LinearLayoutManager(this);
            this.recyclerView.setLayoutManager(this.layoutManager);
            if (this.listeningResId == -1) {
                this.listeningResId = AppNames.getAppNameResId(this);
            }

            // set when a track info dialog was open or still loading
            boolean restoringTrackInfo;
            // restoringTrackInfo is true when the dialog was open or when a metadata fetch was
            // still running (trackInfoItem was saved). In either case the playlist is loaded with
            // a max age of 0 further down.
            if (savedInstanceState != null) {
                restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                this.showingTrackInfo = restoringTrackInfo;
                // Read back under the same key that onSaveInstanceState uses to write it.
                this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
                this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
                if (this.trackInfoItem != null) {
                    restoringTrackInfo = true;
                }

                this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
                this.statusText = savedInstanceState.getString("StatusText");
                // Puts the saved status text back into the title view. setTrackTitle also stores
                // it in statusText again.
                if (this.statusText != null) {
                    this.setTrackTitle(this.statusText);
                }

                this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
                this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            } else {
                restoringTrackInfo = false;
            }

            // AutoPlayTrack selects a track to start once the service is bound. The
            // fromNotification extra is read but its value is not kept.
            intent = this.getIntent();
            if (intent != null) {
                this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                intent.getBooleanExtra("fromNotification", false);
            }

            this.playFirstPending = false;
            // If the manager is already loading or expanding, this method waits for its broadcast
            // instead of starting another request. In that case the expandable flags are computed
            // only on a fresh start, because after recreation they come from the bundle.
            if (!Audio591052_PlaylistManager.isLoadingOrExpanding(this)) {
                this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio591052_track_types, R.array.Audio591052_track_files);
                if (this.playlistExpandable) {
                    this.needRefreshAction = true;
                    // This value (86400000 ms, which is 24 hours) is sent to the manager as
                    // MAX_AGE_MILLISECS. When a track info dialog is being restored, 0 is passed
                    // instead.
                    long maxAgeMillis = 86400000L;
                    if (!this.showingTrackInfo && !restoringTrackInfo) {
                        this.loadPlaylist(maxAgeMillis);
                    } else {
                        this.loadPlaylist(0L);
                    }
                } else {
                    // A playlist that cannot be expanded is built right away from the four
                    // resource arrays. It gets the same id string that expandPlaylist uses, and it
                    // takes its shuffle and repeat modes from the preferences.
                    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                    builder.id = "Audio591052/playlist_1030397_532887_591052";
                    builder = builder.fromResources(this, R.array.Audio591052_track_files, R.array.Audio591052_track_titles, R.array.Audio591052_track_descriptions, R.array.Audio591052_track_types);
                    builder.source = Playlist.PlaylistSource.AUTOMATIC;
                    builder.shuffleMode = this.getShuffleMode();
                    builder.repeatMode = this.getRepeatMode();
                    builder.ownerClassName = this.getClass().getName();
                    this.playlist = builder.build();
                    this.refreshPlaylistView();
                }
            } else {
                if (savedInstanceState == null) {
                    this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio591052_track_types, R.array.Audio591052_track_files);
                    this.needRefreshAction = this.playlistExpandable;
                }

                // refreshMenuItem does not exist yet at this point, so startRefreshAnimation only
                // sets startProgressWhenReady. onCreateOptionsMenu picks that up later.
                if (Audio591052_PlaylistManager.isExpanding(this)) {
                    this.startRefreshAnimation();
                }
            }

            // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys control media volume
            // while this screen is shown.
            this.setVolumeControlStream(3);
            AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
            // "window" is Context.WINDOW_SERVICE.
            Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
            if (display != null) {
                this.displayRotation = display.getRotation();
            }

            // -1 means no palette swatch is available yet, so the tints are taken from the toolbar
            // theme attribute.
            this.applyThemeColors(-1);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this)).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio591052.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio591052.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and clears trackInfoItem
                        // so it is not saved. removeDialog throws away the cached dialog so the
                        // next showDialog(3) creates a new one.
                        if (Audio591052.this.metadataTask != null) {
                            Audio591052.this.metadataTask.cancel(true);
                            Audio591052.this.metadataTask = null;
                            Audio591052.this.trackInfoItem = null;
                            Audio591052.this.removeDialog(3);
                        }

                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts an animation that was requested before this menu existed.
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and the menu to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout that onCreate used.
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        if (this.titleBlinker != null) {
            this.titleBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int id = item.getItemId();
        switch(id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            default:
                isHandled = false;
                break;
            case R.id.refresh:
                isHandled = true;
                this.savePlaylistState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_off:
                isHandled = false;
                // Repeat entries only take effect, and only count as handled, when a playlist
                // exists.
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                isHandled = false;
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                isHandled = false;
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    isHandled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                isHandled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                isHandled = false;
                break;
            case R.id.share:
                // The share text is chosen in this order. First comes the service's now-playing
                // text, followed by its uri if shareable. Next comes the local current item as
                // formatted by formatListeningText. Last comes the app name. Example: now-playing
                // "Song A" with a shareable uri u gives the listening_to text for "Song A", then a
                // space, then u.
                String msg = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        msg = this.getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = this.audioService.getCurrentItem();
                    boolean show_url = true;
                    if (item1 != null) {
                        if (!item1.hasShareableUri()) {
                            show_url = false;
                        }

                        if (show_url) {
                            if (msg.length() > 0) {
                                msg = msg + " ";
                            }

                            msg = msg + item1.uri;
                        }
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    msg = this.formatListeningText(this.playlist.getCurrentItem());
                }

                if (msg.length() == 0) {
                    msg = this.getString(R.string.listening_to, AppNames.getAppName(this, this.listeningResId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", msg);
                this.startActivity(shareIntent);
                isHandled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                isHandled = true;
        }

        if (!isHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return isHandled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView view = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(view != null) {
                    // A missing or empty title shows the track_has_no_title string.
                    view.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
                }

                View scrollView = this.trackInfoView.findViewById(R.id.artist_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if(scrollView != null) {
                        scrollView.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if(scrollView != null) {
                        scrollView.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoArtist);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }

                scrollView = this.trackInfoView.findViewById(R.id.album_heading);
                shoutcastLine = this.trackInfoView.findViewById(R.id.album_line);
                shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if(scrollView != null) {
                        scrollView.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if(scrollView != null) {
                        scrollView.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoAlbum);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }

                scrollView = this.trackInfoView.findViewById(R.id.year_heading);
                shoutcastLine = this.trackInfoView.findViewById(R.id.year_line);
                shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if(scrollView != null) {
                        scrollView.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if(scrollView != null) {
                        scrollView.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoYear);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }

                scrollView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if(scrollView != null) {
                        scrollView.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if(scrollView != null) {
                        scrollView.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }

                scrollView = this.trackInfoView.findViewById(R.id.description_heading);
                shoutcastLine = this.trackInfoView.findViewById(R.id.description_line);
                shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(scrollView != null) {
                        scrollView.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoDescription);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the new description text has
                        // been laid out. This puts back the offset saved before recreation, or 0
                        // after showTrackInfo.
                        final ScrollView scroller = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, Audio591052.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(scrollView != null) {
                        scrollView.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Dialog 3 starts one metadata task chosen by the kind of item. A live stream uses
            // MetadataFetchTask with a status-page callback. An asset uses AssetMetadataTask on
            // the opened asset file. Anything else uses StreamMetadataTask on the uri.
            final AudioItem infoItem = this.trackInfoItem;
            if(infoItem != null) {
                if(infoItem.trackType.isLiveStream()) {
                    // A live uri equal to lastBadUrl is not fetched again. Empty metadata is
                    // shown at once instead.
                    if(this.isNewUrl(infoItem.uri)) {
                        this.trackInfoItem = infoItem;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio591052_StatusPageCallback(this, infoItem));
                        this.metadataTask = task;
                        task.execute(new String[]{infoItem.uri});
                    } else {
                        this.showTrackInfo(infoItem, ShoutcastMetadata.empty());
                    }
                } else {
                    this.trackInfoItem = infoItem;
                    TrackInfoListener client = new Audio591052_TrackInfoCallback(this, infoItem);
                    if(infoItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(client);
                        this.metadataTask = assetTask;

                        try {
                            String assetPath = infoItem.uri;
                            // A non-empty playlist folder is put in front of the asset path. For
                            // example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if(folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.metadataTask = null;
                            this.trackInfoItem = null;
                            if(this.handler != null) {
                                // Posted, so the dialog is replaced by the title and description
                                // only after this prepare call has returned.
                                this.handler.post(new Audio591052_ShowInfoRunnable(this, infoItem));
                            }
                        }
                    } else {
                        StreamMetadataTask streamTask = new StreamMetadataTask(client);
                        this.metadataTask = streamTask;
                        streamTask.execute(new String[]{infoItem.uri});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Audio591052_InfoFailedToast(this));
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        MenuItem defaultItem;
        Playlist.RepeatMode repeatMode;
        int itemId;
        MenuItem radioChoice;
        if(item != null) {
            subMenu = item.getSubMenu();
            if(subMenu != null) {
                defaultItem = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?subMenu.findItem(R.id.shuffle_mode_off):subMenu.findItem(R.id.shuffle_mode_on);
                if(defaultItem != null) {
                    defaultItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            subMenu = item.getSubMenu();
            if(subMenu != null) {
                repeatMode = this.getRepeatMode();
                itemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                radioChoice = subMenu.findItem(itemId);
                if(radioChoice != null) {
                    radioChoice.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices where hasTelephony is true.
            if(ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public final void onPlaylistItemClick(int position) {
        if(position >= 0) {
            this.playTrack(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int pendingTrackIndex;
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    pendingTrackIndex = this.pendingTrackIndex;
                    this.setAsRingtoneType(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    pendingTrackIndex = this.pendingTrackIndex;
                    this.setAsRingtoneType(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    pendingTrackIndex = this.pendingTrackIndex;
                    this.setAsRingtoneType(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio591052_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A non-null trackInfoItem means a fetch was running; onCreate reads it back to choose a
        // max age of 0.
        if(this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist.
     * STATE_CHANGED updates the controls for the new player state and redraws the list.
     * POSITION_CHANGED moves the seek bar and the time label. NOW_PLAYING_TEXT_CHANGED and ERROR
     * update the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Audio591052.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if("com.dev.app.pro.halim.hafize.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateStr = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.STATE");
                intent.getIntExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact name of a PlayerState constant; a missing or unknown
                // STATE extra makes it throw.
                switch(AudioService.PlayerState.valueOf(playerStateStr)) {
                    // Pausing starts the blinking of the current time, and the Preparing, Playing
                    // and Stopped states stop it.
                    case Paused:
                        Audio591052.this.updatePlayPauseButtons(false);
                        if(Audio591052.this.titleBlinker != null) {
                            Audio591052.this.titleBlinker.start();
                        }
                        break;
                    // A track is about to start, so the title is updated and the position display
                    // goes back to 0:00.
                    case Preparing:
                        if(Audio591052.this.audioService != null) {
                            Audio591052.this.setTrackTitle(Audio591052.this.audioService.getNowPlayingText());
                        }

                        Audio591052.this.updatePlayPauseButtons(true);
                        Audio591052.this.stopTitleBlinking();
                        if(Audio591052.this.seekBar != null) {
                            Audio591052.this.seekBar.setProgress(0);
                        }

                        Audio591052.this.setCurrentTime("0:00");
                        break;
                    case Playing:
                        Audio591052.this.updatePlayerUi();
                        Audio591052.this.updatePlayPauseButtons(true);
                        Audio591052.this.stopTitleBlinking();
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here before it is
                        // reset.
                        if(Audio591052.this.seekBar == null) {
                            Audio591052.this.seekBar = (SeekBar)Audio591052.this.findViewById(R.id.seekbar);
                        }

                        if(Audio591052.this.seekBar != null) {
                            Audio591052.this.seekBar.setProgress(0);
                        }

                        Audio591052.this.setCurrentTime("0:00");
                        Audio591052.this.updatePlayPauseButtons(false);
                        Audio591052.this.stopTitleBlinking();
                        // A real title is cleared when playback stops, but a no_track placeholder
                        // is left as it is.
                        if(Audio591052.this.statusText != null && !Audio591052.this.statusText.equals(Audio591052.this.getString(R.string.no_track))) {
                            Audio591052.this.setTrackTitle("");
                        }
                        break;
                    default:
                }

                RecyclerView.Adapter adapter = Audio591052.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.dev.app.pro.halim.hafize.broadcast.POSITION_CHANGED".equals(action)) {
                if(Audio591052.this.seekBar != null) {
                    int position = intent.getIntExtra("com.dev.app.pro.halim.hafize.extra.SEEK_POSITION", 0);
                    Audio591052.this.seekBar.setProgress(position);
                    Audio591052.this.setCurrentTime(TimeFormatter.formatTime(position));
                }
            } else {
                String trackText;
                if("com.dev.app.pro.halim.hafize.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    trackText = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track string. A real title that arrives while the
                    // player is stopped and a title is already displayed is blanked instead.
                    if(trackText == null || trackText.length() == 0) {
                        trackText = Audio591052.this.getString(R.string.no_track);
                    } else if(Audio591052.this.audioService != null && Audio591052.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Audio591052.this.statusText != null && !Audio591052.this.statusText.equals(Audio591052.this.getString(R.string.no_track))) {
                        trackText = "";
                    }

                    Audio591052.this.setTrackTitle(trackText);
                } else if(!"com.dev.app.pro.halim.hafize.broadcast.TRACK_CHANGED".equals(action) && "com.dev.app.pro.halim.hafize.broadcast.ERROR".equals(action)) {
                    trackText = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.ERROR_MESSAGE");
                    if(trackText != null) {
                        Audio591052.this.setTrackTitle(trackText);
                    }
                }
            }

        }
    }

    /**
     * Registered for the cache status, downloaded and deleted broadcasts, but onReceive takes no
     * action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts. The action is compared, but
     * nothing is done with the result.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.dev.app.pro.halim.hafize.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dev.app.pro.halim.hafize.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist,
     * apply the stored modes, match it to the service and redraw the list. LOADED also saves the
     * playlist again. NOT_LOADED starts an expansion. An ERROR with status ERROR_EXPANDING stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceFollowsPlaylist;
            if("com.dev.app.pro.halim.hafize.Audio591052.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service is
                // bound and either has no playlist or has the same playlist as the old field.
                // Example: a service playing another playlist gives false, so that playlist is not
                // replaced.
                serviceFollowsPlaylist = !(Audio591052.this.audioService == null || Audio591052.this.audioService.getCurrentPlaylist() != null && !Audio591052.this.audioService.getCurrentPlaylist().isSamePlaylist(Audio591052.this.playlist));
                Playlist.RepeatMode repeatMode = Audio591052.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio591052.this.getShuffleMode();
                Playlist restoredPlaylist = Audio591052_PlaylistManager.getCurrentPlaylist();
                if (restoredPlaylist != null) {
                    Audio591052.this.playlist = restoredPlaylist;
                    Audio591052.this.playlist.repeatMode = repeatMode;
                    Audio591052.this.playlist.shuffleMode = shuffleMode;
                    // Also passes the new playlist to the service when the service is bound. The
                    // serviceFollowsPlaylist branch below then sets it once more and resets
                    // startTrackIndex.
                    Audio591052.this.markActiveTrackInPlaylist(Audio591052.this.playlist);
                    Audio591052.this.refreshPlaylistView();
                    Audio591052.this.updateShuffleIndicator(Audio591052.this.getShuffleMode());
                    Audio591052.this.updateRepeatIndicator(Audio591052.this.getRepeatMode());
                    // Sends the adopted playlist back to the manager for saving.
                    Audio591052.this.savePlaylist();
                    if (serviceFollowsPlaylist) {
                        Audio591052.this.audioService.setPlaylist(Audio591052.this.playlist);
                        Audio591052.this.audioService.startTrackIndex = 0;
                    }

                    Audio591052.this.updatePlayerUi();
                    // If this playlist is paused, the time label starts blinking again.
                    if (Audio591052.this.audioService != null && Audio591052.this.isPlayingCurrentPlaylist() && Audio591052.this.audioService.getPlayerState() == AudioService.PlayerState.Paused && Audio591052.this.titleBlinker != null) {
                        Audio591052.this.titleBlinker.start();
                    }
                }
            } else if("com.dev.app.pro.halim.hafize.Audio591052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved playlist could not be loaded, so it is rebuilt by expanding the
                // resources.
                Audio591052.this.expandPlaylist();
            } else if("com.dev.app.pro.halim.hafize.Audio591052.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                serviceFollowsPlaylist = !(Audio591052.this.audioService == null || Audio591052.this.audioService.getCurrentPlaylist() != null && !Audio591052.this.audioService.getCurrentPlaylist().isSamePlaylist(Audio591052.this.playlist));
                Playlist.RepeatMode repeatMode = Audio591052.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio591052.this.getShuffleMode();
                Playlist restoredPlaylist = Audio591052_PlaylistManager.getCurrentPlaylist();
                if (restoredPlaylist != null) {
                    Audio591052.this.playlist = restoredPlaylist;
                    Audio591052.this.playlist.repeatMode = repeatMode;
                    Audio591052.this.playlist.shuffleMode = shuffleMode;
                    Audio591052.this.markActiveTrackInPlaylist(Audio591052.this.playlist);
                    Audio591052.this.refreshPlaylistView();
                    Audio591052.this.updateShuffleIndicator(Audio591052.this.getShuffleMode());
                    Audio591052.this.updateRepeatIndicator(Audio591052.this.getRepeatMode());
                    // No save here, because expandPlaylist asked the manager to save after
                    // expanding.
                    if (serviceFollowsPlaylist) {
                        Audio591052.this.audioService.setPlaylist(Audio591052.this.playlist);
                        Audio591052.this.audioService.startTrackIndex = 0;
                    }
                }

                // Stops the animation even when the manager had no playlist to hand over.
                Audio591052.this.stopRefreshAnimation();
            } else if(!"com.dev.app.pro.halim.hafize.Audio591052.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.dev.app.pro.halim.hafize.Audio591052.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.STATUS");
                if(statusStr != null) {
                    // valueOf throws if STATUS is not an exact PlaylistStatus constant name.
                    // ERROR_LOADING and ERROR_SAVING change nothing.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch(status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            Audio591052.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    // Reconciles the cache state of every playlist entry with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be assigned before execute, as syncCache does. doInBackground reads and updates the
         * activity's playlist and services from the worker thread.
         */
        Audio591052 activity;

        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean cachingEnabled = AudioPrefs.isCacheEnabled();
                boolean autoDownload = AudioPrefs.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isMatch = this.activity.playlist.isSamePlaylist(this.activity.audioService.getCurrentPlaylist());
                    // isMatch means the service plays this playlist. In that case its current item
                    // is used; otherwise AudioItem.empty() is compared with each item.
                    AudioItem currentItem = isMatch ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();

                    // The cancel flag is checked before each item, so syncCache or onStop can stop
                    // a long pass part way through.
                    for(int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            boolean available;
                            if (this.activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                File dirFile;
                                if (cacheItem.retained) {
                                    available = false;
                                    // cachingEnabled false leaves available false, so disabling
                                    // the cache drops the retained flag from every entry.
                                    if (cachingEnabled && this.activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        dirFile = new File(this.activity.audioCacheService.getCachePath(uri));
                                        if (dirFile.exists()) {
                                            available = true;
                                        }
                                    }

                                    if (!available) {
                                        this.activity.audioCacheService.setRetained(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    available = false;
                                    if (cachingEnabled && this.activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        dirFile = new File(this.activity.audioCacheService.getCachePath(uri));
                                        if (dirFile.exists()) {
                                            available = true;
                                        }
                                    }

                                    if (available) {
                                        this.activity.audioCacheService.setRetained(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    // A DOWNLOADED entry always counts as a change, whether it
                                    // became retained or was reset.
                                    modified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued remote non-live tracks are queued
                                // again. PLAYING or STREAMING entries that are not the service's
                                // current track in this playlist are set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        this.activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isMatch || !isCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while it is paused. These states are set even for tracks
                            // the cache did not report as available.
                            if (isMatch && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    modified = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run; no playback states are
                    // changed.
                    int count = this.activity.playlist.size();

                    for(int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem playlistItem = this.activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (this.activity.audioCacheService.isAvailable(uri)) {
                                CacheItem item = this.activity.audioCacheService.getCacheItem(uri);
                                boolean isInCache;
                                if (item.retained) {
                                    isInCache = false;
                                    if (cachingEnabled && this.activity.audioCacheService != null && item.filePath != null && item.filePath.length() > 0) {
                                        File cachedFile = new File(this.activity.audioCacheService.getCachePath(uri));
                                        if (cachedFile.exists()) {
                                            isInCache = true;
                                        }
                                    }

                                    if (!isInCache) {
                                        this.activity.audioCacheService.setRetained(uri, false);
                                        modified = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    isInCache = false;
                                    if (cachingEnabled && this.activity.audioCacheService != null && item.filePath != null && item.filePath.length() > 0) {
                                        File cachedFile = new File(this.activity.audioCacheService.getCachePath(uri));
                                        if (cachedFile.exists()) {
                                            isInCache = true;
                                        }
                                    }

                                    if (isInCache) {
                                        this.activity.audioCacheService.setRetained(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                ;
            }

            // The boxed flag is read by onPostExecute.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The list is redrawn only when the pass finished uncancelled, changed something and
            // the view still exists.
            if (!this.isCancelled() && (Boolean) result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Reconciles the cache service's entries for this playlist (CacheSyncTask), once both are here.
     */
    private void syncCache() {
        if(this.audioCacheService != null && this.playlist != null) {
            // A previous sync is cancelled so that only the newest pass reports its result.
            // cancel(true) may also interrupt its thread.
            if(this.cacheSyncTask != null) {
                this.cacheSyncTask.cancel(true);
            }

            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * Asks the manager to load the saved playlist file. The outcome arrives in
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dev.app.pro.halim.hafize.Audio591052.PlaylistManager.action.LOAD", null, this, Audio591052_PlaylistManager.class);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME", "Audio591052_playlist.json");
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }


    /**
     * Builds the share text from an item. A title gets artist, album and year in parentheses,
     * joined by commas when present, and then the uri if it is shareable. With no title, the uri
     * alone is used. A null item gives an empty string. Example: title "Song", artist "A", year
     * "2000", no album and a shareable uri u gives "Song (A, 2000) u", which is then placed in the
     * listening_to format.
     */
    private String formatListeningText(AudioItem radioStationItem) {
        String title = "";
        if (radioStationItem != null) {
            title = radioStationItem.title;
            if (title != null && title.length() > 0) {
                String artist = radioStationItem.artist;
                String album = radioStationItem.album;
                String year = radioStationItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }

                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if (radioStationItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + radioStationItem.uri;
                }
            } else {
                title = radioStationItem.uri;
                if (title == null || title.length() <= 0) {
                    title = "";
                }
            }
        }

        return this.getString(R.string.listening_to, title);
    }

    /**
     * Records the pending request first so later callbacks can finish it. If storage permission is
     * already granted, the sound is set at once and the request is cleared. If a rationale should
     * be shown, a confirm dialog comes first. Otherwise the system permission dialog is requested
     * directly and onRequestPermissionsResult completes the request.
     */
    private void requestStoragePermissionAndSet(int requestCode, int audioTrack) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = audioTrack;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE. The
                        // field is read here because the listener runs after this method has
                        // returned.
                        switch(which) {
                            case -2:
                                Audio591052.this.permissionRequestCode = -1;
                                Audio591052.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio591052.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio591052.this.permissionRequestCode);
                                return;
                            default:
                                Audio591052.this.permissionRequestCode = -1;
                                Audio591052.this.pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio591052.this.permissionRequestCode = -1;
                        Audio591052.this.pendingTrackIndex = -1;
                    }
                };
                this.showConfirmDialog(message, confirmListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request code 3 (alarm) maps to sound type 4, while codes 1 and 2 map to the same
            // number.
            switch(requestCode) {
                case 1:
                    this.setAsRingtoneType(audioTrack, 1);
                    break;
                case 2:
                    this.setAsRingtoneType(audioTrack, 2);
                    break;
                case 3:
                    this.setAsRingtoneType(audioTrack, 4);
            }

            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * An empty playlist with the shared id, AUTOMATIC source and stored modes is handed to the
     * manager through its static setter before the EXPAND request starts. The request carries the
     * resource array ids and the file name, and asks the manager to save after expanding. The
     * result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dev.app.pro.halim.hafize.Audio591052.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio591052_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio591052/playlist_1030397_532887_591052";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist playlist = builder.build();
        Audio591052_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILES_RES_ID", R.array.Audio591052_track_files);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio591052_track_titles);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio591052_track_descriptions);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio591052_track_types);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME", "Audio591052_playlist.json");
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * The adapter is created once and later only given the new playlist. Then a cache sync starts,
     * the scroll position saved by savePlaylistState is restored, and a pending auto-play or
     * play-first request is served if the service is already bound.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio591052));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.syncCache();

            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                // listIndex is written by savePlaylistState; it defaults to row 0.
                int index = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            if(this.playlist != null && this.audioService != null) {
                if(this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist());
                    // && binds tighter than ||. So this plays when the service is started, or when
                    // it is paused with a playlist that does not match this one.
                    // samePlaylist is true when the playlists match.
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    // The auto-play request is used up even when the service's state meant no
                    // track was started.
                    this.autoPlayTrack = -1;
                } else {
                    // Returns without clearing playFirstPending, so playerConnection can still
                    // serve it once the service connects.
                    if(!this.playFirstPending) {
                        return;
                    }

                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                }

                this.playFirstPending = false;
            }

        }
    }

    /**
     * A named preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * getPreferences(0), which holds the list position and player state.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.dev.app.pro.halim.hafize.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getAppPreferences();
        Playlist.ShuffleMode mode = null;
        if(prefs != null) {
            // The stored string must be an exact ShuffleMode constant name for valueOf; SEQUENTIAL
            // is the default when nothing is stored.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getAppPreferences();
        Playlist.RepeatMode mode = null;
        if(prefs != null) {
            // Same lookup as getShuffleMode, with REPEAT_MODE defaulting to OFF.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the playlist's player state and current index. commit writes them synchronously.
     */
    private void savePlaylistState() {
        if(this.layoutManager != null) {
            int firstVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisibleItemPosition == -1) {
                firstVisibleItemPosition = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if(prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisibleItemPosition);
                    if(this.playlist != null) {
                        prefsEditor.putString("playerState", this.playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }

        }
    }

    /**
     * True only when the service is bound and its playlist is the same playlist as the one shown
     * here. Most UI updates from the service depend on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist());
    }

    /**
     * A ProgressBar placed in the refresh item serves as the animation. Without a menu item, the
     * request is kept in startProgressWhenReady until onCreateOptionsMenu runs.
     */
    private void startRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, new ProgressBar(this));
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call. If the service is playing this playlist, the bar
     * range and position follow the current track, a per-second updater runs while playing, and
     * user drags seek the player. Otherwise every control goes back to the idle state with the
     * no_track title.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasCurrentTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is refreshed only when no title view is cached (playTrack clears
                    // it), no status is set, or the status is the no_track placeholder. That way
                    // an error message shown by the receiver is not overwritten.
                    if(this.trackTitleText == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    String text;
                    // A position of -1 shows 0:00. The same applies to a total duration of -1.
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        text = TimeFormatter.formatTime(position);
                    } else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }

                    this.setCurrentTime(text);
                    int total = this.audioService.getDuration();
                    if(total != -1) {
                        text = TimeFormatter.formatTime(total);
                    } else {
                        text = "0:00";
                    }

                    this.setTotalTime(text);
                    if(this.audioService.isPlaying()) {
                        // progressUpdater posts itself again each second while playing, so a
                        // single post here keeps the bar moving until playback stops.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek the player; progress set by code is ignored.
                        // The time label follows the drag even if the service has meanwhile moved
                        // to another playlist.
                        if(fromUser && Audio591052.this.audioService != null) {
                            if(Audio591052.this.isPlayingCurrentPlaylist()) {
                                Audio591052.this.audioService.seekTo(progress);
                            }

                            Audio591052.this.setCurrentTime(TimeFormatter.formatTime(progress));
                        }

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * At most one of play and pause is visible. Pause is shown only while playing and only for
     * this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The manager gets the playlist through its static setter before the SAVE request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dev.app.pro.halim.hafize.Audio591052.PlaylistManager.action.SAVE", null, this, Audio591052_PlaylistManager.class);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME", "Audio591052_playlist.json");
        Audio591052_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The item is read through the adapter, so this has no effect before refreshPlaylistView has
     * set one. The service is given this playlist and a PLAY intent for the index. If it is not
     * bound yet, the same intent is used to bind it; otherwise the controls are refreshed right
     * away.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = adapter.getItem(index);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startTrackIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dev.app.pro.halim.hafize.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes updatePlayerUi reload the title for the new
            // track.
            this.trackTitleText = null;
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlayerUi();
            }

        }
    }

    /**
     * Sound type 1 is the ringtone, 2 the notification sound and 4 the alarm sound. Any other
     * value, including 3, throws IllegalArgumentException.
     */
    private String getSetTypeLabel(int audioType) {
        String setTypeLabel;
        switch(audioType) {
            case 1:
                setTypeLabel = this.getString(R.string.ringtone);
                break;
            case 2:
                setTypeLabel = this.getString(R.string.notification_sound);
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + audioType);
            case 4:
                setTypeLabel = this.getString(R.string.alarm_sound);
        }

        return setTypeLabel;
    }

    /**
     * "phone" is Context.TELEPHONY_SERVICE and 0 is PHONE_TYPE_NONE. A missing manager is counted
     * as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the track is not a live stream, and for a ringtone that the device has
     * telephony. Each failed check shows a toast. When all pass, SetRingtoneService is started
     * with the item, the playlist folder and the sound type.
     */
    private void setAsRingtoneType(int audioItem, int audioType) {
        if(!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSetTypeLabel(audioType)}), Toast.LENGTH_LONG).show();
        } else {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(audioItem)) {
                    item = this.playlist.getItem(audioItem);
                }

                if(item != null) {
                    String errorMsg;
                    if(item.trackType.isLiveStream()) {
                        errorMsg = this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSetTypeLabel(audioType)});
                        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if(!this.hasTelephony() && audioType == 1) {
                        errorMsg = this.getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dev.app.pro.halim.hafize.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dev.app.pro.halim.hafize.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.dev.app.pro.halim.hafize.SetRingtoneService.RINGTONE_TYPE", audioType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * If the service holds a different copy of the same playlist (same id, not isEqualTo), the
     * service's current track is found in list by item and then by uri and made current. The
     * player state is copied over, and list is handed to the service. A service playing another
     * playlist returns early and keeps its own.
     */
    private void markActiveTrackInPlaylist(Playlist list) {
        if(this.audioService != null && list != null) {
            Playlist servicePlaylist = this.audioService.getCurrentPlaylist();
            if(servicePlaylist != null) {
                Playlist.trace();
                if(!servicePlaylist.isEqualTo(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(list)) {
                        return;
                    }

                    int currentActiveIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's current index is used only when its item is the same
                    // track as the service's current item. Otherwise the current item is searched
                    // for in list, and an index of -1 leaves list's current index unchanged.
                    if(currentActiveIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(currentActiveIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            currentActiveIndex = list.indexOfItem(currentItem);
                            if(currentActiveIndex == -1) {
                                currentActiveIndex = list.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentActiveIndex = -1;
                        }
                    }

                    if(list.isValidIndex(currentActiveIndex)) {
                        list.setCurrentIndex(currentActiveIndex);
                    }
                }

                list.playerState = this.audioService.getPlayerState();
            }

            this.audioService.setPlaylist(list);
            this.audioService.startTrackIndex = 0;
        }
    }

    /**
     * Applies the mode to this playlist (shuffling it for SHUFFLE) and then to the service's
     * playlist. After that it updates the indicator, stores the mode in preferences and shows msg
     * when it is non-empty. Menu selections pass null, so they show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getCurrentPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle;
                // The service playlist is reshuffled only if hasSameOrder reports that it does not
                // share tracks with this playlist, which was shuffled just above.
                if(this.playlist != null) {
                    needsShuffle = !servicePlaylist.hasSameOrder(this.playlist);
                } else {
                    needsShuffle = true;
                }

                if(needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getAppPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * SEQUENTIAL shows the plain shuffle icon with the inactive tint. SHUFFLE keeps the current
     * drawable and uses the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            int defaultColor;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    defaultColor = this.inactiveColor;
                    break;
                case SHUFFLE:
                    defaultColor = this.activeColor;
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Sets the mode on the service and on this playlist, updates the indicator, stores the mode
     * and shows msg when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getAppPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS use the active tint and OFF
     * the inactive one, each applied by the last setColorFilter call.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            int defaultColor;
            switch(repeatMode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    defaultColor = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    defaultColor = this.activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    defaultColor = this.activeColor;
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * The current-time label is made visible again, because the blinker may have left it hidden.
     */
    private void stopTitleBlinking() {
        if(this.titleBlinker != null && this.currentTimeText != null) {
            this.titleBlinker.stop();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The view is looked up lazily and cached. The field is cleared only by onStop for the title
     * view and the seek bar, not for this one.
     */
    private void setCurrentTime(String text) {
        if(this.currentTimeText == null) {
            this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }

    }

    private void setTotalTime(String text) {
        if(this.totalTimeText == null) {
            this.totalTimeText = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeText != null) {
            this.totalTimeText.setText(text);
        }

    }

    /**
     * statusText is updated even if the title view cannot be found, so the text is still saved and
     * compared.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.trackTitleText == null) {
            this.trackTitleText = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleText != null) {
            this.trackTitleText.setText(text);
        }

    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        if(swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(bodyTextColor);
    }

    /**
     * -1 means the active tint is taken from the icon color of the toolbar theme. If that theme
     * attribute is missing, the active tint keeps its previous value. The inactive tint is a
     * dimmed form of the active one, or the same color when there is no theme. The shuffle and
     * repeat indicators start with the inactive tint until their update methods run.
     */
    private void applyThemeColors(int swatchTextColor) {
        if(swatchTextColor == -1) {
            int typedValueColor = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if(typedValueColor != 0) {
                swatchTextColor = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, typedValueColor));
                this.activeColor = swatchTextColor;
            }
        } else {
            this.activeColor = swatchTextColor;
        }

        this.inactiveColor = this.activeColor;
        int typedValueColor = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if(typedValueColor != 0) {
            this.inactiveColor = ThemeUtils.getDimmedIconColor(ThemeUtils.createThemedContext(this, typedValueColor), this.activeColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView)this.findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

    }

    /**
     * A single Toast is reused, so each message replaces the text of the same toast instead of
     * creating a new one.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }

        }
    }

    /**
     * The same listener is attached to both buttons, and its which argument tells them apart.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install time, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50, and
     * onActivityResult continues from there. Negative, other buttons and cancel all drop the
     * pending request.
     */
    private void requestWriteSettingsAndSet(int requestCode, int audioItem) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = audioItem;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Audio591052.this.permissionRequestCode = -1;
                        Audio591052.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dev.app.pro.halim.hafize"));
                        Audio591052.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio591052.this.permissionRequestCode = -1;
                        Audio591052.this.pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio591052.this.permissionRequestCode = -1;
                Audio591052.this.pendingTrackIndex = -1;
            }
        };
        this.showConfirmDialog(message, listener, cancelListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPodcastPlayerType(this);
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START action with player type 0 is used only as the binding intent here.
            Intent intent = new Intent("com.dev.app.pro.halim.hafize.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if(!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.pro.halim.hafize.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.pro.halim.hafize.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.pro.halim.hafize.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.pro.halim.hafize.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.pro.halim.hafize.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.pro.halim.hafize.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.pro.halim.hafize.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.pro.halim.hafize.Audio591052.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.pro.halim.hafize.Audio591052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.pro.halim.hafize.Audio591052.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.pro.halim.hafize.Audio591052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.pro.halim.hafize.Audio591052.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        if(this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.pro.halim.hafize.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dev.app.pro.halim.hafize.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dev.app.pro.halim.hafize.AudioCache.broadcast.DELETED");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
        }

        this.updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio591052_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        if(this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        this.trackTitleText = null;
        this.seekBar = null;
        // Also clears startProgressWhenReady, so a deferred animation is not restarted on return.
        this.stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Updates the seek bar and time label once and posts itself again after 1000 ms while the
     * service is playing. The loop stops on the first run after playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Audio591052.this.audioService != null && Audio591052.this.seekBar != null) {
                int position = Audio591052.this.audioService.getCurrentPosition();
                if(position != -1) {
                    Audio591052.this.seekBar.setProgress(position);
                    Audio591052.this.setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    Audio591052.this.seekBar.setProgress(position);
                    Audio591052.this.setCurrentTime("0:00");
                }

                if(Audio591052.this.audioService.isPlaying()) {
                    Audio591052.this.seekBar.postDelayed(Audio591052.this.progressUpdater, 1000L);
                }

            }
        }
    };
    /**
     * On connection the service reference is taken and the controls refreshed. A non-empty service
     * playlist with the same id replaces this activity's playlist in the field and the adapter.
     * Otherwise this playlist is handed to the service. A pending auto-play or play-first request
     * then starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            Audio591052.this.audioService = (AudioService)binder.serviceReference.get();
            Audio591052.this.serviceBound = true;
            Audio591052.this.updatePlayerUi();
            Playlist restoredPlaylist;
            if(Audio591052.this.audioService != null && Audio591052.this.isPlayingCurrentPlaylist() && Audio591052.this.audioService.getPlayerState() == AudioService.PlayerState.Paused && Audio591052.this.titleBlinker != null) {
                Audio591052.this.titleBlinker.start();
            }

            if(Audio591052.this.playlist != null && Audio591052.this.audioService != null) {
                restoredPlaylist = Audio591052.this.audioService.getCurrentPlaylist();
                if(restoredPlaylist != null && restoredPlaylist.size() != 0) {
                    if(Audio591052.this.playlist.isSamePlaylist(restoredPlaylist)) {
                        Audio591052.this.playlist = restoredPlaylist;
                        Audio591052.this.audioService.startTrackIndex = 0;
                        Audio591052.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio591052.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(restoredPlaylist);
                        }
                    }
                } else {
                    Audio591052.this.audioService.setPlaylist(Audio591052.this.playlist);
                    Audio591052.this.audioService.startTrackIndex = 0;
                    Audio591052.this.audioService.setAutoPlay(false);
                }

                // An explicit auto-play track takes priority over playFirstPending, and both are
                // cleared afterwards.
                if(Audio591052.this.autoPlayTrack >= 0) {
                    Audio591052.this.playTrack(Audio591052.this.autoPlayTrack);
                    Audio591052.this.autoPlayTrack = -1;
                    Audio591052.this.playFirstPending = false;
                } else if(Audio591052.this.playFirstPending) {
                    Audio591052.this.playTrack(0);
                    Audio591052.this.playFirstPending = false;
                }
            }

            Audio591052.this.updateShuffleIndicator(Audio591052.this.getShuffleMode());
            Audio591052.this.updateRepeatIndicator(Audio591052.this.getRepeatMode());
        }

        // Only the bound flag is reset; audioService keeps its last reference.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio591052.this.serviceBound = false;
        }
    };
    /**
     * Switches the cache service to the shared cache file and merges this activity's own cache
     * file into it. A sync then runs if a playlist already exists.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            Audio591052.this.audioCacheService = (AudioCacheService)binder.serviceReference.get();
            Audio591052.this.cacheServiceBound = true;
            Audio591052.this.audioCacheService.switchCache("audio_cache.dat");
            Audio591052.this.audioCacheService.loadAndMerge("Audio591052_cache.dat");
            Audio591052.this.syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // pendingTask is also cleared when the cache service disconnects.
            Audio591052.this.cacheServiceBound = false;
            Audio591052.this.pendingTask = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each tick toggles the current-time label between visible and invisible; titleVisible
        // holds which one the next tick applies.
        @Override
        public final void run() {
            if(Audio591052.this.currentTimeText != null) {
                if(Audio591052.this.titleVisible) {
                    Audio591052.this.currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    Audio591052.this.currentTimeText.setVisibility(View.INVISIBLE);
                }

                Audio591052.this.titleVisible = !Audio591052.this.titleVisible;
            }

        }
    });

    /**
     * Receives a fetched result. The fetch state is cleared at once, so a save from now on records
     * no running fetch. The UI work is posted to the handler. It removes the progress dialog,
     * fills the trackInfo fields and shows dialog 2 with the scroll reset to 0.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
        this.metadataTask = null;
        this.trackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio591052.this.removeDialog(3);
                    String shoutcastText;
                    // With real stream metadata, the stream's title follows the track title after
                    // a blank line, and the shoutcast section lists status, current and unique
                    // listeners, peak, maximum and bitrate. With empty metadata, only the title
                    // and description are set.
                    if(info != null && info != ShoutcastMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if(info.getTitle().length() > 0) {
                            Audio591052.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getTitle();
                        } else {
                            Audio591052.this.trackInfoTitle = item.title;
                        }

                        shoutcastText = "";
                        // A status of 0 shows the offline string; any other value shows the online
                        // string.
                        int resId = info.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline;
                        shoutcastText = shoutcastText + Audio591052.this.getString(resId) + lineSeparator;
                        resId = R.string.metadata_current_listeners;
                        shoutcastText = shoutcastText + Audio591052.this.getString(resId, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + lineSeparator;
                        resId = R.string.metadata_peak_listeners;
                        shoutcastText = shoutcastText + Audio591052.this.getString(resId, new Object[]{Integer.valueOf(info.peakListeners)}) + lineSeparator;
                        resId = R.string.metadata_max_listeners;
                        shoutcastText = shoutcastText + Audio591052.this.getString(resId, new Object[]{Integer.valueOf(info.maxListeners)}) + lineSeparator;
                        resId = R.string.metadata_bitrate;
                        shoutcastText = shoutcastText + Audio591052.this.getString(resId, new Object[]{Integer.valueOf(info.bitrate)});
                    } else {
                        Audio591052.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    Audio591052.this.trackInfoShoutcast = shoutcastText;
                    Audio591052.this.trackInfoArtist = "";
                    Audio591052.this.trackInfoAlbum = "";
                    Audio591052.this.trackInfoYear = "";
                    Audio591052.this.trackInfoDescription = item.description;
                    Audio591052.this.trackInfoScrollY = 0;
                    Audio591052.this.showingTrackInfo = true;
                    Audio591052.this.showDialog(2);
                    // The result of isNewUrl is not used here.
                    Audio591052.this.isNewUrl(item.uri);
                }
            });
        }

    }

    /**
     * A null url is never new. A url equal to lastBadUrl is not fetched again.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }
}
