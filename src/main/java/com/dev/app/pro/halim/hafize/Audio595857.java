/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * playback by sending intents to a bound AudioService while a bound AudioCacheService keeps
 * download and play state for each track. onStart binds both services and registers four local
 * broadcast receivers, and onStop saves the playlist, cancels the cache task, unbinds and
 * unregisters them. The playlist is built straight from resource arrays, or, when tracks are
 * expandable, loaded or expanded by Audio595857_PlaylistManager, which reports back through
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts. Shuffle and repeat modes live in shared
 * preferences and are copied into both the activity's playlist and the service's. A track's
 * context menu opens an info dialog fed by background metadata tasks, sets a ringtone,
 * notification or alarm sound behind two permission steps, shares text, or controls the cache.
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

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list; refreshPlaylistAdapter passes this three times to
 * PlaylistAdapter.
 */
public class Audio595857 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean trackingEnabled = true;

    /**
     * Filled from the binder in playerConnection.onServiceConnected and cleared only in onDestroy,
     * so it can still hold the old reference after onStop unbinds. Most callers check it for null
     * before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Set from the binder in cacheConnection; the context menu cases fall back to startService
     * intents for AudioCacheService while this is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * -1 means not yet resolved; onCreate looks it up once through AppNames, and the share paths
     * use it for the fallback text.
     */
    int appLabelId = -1;

    private CacheUpdateTask cacheUpdateTask;
    /**
     * Context menu group (1 ringtone, 2 notification, 3 alarm) held across the write-settings and
     * storage permission round trips; -1 means nothing is pending.
     */
    private int pendingSoundType = -1;
    /**
     * Track index that goes with pendingSoundType; both are set together and reset to -1 together
     * once the request is done, refused or cancelled.
     */
    private int pendingTrackIndex = -1;
    private View trackInfoView;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    private Toast toast = null;

    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Start colours only; applyToolbarColors overwrites both from the toolbar theme or the swatch
     * colour before the controls are tinted.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = accentColor;

    /**
     * Track whose info is being fetched for the progress dialog. A non-null value is saved as
     * "GettingTrackInfo", and on restore it makes onCreate treat the info view as showing.
     */
    AudioItem pendingTrackItem;
    MetadataTask metadataTask;
    /**
     * Uri compared by isNewUrl to decide whether a metadata fetch is needed; it is kept across
     * recreation through the saved instance state.
     */
    volatile String lastBadUrl;

    // State values
    private boolean playlistExpandable;
    /**
     * When true, the first playlist refresh or service connection starts track 0; onCreate resets
     * it to false, and each consumer clears it after one use.
     */
    private boolean autoPlayPending;
    private boolean activityPaused;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
     * bindService is called; checking both stops onStart from binding twice while a connection is
     * still on its way. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These four flags gate both the context menu entries in onCreateItemContextMenu and the
     * matching actions in onContextItemSelected.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean showShareAction = true;

    /**
     * Flipped on every blinker tick so the elapsed time alternates between visible and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so every runnable posted to it runs there,
     * which is what the dialog calls in showTrackInfo and onPrepareDialog need.
     */
    private final Handler uiHandler = new Handler();

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 for none. The
     * service connection or refreshPlaylistAdapter plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private int toolbarColor;

    // UI
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", and comparisons against the no_track string decide whether a new title may
     * replace it.
     */
    private String statusText;
    /**
     * Looked up again in each refreshPlayerUi call and nulled in onStop; progressRunnable and the
     * POSITION_CHANGED handler do nothing while it is null.
     */
    private SeekBar seekBar;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController infoTask;
    private MenuItem refreshItem;
    /**
     * True when a refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu then starts it. hideRefreshItem clears it.
     */
    private boolean progressPending;
    /**
     * Whether the refresh menu item is kept; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needsRefresh;
    /**
     * True while dialog 2 is showing; its OK button and cancel listener clear it, and
     * onPrepareDialog only fills the view when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Shared by all instances; isParentReachable asks it about this activity.
     */
    private static AndromoParentChecker parentHelper = new AndromoParentChecker();

    /**
     * Runs its runnable on a timer while playback is paused, so the current-time view flashes.
     * startBlinking starts it on the Paused state, and stopBlinking stops it and forces the view
     * visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Yields "audio_event", the lowercased type name plus a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Routes each control button by view id. Play hands this playlist to the service and sends its
     * play action with the playlist's current index (0 with no playlist) and player type 0. Pause
     * and stop only forward the service's action. Previous and next go through the service only
     * while it plays this playlist; otherwise they just move the local playlist cursor and redraw
     * the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // Reset to 0 before every play request, as in each other place that hands a
                    // playlist to the service.
                    audioService.startTrackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dev.app.pro.halim.hafize.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays another playlist or none, the service actions would move
                // that playlist, so only the local cursor moves here.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL, each with a toast naming the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; each step
                // persists the mode and shows a toast.
                Playlist.RepeatMode mode = getRepeatMode();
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
                }
            }
        }
    }

    /**
     * Negative indices are dropped before playTrack, which would otherwise move the playlist
     * cursor to them.
     */
    @Override
    public void onPlaylistItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group id encodes the action (6 info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share) and the item id carries the track index; onContextItemSelected decodes both.
     * The info entry needs a non-null item, and the ringtone entry also needs a device with
     * telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audio = playlist.getItem(index);
            if (audio != null) {
                menu.setHeaderTitle(audio.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 means an item not built by onCreateItemContextMenu, so it goes to the superclass,
     * as does any unknown group. Groups 11 to 19 are handled here as well though
     * onCreateItemContextMenu does not add them: download with or without autoplay, cancel, play,
     * pause, stop, rewind and delete from cache. Every handled group returns true, even when
     * nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        int category = item.getGroupId();
        switch (category) {
            // Only records the track and shows dialog 3; its onPrepareDialog starts the metadata
            // fetch that later opens the info dialog.
            case 6:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null) {
                        boolean isStream = audio.trackType.isLiveStream();
                        pendingTrackItem = audio;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // canWriteSettings is checked first and setSoundWithPermission then handles
                // storage permission, so both grants are needed. Without the first, the user is
                // asked to open the system write-settings screen, and onActivityResult with code
                // 50 resumes from there.
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            case 4:
                // Builds the share text from the item's title, album, artist, year and shareable
                // uri; if that text is empty, it falls back to listening_to with the app name. A
                // missing playlist or item only shows an error toast.
                if (allowShare) {
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        if (audio != null) {
                            String text = buildNowPlayingText(audio);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppNames.getAppName(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Download with autoplay, for remote tracks that are not live streams. It builds a
            // service PLAY intent for this index and playlist, adds a pending intent that reloads
            // the saved playlist, and gives both to the cache service as the action to run once
            // the download completes. PendingIdGenerator supplies a separate request code for each
            // pending intent so the two are not merged by the system.
            case 11:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null && audio.isRemote() && !audio.trackType.isLiveStream()) {
                        int autoPlayRequestCode = PendingIdGenerator.nextId();
                        Playlist pl = playlist;
                        String trackTitle = audio.title;
                        Intent autoPlayIntent = new Intent("com.dev.app.pro.halim.hafize.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.dev.app.pro.halim.hafize.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            autoPlayIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYLIST_ID", pl.id);
                        }
                        autoPlayIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYLIST_MANAGER_PREFIX", Audio595857_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.dev.app.pro.halim.hafize.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio595857_PlaylistManager.createLoadIntent(this, "Audio595857_playlist.json");
                        // Flags 0: if an equal pending intent with the same request code already
                        // exists, that one is returned unchanged.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, PendingIdGenerator.nextId(), loadIntent, 0);
                        autoPlayIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, autoPlayRequestCode, autoPlayIntent, 0);
                        if (pendingIntent != null) {
                            // The bound cache service takes the download directly; without a
                            // binding, the same request goes out as a DOWNLOAD intent with the
                            // autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(audio.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.dev.app.pro.halim.hafize.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", audio.uri);
                                intent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY", true);
                                intent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        } else {
                            // getService can return null; the user gets a toast and the menu still
                            // reports the item as handled.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Download only: the track is queued for caching with no autoplay, either in the bound
            // service or through a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null && audio.isRemote() && !audio.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audio.uri);
                        } else {
                            intent = new Intent("com.dev.app.pro.halim.hafize.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", audio.uri);
                            intent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling works only while the cache service is bound; there is no intent fallback
            // here.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null) {
                        audioCacheService.cancelDownload(audio.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause is sent only when this index is the current track of the playlist the
                // service is playing; for any other row nothing happens and the method still
                // returns true.
                if (audioService != null && playlist != null) {
                    boolean isPlaying = (playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(index));

                    if (isPlaying) {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }

                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isPlaying = (playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(index));

                    if (isPlaying) {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 18:
                // Rewind: for the playing track the service seeks to 0; for any other row only the
                // saved cache progress for its uri is reset to 0. The rows are redrawn so they
                // show the cleared progress.
                if (audioService != null && playlist != null) {
                    boolean isPlaying = (playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(index));
                    boolean shouldRefresh = false;

                    if (isPlaying) {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        shouldRefresh = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            shouldRefresh = true;
                        }
                    }
                    if (shouldRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Removes the track's cached file, through the bound service or a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audio.uri);
                        } else {
                            intent = new Intent("com.dev.app.pro.halim.hafize.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", audio.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the controls, wires the buttons and the list, restores saved dialog and title
     * state, then picks the playlist source. The order matters: playlist setup calls
     * refreshPlaylistAdapter, which needs recyclerView and layoutManager set up first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showingInfo = false;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio595857_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout instead of
            // taking a new one.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);

            // If inflation yields nothing, the stub is hidden so the controls area takes no space.
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The null checks keep any reference already cached by updatePlayPauseButtons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // The same layoutManager is read by savePlaybackPosition and used to scroll back in
        // refreshPlaylistAdapter.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppNames.getAppNameResId(this);
        }

        // Keys here must match those written in onSaveInstanceState. A pending fetch item counts
        // as showing info, which later makes the playlist load use a max age of 0.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts back the last title text, such as an error message, before the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Autoplay request from the launching intent; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Three paths. When the manager is idle and tracks are expandable, it is asked to load the
        // saved playlist and the result arrives as a broadcast. When idle and not expandable, the
        // playlist is built right here from the resource arrays. When the manager is already busy,
        // no new request is made and the spinner is shown only if it is expanding.
        if (!Audio595857_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio595857_track_types, R.array.Audio595857_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // With the info view showing or a fetch pending, max age 0 is passed; otherwise
                // the manager's stale period is used.
                long maxAgeMillis = ((!showingTrackInfo && !showingInfo) ? Audio595857_PlaylistManager.STALE_PERIOD_MILLISECS : 0L);
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id string as expandPlaylist uses for the playlist it hands the manager.
                builder.id = "Audio595857/playlist_1030397_532887_595857";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio595857_track_files, R.array.Audio595857_track_titles, R.array.Audio595857_track_descriptions, R.array.Audio595857_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from shared preferences, so a rebuilt playlist keeps the user's last
                // shuffle and repeat choice.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Done only on a fresh start; after recreation these flags were restored from the
                // saved state instead.
                playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio595857_track_types, R.array.Audio595857_track_files);
                this.needsRefresh = playlistExpandable;
            }
            if (Audio595857_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        {
            LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdHelper.loadContentAd(this, adLayout);
        }

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the icon colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Named preferences file for the shuffle and repeat modes, apart from the activity preferences
     * that savePlaybackPosition uses.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dev.app.pro.halim.hafize.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name, default SEQUENTIAL; Enum.valueOf throws on a name that is not a
     * constant. The fallbacks to the playlist, the service or SEQUENTIAL apply only when getPrefs
     * returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on this playlist (shuffling it for SHUFFLE) and on the service's current
     * playlist. The service's list is shuffled again only when hasSameOrder says its order differs
     * from the local one; with no local playlist it is always shuffled. The mode is then saved
     * with a synchronous commit, and an empty or null message skips the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getCurrentPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && ((playlist != null) ? !pl.hasSameOrder(playlist) : true))
                pl.shuffle();
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, default OFF; an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Pushes the mode to the service and this playlist, retints the repeat icon, commits the name
     * to preferences and shows the message if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio595857_activity_title);
    }

    /**
     * Code 50 is the return from the system write-settings screen opened by requestWriteSettings.
     * If the grant is now present and a request is pending, flow goes on to the storage permission
     * step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The player binding carries the START action and player type 0, and BIND_AUTO_CREATE creates
     * the service if it is not running. Each receiver is registered only while its field is null;
     * onStop nulls them, so every start and stop pair registers and unregisters once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPodcastPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.dev.app.pro.halim.hafize.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.pro.halim.hafize.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dev.app.pro.halim.hafize.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dev.app.pro.halim.hafize.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dev.app.pro.halim.hafize.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dev.app.pro.halim.hafize.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.pro.halim.hafize.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dev.app.pro.halim.hafize.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.pro.halim.hafize.Audio595857.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dev.app.pro.halim.hafize.Audio595857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dev.app.pro.halim.hafize.Audio595857.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dev.app.pro.halim.hafize.Audio595857.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dev.app.pro.halim.hafize.Audio595857.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.pro.halim.hafize.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.dev.app.pro.halim.hafize.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dev.app.pro.halim.hafize.AudioCache.broadcast.DELETED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Draws the controls from whatever service reference is present now; playerConnection
        // draws them again once the connection arrives.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. The cache
     * task is cancelled because it reads the bound services, which are released right after. The
     * cached title view and seek bar are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio595857_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch here keeps a late metadata result from reaching a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the visible list position and current track each time the screen leaves the
        // foreground.
        savePlaybackPosition();

        activityPaused = false;
    }

    /**
     * For expandable playlists, on coming back from stopped: an EXPANDED status runs expansion
     * again, and a SAVED status reloads the saved file within the stale period. Any other status
     * starts nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio595857_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(Audio595857_PlaylistManager.STALE_PERIOD_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is read only while the info dialog
     * is showing and its view exists; otherwise the key is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarTextColor) {
        if (toolbarBackgroundColor != -1) {
            toolbarColor = toolbarBackgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(toolbarTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the content ad into the same layout that onCreate filled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Pins the share item with its icon or removes it. The refresh item stays only when
     * needsRefresh is set, and a spinner requested before the menu existed (progressPending)
     * starts now. Otherwise refreshItem is nulled so showRefreshItem and hideRefreshItem ignore
     * it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);

                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean handled = true;
        switch (id) {
            case R.id.share:
                // Share text: the service's now-playing text, unless it is the no_track string,
                // plus the current item's shareable uri. With no current track in the service, the
                // playlist's current item is used. If the text is still empty, it becomes
                // listening_to with the app name.
                String text = "";
                String title;
                if (audioService != null && audioService.hasCurrentTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.hasShareableUri()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += item2.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNames.getAppName(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.refresh:
                // Saves the list position first, because the expanded playlist comes back through
                // PLAYLIST_EXPANDED and refreshPlaylistAdapter scrolls back to that saved
                // position.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.shuffle_mode_off:
                // The mode is applied here, and handled stays false so the superclass also
                // receives the item; the method then returns what the superclass returns.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices are applied only when a playlist exists; otherwise they go to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens; the repeat
     * entry defaults to off if no case matches.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem selected = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem selected = submenu.findItem(id);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Dialog 2 shows the track info, dialog 3 is the progress dialog while the info is fetched.
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                Dialog dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and drops the pending item.
                // removeDialog makes the next showDialog(3) build a fresh dialog and run
                // onPrepareDialog again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }

                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textTextView != null) {
                            textTextView.setText(trackInfoArtist);
                            textTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textTextView != null)
                            textTextView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textTextView != null) {
                            textTextView.setText(trackInfoAlbum);
                            textTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textTextView != null)
                            textTextView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textTextView != null) {
                            textTextView.setText(trackInfoYear);
                            textTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textTextView != null)
                            textTextView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textTextView != null) {
                            textTextView.setText(trackInfoShoutcast);
                            textTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textTextView != null)
                            textTextView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textTextView != null) {
                            CharSequence text = trackInfoDescription;

                            textTextView.setText(text);

                            textTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, with the scroll offset
                                // restored after recreation, or 0 after a fresh fetch through
                                // showTrackInfo.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textTextView != null)
                            textTextView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                final AudioItem trackItem = pendingTrackItem;
                // With no pending item there is nothing to fetch, so the progress dialog is
                // closed, with a toast. The removal is posted so it runs after onPrepareDialog
                // returns.
                if (trackItem == null) {
                    if (uiHandler != null) {
                        // Posted rather than run at once, so the dialog is removed only after
                        // onPrepareDialog returns.
                        uiHandler.post(new TrackInfoErrorTask(this));
                    }
                } else if (trackItem.trackType.isLiveStream()) {
                    // For streams the uri itself is both the key checked against lastBadUrl and
                    // the address fetched.
                    String html = trackItem.uri;
                    // When the uri matches lastBadUrl, the fetch is skipped and empty metadata is
                    // shown at once.
                    boolean changed = isNewUrl(html);
                    if (!changed) {
                        ShoutcastMetadata m = ShoutcastMetadata.empty();
                        showTrackInfo(trackItem, m);
                    } else {
                        pendingTrackItem = trackItem;
                        // The task's result reaches Audio595857_StatusPageCallback, which gets
                        // this activity and the item.
                        MetadataFetchTask task = new MetadataFetchTask(new Audio595857_StatusPageCallback(this, trackItem));
                        metadataTask = task;
                        String url = trackItem.uri;
                        task.execute(url);
                    }
                } else {
                    pendingTrackItem = trackItem;
                    // Non-stream tracks read tags either from the asset's file descriptor or from
                    // the uri, and both report to the same listener.
                    TrackInfoListener listener = new Audio595857_TrackInfoCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        metadataTask = task;
                        AssetFileDescriptor afd = null;
                        try {
                            String name = trackItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and name "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder leaves just "a.mp3".
                            String path = (audioFolder == null || "".equals(audioFolder)) ? name : (audioFolder + "/" + name);
                            afd = getAssets().openFd(path);
                            task.execute(afd);
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // dialog shows the title and description only. The break then leaves
                            // the switch with no task running.
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new ShowTrackInfoTask(this, trackItem));
                            }

                            break;
                        }
                    } else {
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        metadataTask = task;
                        task.execute(trackItem.uri);
                    }
                }
                break;
        }
    }

    /**
     * A metadata object that is not the exact instance returned by empty() adds the stream title
     * and five status lines. Example: item title "Radio" and metadata title "Song" give "Radio", a
     * blank line, then "Song". Artist, album and year are always set empty, so those sections of
     * dialog 2 stay hidden for this path.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        String shoutcastText;
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getTitle() : item.title;
            // Five lines joined by the platform line separator: status (online when status
            // is non-zero), current and unique listeners, peak, maximum and bitrate.
            shoutcastText = getString(metadata.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state right away, then on the main thread closes the progress dialog, fills
     * the fields, resets the scroll to the top and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        metadataTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * True when url (a track uri here) differs from the uri whose last metadata fetch came back
     * empty; null gives false. Example: once stream uri U returned empty metadata, lastBadUrl is
     * U. Opening info for U again then skips the fetch and shows empty metadata at once.
     */
    private boolean isNewUrl(String url) {
        if (url != null) {
            return (!url.equals(lastBadUrl));
        }
        return false;
    }

    /**
     * True only when both references exist and the service's current playlist is the same playlist
     * as this activity's. Prev, next, pause and seeking all use this to decide whether the service
     * acts on this list.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()));
    }

    /**
     * Brings the cache service's records for the playlist in line with the cache preferences and
     * the player's state, off the main thread. updateCache sets audio before execute, and the
     * result tells onPostExecute whether the rows need redrawing. With the player service present
     * it also updates play state; without it only the retained and downloaded records are checked.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio595857 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            if (audio.playlist != null && audio.audioCacheService != null) {
                boolean keepInCache = AudioPrefs.isCacheEnabled();
                boolean autoDownload = AudioPrefs.isAutoDownloadEnabled();
                if (audio.audioService != null) {
                    boolean isPlayingPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getCurrentPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty();
                    // isCurrent only matters alongside isPlayingPlaylist, which is false in that
                    // case.
                    AudioItem currentItem = (isPlayingPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty());
                    int m = audio.playlist.size();
                    // isCancelled is checked on each pass, so updateCache's cancel stops the loop
                    // between items.
                    for (int i = 0; i < m && !isCancelled(); ++i) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        final boolean isCurrent = item.isSameTrack(currentItem);
                        if (audio.audioCacheService.isAvailable(uri)) {
                            CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);
                            // A retained record loses its retained flag when caching is off or its
                            // file is gone from the cache path.
                            if (cacheItem.retained) {
                                boolean deleteRetainedReference = !keepInCache;
                                if (!deleteRetainedReference) {
                                    boolean hasFile = (audio.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(audio.audioCacheService.getCachePath(uri)).exists());
                                    deleteRetainedReference = !hasFile;
                                }
                                if (deleteRetainedReference) {
                                    audio.audioCacheService.setRetained(uri, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == (CacheItem.CacheState.DOWNLOADED)) {
                                boolean deleteFile = !keepInCache;
                                if (!deleteFile) {
                                    boolean hasFile = (audio.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(audio.audioCacheService.getCachePath(uri)).exists());
                                    deleteFile = !hasFile;
                                }
                                if (deleteFile) {
                                    audio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                } else {
                                    audio.audioCacheService.setRetained(uri, true);
                                }
                                result = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued remote tracks that are not live
                            // streams are handed to the download queue again.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.trackType.isLiveStream()) {
                                    audio.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark is set back to STOPPED unless the
                                // row is the track the service is playing from this playlist.
                                boolean canClear = (!isPlayingPlaylist || !isCurrent);
                                if (canClear) {
                                    audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // The service's current track then gets STREAMING or PLAYING while it
                        // plays, or PAUSED while paused.
                        if (isPlayingPlaylist && isCurrent) {
                            if (audio.audioService.isPlaying()) {
                                boolean isStreaming = audio.audioService.isStreaming();
                                if (isStreaming) {
                                    audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            } else if (audio.audioService.isPaused()) {
                                audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    int m = audio.playlist.size();
                    for (int i = 0; i < m && !isCancelled(); ++i) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (audio.audioCacheService.isAvailable(uri)) {
                            CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);
                            if (cacheItem.retained) {
                                boolean deleteRetainedReference = !keepInCache;
                                if (!deleteRetainedReference) {
                                    boolean hasFile = (audio.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(audio.audioCacheService.getCachePath(uri)).exists());
                                    deleteRetainedReference = !hasFile;
                                }
                                if (deleteRetainedReference) {
                                    audio.audioCacheService.setRetained(uri, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == (CacheItem.CacheState.DOWNLOADED)) {
                                boolean deleteFile = !keepInCache;
                                if (!deleteFile) {
                                    boolean hasFile = (audio.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(audio.audioCacheService.getCachePath(uri)).exists());
                                    deleteFile = !hasFile;
                                }
                                if (deleteFile) {
                                    audio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    result = true;
                                } else {
                                    audio.audioCacheService.setRetained(uri, true);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the task was not cancelled and at least one record changed.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (audio.recyclerView != null) {
                    RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Hands pl to the service. If the service holds a playlist with different content but the same
     * identity, pl's cursor is moved onto the track the service is playing, matched by item and
     * then by uri. If the service holds a different playlist, the method returns without touching
     * the service. With no service playlist, pl is handed over as it is.
     */
    private void syncServicePlaylist(Playlist pl) {
        if (audioService != null && pl != null) {
            Playlist p = audioService.getCurrentPlaylist();
            if (p != null) {
                Playlist.trace();
                if (!p.isEqualTo(playlist)) {
                    if (!p.isSamePlaylist(pl)) {
                        return;
                    }
                    int index = p.getCurrentIndex();
                    // The service playlist's own index is used only when it points at the item the
                    // service reports as current; otherwise the item is searched for in pl.
                    if (index == -1 || !AudioItem.areSameTrack(p.getItem(index), audioService.getCurrentItem())) {
                        // Locate the service's current track in the new playlist.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = pl.indexOfItem(item);
                            if (index == -1) {
                                index = pl.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 from both searches leaves pl's cursor unchanged.
                    if (pl.isValidIndex(index)) {
                        pl.setCurrentIndex(index);
                    }
                }
                pl.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(pl);
            audioService.startTrackIndex = 0;
        }
    }

    /**
     * Handles the manager's results. Loaded and expanded playlists replace this one, get the
     * stored modes applied again, are synced with the service, and refresh the list and icons. A
     * not-loaded result starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dev.app.pro.halim.hafize.Audio595857.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, because afterwards it would
                // compare against the new list. No service playlist counts as current here.
                boolean isCurrentPlaylist = (audioService != null && (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio595857_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Sends the loaded list back through the manager's save action, which also
                    // makes it the manager's current playlist.
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null) {
                        // A paused service on this playlist resumes the flashing time display.
                        if (isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                }

            } else if ("com.dev.app.pro.halim.hafize.Audio595857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();

            } else if ("com.dev.app.pro.halim.hafize.Audio595857.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isCurrentPlaylist = (audioService != null && (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio595857_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                }

                // Stops the refresh spinner even when the manager returned no playlist.
                hideRefreshItem();

            } else if ("com.dev.app.pro.halim.hafize.Audio595857.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dev.app.pro.halim.hafize.Audio595857.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expanding error stops the refresh spinner; valueOf throws on a
                    // status name that is not a constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Clears the spinner and progressPending, so a later onCreateOptionsMenu does not start it
     * again.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * With the menu item present the spinner starts at once; otherwise progressPending makes
     * onCreateOptionsMenu start it later.
     */
    private void showRefreshItem() {
        boolean willStart = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            willStart = false;
        }
        progressPending = willStart;
    }

    /**
     * Every broadcast is ignored unless the service plays this activity's playlist. State changes
     * set the buttons, title and blinking; position changes move the seek bar; text changes and
     * errors set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dev.app.pro.halim.hafize.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.STATE");
                intent.getIntExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is not a PlayerState name.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked after a stop unless it already shows the no_track
                        // string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }

                // Rows are redrawn on every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dev.app.pro.halim.hafize.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Uses the same scale as the seek bar maximum, which refreshPlayerUi sets from
                    // getDuration.
                    int position = intent.getIntExtra("com.dev.app.pro.halim.hafize.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            } else if ("com.dev.app.pro.halim.hafize.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. While the service is stopped and a
                // real title is shown, incoming text is blanked instead, so a stop is not followed
                // by a stale title.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.dev.app.pro.halim.hafize.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dev.app.pro.halim.hafize.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * c == -1 takes the icon colour from the toolbar theme attribute when it resolves; any other c
     * is used as is. inactiveColor is a dimmed form of the accent when the theme resolves, and the
     * accent itself otherwise. Shuffle and repeat start with the inactive tint, and the update
     * icon methods switch them later.
     */
    private void applyToolbarColors(int c) {
        if (c == -1) {
            int attr = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                accentColor = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, attr));
            }
        } else {
            accentColor = c;
        }
        inactiveColor = accentColor;
        int attr = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            inactiveColor = ThemeUtils.getDimmedIconColor(ThemeUtils.createThemedContext(this, attr), accentColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its reference dereferenced.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // The controls are redrawn as soon as the service is known, before the playlists are
            // reconciled.
            refreshPlayerUi();

            if (audioService != null) {
                if (isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    startBlinking();
                }
            }

            // If the playlist has been initialized then tell the service about our playlist.
            // If the service already has a current playlist then use it provided the updated
            // data from the resource file matches the old data.

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getCurrentPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A non-empty service playlist that is the same playlist replaces this one, so
                    // the screen follows the service's cursor and state. A different non-empty one
                    // is left alone, and an empty or missing one receives this playlist.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit autoplay track takes priority over autoPlayPending's track 0; both
                // are cleared after one use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Switches the service to the shared cache file first, then merges this activity's
            // file into it, and only then reconciles the playlist with updateCache.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio595857_cache.dat");
            updateCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoTask = null;
        }
    };

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState still keeps the
     * latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String elapsed) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(elapsed);
        }
    }

    private void setTotalTime(String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Needs both the blinker and the time view; with no time view yet, the blinker keeps running.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service position once a second while it is playing, reposting itself on the seek
     * bar. It stops when the service is not playing or either reference is null; refreshPlayerUi
     * starts it.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatTime(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }

    };

    /**
     * Maps the three RingtoneManager types to labels for toasts and throws for any other value;
     * only those three are passed in this class.
     */
    private String getSoundTypeLabel(int soundType) {
        int id = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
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

    // type is the context menu group (1 ringtone, 2 notification, 3 alarm) and doubles as the permission request code.
    private void setSoundWithPermission(int type, int index) {
        pendingSoundType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio595857.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            int soundType;
            switch (type) {
                case 1:
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    startSetRingtone(index, soundType);
                    break;
                case 2:
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    startSetRingtone(index, soundType);
                    break;
                case 3:
                    soundType = RingtoneManager.TYPE_ALARM;
                    startSetRingtone(index, soundType);
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the groups used as request codes in setSoundWithPermission. A grant
        // starts the sound change for the saved track index, while an empty result array (a
        // cancelled request) or a denial does nothing. The pending values are cleared for every
        // code, including ones passed to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int soundType = RingtoneManager.TYPE_RINGTONE;
                    startSetRingtone(pendingTrackIndex, soundType);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int soundType = RingtoneManager.TYPE_NOTIFICATION;
                    startSetRingtone(pendingTrackIndex, soundType);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int soundType = RingtoneManager.TYPE_ALARM;
                    startSetRingtone(pendingTrackIndex, soundType);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Moves the playlist cursor, then plays only if the adapter has an item at that index and a
     * service reference exists. The play intent carries only the index, because the playlist
     * itself is handed to the service first.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startTrackIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Dropped so the title view is looked up again on the next update.
            trackTitleView = null;
            // audioService survives onStop's unbind, so this can run with serviceBound false; it
            // binds again with the same play intent.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Brings the cache service's records for this playlist in line (CacheUpdateTask), once both
     * are here.
     */
    private void updateCache() {
        if (audioCacheService != null && playlist != null) {
            // The old task is cancelled first, so only the newest reconciliation gets to redraw
            // the rows; AsyncTask calls onCancelled instead of onPostExecute for a cancelled task.
            if (cacheUpdateTask != null) {
                cacheUpdateTask.cancel(true);
            }
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.audio = this;
            cacheUpdateTask.execute();
        }
    }

    /**
     * The SAVE intent carries only the file name, so the manager's current playlist must be set
     * before it is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dev.app.pro.halim.hafize.Audio595857.PlaylistManager.action.SAVE", null, this, Audio595857_PlaylistManager.class);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME", "Audio595857_playlist.json");
        Audio595857_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAgeMillis is 0 when onCreate restores an info dialog, otherwise the manager's stale
     * period.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dev.app.pro.halim.hafize.Audio595857.PlaylistManager.action.LOAD", null, this, Audio595857_PlaylistManager.class);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME", "Audio595857_playlist.json");
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, along with the player
     * state and current index. Example: rows 3 to 9 fully visible give listIndex 3, which
     * refreshPlaylistAdapter scrolls back to.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets a new playlist with the same id and stored modes as the manager's current one, then
     * asks the manager to fill it from the four resource arrays and save it afterwards. The
     * spinner runs until PLAYLIST_EXPANDED or an expanding error arrives. The application context
     * keeps the intent free of this activity.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dev.app.pro.halim.hafize.Audio595857.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio595857_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio595857/playlist_1030397_532887_595857";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio595857_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILES_RES_ID", R.array.Audio595857_track_files);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio595857_track_titles);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio595857_track_descriptions);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio595857_track_types);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME", "Audio595857_playlist.json");
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then reconciles the cache
     * and scrolls to the saved position. Pending autoplay starts only when the service is stopped,
     * or paused on another playlist. Example: with the service paused on this same playlist
     * nothing plays, but the request is still cleared.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio595857));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        updateCache();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Looks the seek bar up again each call and does nothing when it is absent. While the service
     * plays this playlist, it enables seeking and fills the duration, position, times and title.
     * Otherwise it shows the empty no-track state and redraws the rows.
     */
    private void refreshPlayerUi() {
        String title;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is written only when no title view is cached, no text is
                    // set, or the text is no_track, so an error message from the ERROR broadcast
                    // stays in place.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        title = TimeFormatter.formatTime(pos);
                    } else {
                        seekBar.setProgress(0);
                        title = "0:00";
                    }
                    setCurrentTime(title);
                    int dur = audioService.getDuration();
                    // A duration of -1 shows as "0:00".
                    title = (dur != -1) ? TimeFormatter.formatTime(dur) : "0:00";
                    setTotalTime(title);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second poll; progressRunnable stops itself when
                        // playback ends.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; progress set by the poll or by broadcasts
                        // reaches here with fromUser false.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.formatTime(progress));
                            }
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                title = getString(R.string.no_track);
                setTrackTitle(title);
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing and the service plays
     * this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean hide = (playing && isPlayingPlaylist());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (hide) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (hide) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only retints the current drawable; SEQUENTIAL and any other value also reset the
     * drawable to the plain shuffle icon.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon in the accent colour, ALL_TRACKS uses the repeat
     * icon in the accent colour, and OFF uses the repeat icon with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    // This filter replaces the one set on the line above, so the accent colour is
                    // what shows.
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Below API 23 (M) there is no runtime check for writing system settings, so the result is
     * always true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettings(int type, int index) {
        pendingSoundType = type;
        pendingTrackIndex = index;
        // OK opens the system write-settings screen for this package with request code 50, and
        // onActivityResult resumes from there. Cancel, any other button or dismissal drops the
        // pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.dev.app.pro.halim.hafize"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Joins title with album, artist and year in parentheses, skipping empty parts, then appends a
     * shareable uri after a space. Example: title "Song", album "LP", artist "Band" give "Song
     * (LP, Band)"; with only an artist it is "Song (Band)". A track with no title uses its uri
     * alone, and the result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audio) {
        String title = ((audio != null) ? audio.title : null);
        boolean hasTitle = (title != null && title.length() > 0);
        String album = ((audio != null) ? audio.album : null);
        boolean hasAlbum = (album != null && album.length() > 0);
        String artist = ((audio != null) ? audio.artist : null);
        boolean hasArtist = (artist != null && artist.length() > 0);
        String year = ((audio != null) ? audio.year : null);
        boolean hasYear = (year != null && year.length() > 0);
        String uri = ((audio != null) ? audio.uri : null);
        boolean hasUri = (uri != null && uri.length() > 0);
        String nowPlayingText = "";
        if (audio != null) {
            if (hasTitle) {
                nowPlayingText = title;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }
                if (audio.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audio.uri;
                }
            } else {
                if (hasUri) {
                    nowPlayingText = audio.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * A single Toast is reused, so quick toggles replace its text instead of queueing separate
     * toasts.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private void startSetRingtone(int index, int type) {
        // External storage must be mounted. Live streams are refused, and a ringtone is refused on
        // a device without telephony. Otherwise SetRingtoneService gets the item, the playlist
        // folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Playlist pl = playlist;
            if (pl != null) {
                AudioItem item = (pl.isValidIndex(index)) ? pl.getItem(index) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dev.app.pro.halim.hafize.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dev.app.pro.halim.hafize.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dev.app.pro.halim.hafize.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both OK and Cancel, which is why the callers switch on which button
        // was pressed.
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

}
