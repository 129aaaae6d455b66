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
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for the list, so refreshPlaylistAdapter passes this activity to the
 * adapter for all three roles.
 */
public class Audio595879 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Name of the preferences file that getModePrefs opens for the shuffle and repeat modes. The
     * saved list position and player state go instead into the activity's own getPreferences file.
     */
    private static final String AUDIO_PREFERENCES = "com.dev.app.pro.halim.hafize.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * LIST_INDEX, CURRENT_TRACK and PLAYER_STATE are keys in getPreferences. savePlaylistState
     * writes them, and refreshPlaylistAdapter reads LIST_INDEX back to restore the scroll
     * position.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";
    /**
     * Intent extra that onCreate reads into autoPlayTrack. It holds the list index to start once
     * the playlist and the service are both ready, or -1 when no track should start.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * File name passed to the playlist manager for every load, save and expand request. The load
     * and save requests therefore all refer to the same stored copy of this list.
     */
    private static final String PLAYLIST_FILENAME = "Audio595879_playlist.json";
    /**
     * Cache file names used when the cache service connects. The service first switches to the
     * shared audio cache, then merges in this playlist's own cache file.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String PLAYLIST_CACHE_FILENAME = "Audio595879_cache.dat";
    /**
     * 1000 ms × 60 × 60 × 24 = 86,400,000 ms, one day. This is the max-age value sent with a
     * normal playlist load.
     */
    private static final long PLAYLIST_MAX_AGE = 1000L * 60 * 60 * 24;
    /**
     * Dialog ids passed to showDialog. The framework then calls onCreateDialog once for each id
     * and onPrepareDialog every time that dialog is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_INFO_TASK = 3;
    /**
     * Request code for the system write-settings screen. It differs from the three permission
     * codes below, so onActivityResult can tell this result apart.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * These three codes serve in three places: as the type argument of handleRingtoneRequest, as
     * the request code of the storage permission prompt, and as the cases that
     * onRequestPermissionsResult switches on.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Keys for the instance-state Bundle. onSaveInstanceState writes each of them and onCreate
     * reads them back, so the title, the refresh spinner and the track info dialog survive when
     * the activity is recreated.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static boolean enabled = true;
    /**
     * One static checker shared by every instance. isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.AndromoParentChecker parentChecker = new AndromoActivity.AndromoParentChecker();
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. Several
     * places compare it with the no_track string to decide whether a real title should be replaced
     * or blanked.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. It is null before
     * the first connection, so every use checks for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The single cache sync task allowed to run. syncCache cancels any earlier task before it
     * starts a new one, and onStop cancels the current one.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills in its rows, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description in the track info dialog. It is reset to 0 each
     * time new info is shown and restored after recreation.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. They are kept as fields and saved in the Bundle, so a
     * recreated activity can rebuild the dialog without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog is up. onPrepareDialog uses
     * it to start the fetch, and it is saved as a Parcelable so the fetch can restart after
     * recreation.
     */
    AudioItem pendingTrackInfo;
    /**
     * The running info fetch. Cancelling the progress dialog, or onDestroy, cancels it, and each
     * completion path sets it back to null.
     */
    MetadataTask infoTask;
    volatile String lastBadUrl;
    /**
     * True when the resource tracks need expanding by the playlist manager. In that case the list
     * is loaded, saved and refreshed through the manager instead of being built directly from
     * resources.
     */
    private boolean playlistExpandable;
    /**
     * Asks for index 0 to start once the list and the service are ready. It is cleared in
     * onCreate, and autoPlayTrack takes priority over it wherever both are checked.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem exists only after onCreateOptionsMenu. refreshSpinning records a spinner
     * request made before then, so the menu can start the spinner later. refreshAvailable decides
     * whether the refresh item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean refreshAvailable;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It can be replaced by a manager broadcast, and when the service
     * already holds the same list, it can be replaced by the service's own instance.
     */
    private Playlist playlist;
    private AudioCacheController pendingCallback;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name used in share texts. -1 means it has not been looked up yet.
     */
    int defaultTitleResId = -1;
    /**
     * Both are -1 when no ringtone request is pending. Despite its name, pendingRingtoneType holds
     * the list position of the chosen track, because handleRingtoneRequest and
     * requestWriteSettingsPermission store the position there.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * bindRequested stops onStart from binding a second time while an earlier bind is still
     * waiting to connect. onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped by each blinker tick, so the current-time label alternates between visible and
     * hidden.
     */
    private boolean blinkState = false;
    /**
     * Created together with the activity on the main thread. Runnables posted to it therefore run
     * on the UI thread, which lets callbacks from other threads touch dialogs and views.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    /**
     * List index to start after the service binds or the list loads. -1 means none. It is filled
     * from the AUTOPLAY_TRACK extra and cleared once it has been used.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the player service. On connect it shares this list with the service or adopts
     * the service's list, then carries out any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder holds the service through a reference whose get() can return null, which
            // is why audioService is checked for null below.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;

            // refresh player state
            refreshPlayerUi();
            if (audioService != null) {
                // A paused track in this list makes the time label blink, matching the state shown
                // when a Paused broadcast arrives.
                if (isPlayingThisPlaylist()) {
                    AudioService.PlayerState state = audioService.getPlayerState();
                    if (state == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getCurrentPlaylist();
                    // When the service holds no tracks, it gets this list, starting from index 0,
                    // with autoplay off, so nothing begins playing just because the screen bound.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // When the service already holds this same list, the activity adopts the
                        // service's instance. The current index and player state then match what
                        // is really playing, and the adapter shows that instance.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startTrackIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // A pending autoplay is carried out only here, after binding. autoPlayTrack is
                    // used first and index 0 second, and both flags are cleared so the track is
                    // not started again.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }
            // The indicators show the saved modes rather than the service's modes, because
            // getPlaylistMode and getRepeatMode read the preferences first.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. After it connects, the cache files are chosen and the
     * playlist's tracks are synced with the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The order matters: switchCache selects the shared cache before loadAndMerge adds
            // this playlist's entries, and syncCache then runs against the merged data.
            cacheService.switchCache(AUDIO_CACHE_FILENAME);
            cacheService.loadAndMerge(PLAYLIST_CACHE_FILENAME);
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCallback = null;
        }
    };
    // Toggles the current time label while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Moves the seek bar and the time label to the service's position. It schedules itself again
     * every 1000 ms while the service is playing and stops once it is not. A position of -1 shows
     * as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int duration = audioService.getCurrentPosition();
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        String timeLabel = TimeFormatter.formatTime(duration);
                        setCurrentTimeText(timeLabel);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one track. A title is followed by whichever of album, artist and
     * year are present, in parentheses. For example, title "Song", album "A", no artist and year
     * "2000" give "Song (A, 2000)". A shareable URI is added after a space. With no title, the URI
     * alone is used, and a null item gives an empty detail. The result is always wrapped in the
     * listening_to format.
     */
    private String describeTrack(AudioItem item) {

        String trackDetailsText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean showAlbum = false;
                boolean showArtist = false;
                boolean showYear = false;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                if (album != null && album.length() > 0) {
                    showAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    showArtist = true;
                }
                if (year != null && year.length() > 0) {
                    showYear = true;
                }

                if (showAlbum || showArtist || showYear) {
                    // Display song details in parentheses after title.
                    trackDetailsText = title + " (";
                    // The parts are joined with ", " in the fixed order album, artist, year, so
                    // the branch depends on which of them comes first.
                    if (showAlbum) {
                        trackDetailsText += album;
                        if (showArtist) {
                            trackDetailsText += ", " + artist;
                        }
                        if (showYear) {
                            trackDetailsText += ", " + year;
                        }
                    } else if (showArtist) {
                        trackDetailsText += artist;
                        if (showYear) {
                            trackDetailsText += ", " + year;
                        }
                    } else if (showYear) {
                        trackDetailsText += year;
                    }
                    trackDetailsText += ")";
                } else {
                    trackDetailsText = title;
                }
                // This runs only when there is a title, because the no-title branch below already
                // uses the URI as the whole text.
                if (item.hasShareableUri()) {
                    if (trackDetailsText.length() > 0) {
                        trackDetailsText += " ";
                    }
                    trackDetailsText += item.uri;
                }
            } else {
                // If the item title isn't available, show the URI if available.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackDetailsText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDetailsText);
    }

    /**
     * Here type is one of the three permission request codes and position is the list index. Both
     * are stored first, because the storage permission prompt and its rationale dialog finish in
     * later callbacks. Once storage permission is held, the code is mapped to a RingtoneManager
     * type, the ringtone is set, and the pending values are cleared.
     */
    private void handleRingtoneRequest(int type, int position) {

        pendingRequestCode = type;
        pendingRingtoneType = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the permission is requested only after the user confirms
            // the dialog. Choosing Cancel or dismissing it drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt for permission to read and write external storage.
                                ActivityCompat.requestPermissions(Audio595879.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // Prompt for permission to read and write external storage.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            switch (type) {
                case RINGTONE_PERMISSION_REQUEST:
                    setRingtoneFor(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setRingtoneFor(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setRingtoneFor(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved list, with maxAge in milliseconds. The
     * result comes back to PlaylistManagerReceiver as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.dev.app.pro.halim.hafize.Audio595879.PlaylistManager.action.LOAD",
                null, this, Audio595879_PlaylistManager.class);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Fills the track info fields for a stream, using its status data if there is any.
    private void setStreamTrackInfo(AudioItem item, ShoutcastMetadata loadedData) {
        String description;
        // ShoutcastMetadata.empty() is compared by identity, so only that shared instance or null
        // counts as having no status data.
        if (loadedData == null || loadedData == ShoutcastMetadata.empty()) {
            trackInfoTitle = item.title;
            description = "";
        } else {
            // For example, an item titled "Radio" with status title "Now" gives "Radio", a blank
            // line, then "Now". An empty status title leaves just "Radio".
            String lineSeparator = System.getProperty("line.separator");
            if (loadedData.getTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator +
                        loadedData.getTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A nonzero status selects the online text. The listener counts, peak, max and bitrate
            // lines then follow, one per line.
            StringBuilder stringBuilder = new StringBuilder(getString(loadedData.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline));
            stringBuilder.append(lineSeparator);
            stringBuilder.append(getString(R.string.metadata_current_listeners,
                    loadedData.currentListeners, loadedData.uniqueListeners));
            stringBuilder.append(lineSeparator);
            stringBuilder.append(getString(R.string.metadata_peak_listeners,
                    loadedData.peakListeners));
            stringBuilder.append(lineSeparator);
            stringBuilder.append(getString(R.string.metadata_max_listeners,
                    loadedData.maxListeners));
            stringBuilder.append(lineSeparator);
            stringBuilder.append(getString(R.string.metadata_bitrate,
                    loadedData.bitrate));
            description = stringBuilder.toString();
        }
        // Artist, album and year are set to empty for streams, so onPrepareDialog hides those
        // three rows and shows the status block instead.
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The fetch callback can call this from a background thread. The task state is cleared at
     * once, and the dialog work is posted to the main thread, which closes the progress dialog,
     * fills the fields, resets the scroll position and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata loadedData) {

        infoTask = null;
        pendingTrackInfo = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_INFO_TASK);
                    setStreamTrackInfo(item, loadedData);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the icon and dims it, and SHUFFLE keeps the current icon but colors it
     * with the accent. Any other mode resets the icon, dims it and returns early. The color filter
     * after the switch applies only to the first two cases.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        int colorResId;
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorResId = inactiveColor;
                    break;
                case SHUFFLE:
                    colorResId = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the local list and shuffles it, then sets the mode on the service's list.
     * The service's list is shuffled here only when there is no local list or isSamePlaylist
     * reports a different list. The mode is saved with commit, which writes at once, and a
     * non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getCurrentPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.isSamePlaylist(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getModePrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, and ONE_TRACK shows the repeat-one icon in the
     * accent color. ALL_TRACKS shows the plain icon and ends up in the accent color, since the
     * filter applied after the switch is the last one set. Any other mode is dimmed and returns
     * early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        int colorResId;
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorResId = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorResId = accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                            ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    colorResId = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode through setRepeatMode, while the local list only has its field
     * set. The mode is then saved, so getRepeatMode returns it even when neither list exists.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getModePrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * One listener handles both OK and Cancel and switches on which button was pressed. Back or an
     * outside touch calls the cancel listener instead.
     */
    private void showConfirmDialog(String dialogMessage,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).
                setMessage(dialogMessage).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Pause is shown only when the service reports playing and its list is this one. Any other
     * state shows Play, so another screen's playback never shows as active here. The buttons are
     * looked up lazily because they live in the inflated control stub.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null URI and for the URI whose status page failed last, so a failing
     * stream is not fetched again while lastBadUrl holds it. lastBadUrl is volatile because the
     * download callback writes it.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Asks the user to open the system screen where this app may be allowed to change system
     * settings. The request and position are stored first, because the answer comes back in
     * onActivityResult under WRITE_SETTINGS_REQUEST_CODE. A negative answer or a cancel clears
     * them.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {

        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dev.app.pro.halim.hafize"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    // Matches the playing position of the service's playlist to a freshly loaded playlist
    // and hands the loaded playlist to the service.
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getCurrentPlaylist();
            if (servicePlaylist != null) {
                Playlist.trace();
                // Index matching is skipped when the service's list isEqualTo the current local
                // list. A service list that is not the same list as the loaded one is left alone:
                // the method returns and the service keeps its list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item being
                    // played. Otherwise the loaded list is searched by item and then by URI. An
                    // index of -1, or one that is invalid in the loaded list, leaves its current
                    // index unchanged.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1
                            || !AudioItem.areSameTrack(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        // Find the track that is playing in the loaded list.
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            newIndex = loaded.indexOfItem(nowPlaying);
                            if (newIndex == -1) {
                                newIndex = loaded.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(newIndex)) {
                        loaded.setCurrentIndex(newIndex);
                    }
                }
                // The player state is copied, so the loaded list reports the same state as the
                // list it replaces.
                loaded.playerState = audioService.getPlayerState();
            }
            // This is reached when the service held no list, or after the matching above. The
            // loaded list then becomes the service's list, starting from index 0.
            audioService.setPlaylist(loaded);
            audioService.startTrackIndex = 0;
        }
    }

    /**
     * A single Toast is made once and reused, so a new message replaces the text of the one on
     * screen instead of queuing another toast. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means that the accent is taken from the icon color of the toolbar theme. Any other value
     * is used as the accent directly. If that theme attribute is missing in the -1 case, the
     * accent keeps its earlier value. The inactive color is a dimmed accent when the theme exists,
     * and otherwise equals the accent.
     */
    private void applyThemeColors(int themeBaseColor) {
        if (themeBaseColor == -1) {
            Context themed;
            int colorAttr = R.attr.toolbar_theme;
            int attRes = ThemeUtils.getResourceIdFromAttr(this, colorAttr);
            if (attRes != 0) {
                themed = ThemeUtils.createThemedContext(this, attRes);
                accentColor = ThemeUtils.getIconColor(themed);
            }
        } else {
            accentColor = themeBaseColor;
        }
        inactiveColor = accentColor;
        int colorAttr = R.attr.toolbar_theme;
        int attRes = ThemeUtils.getResourceIdFromAttr(this, colorAttr);
        if (attRes != 0) {
            Context themed = ThemeUtils.createThemedContext(this, attRes);
            inactiveColor = ThemeUtils.getDimmedIconColor(themed, accentColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    /**
     * Checks in turn for mounted external storage, a list, a valid item and a track that is not a
     * live stream, and shows a long toast at the first failure. A ringtone also needs telephony.
     * On success SetRingtoneService receives the item, the list's folder and the type, and reports
     * back through the broadcasts that SetRingtoneReceiver is registered for.
     */
    private void setRingtoneFor(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean canSetRingtone = true;
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            canSetRingtone = false;
                        }
                        if (canSetRingtone) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dev.app.pro.halim.hafize.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dev.app.pro.halim.hafize.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.dev.app.pro.halim.hafize.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Sets the local index, gives the list to the service with autoplay off, and sends a play
     * intent carrying the index. Nothing is sent when the adapter has no item at that position or
     * the service is not bound. trackList must already exist. When the service is not bound yet,
     * the same play intent is used to bind, so the UI refreshes once onServiceConnected runs.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = adapter.getItem(position);
        }
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startTrackIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.dev.app.pro.halim.hafize.extra.TRACK_INDEX", position);
                startService(intent);

                // Force player to recreate the controls next time it's used.
                titleView = null;
                // bind service so UI can be updated
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // refresh the player UI
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Returns "audio_event". The lower-casing happens on a fixed literal.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to the name used in toasts. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so onSaveInstanceState and the
     * later comparisons with no_track still see the current title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Brings the cache service's entries for this list in line (CacheSyncTask), once both are here.
     */
    private void syncCache() {
        if (cacheService != null && playlist != null) {
            // A previous task may still be walking the list, so it is cancelled before its
            // replacement starts. Its onPostExecute checks isCancelled and then does nothing.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Builds an empty list carrying this playlist's id, the saved modes and the owner class, and
     * makes it the manager's current list. The manager is then asked to fill it from the four
     * resource arrays and save it under PLAYLIST_FILENAME. The spinner runs until the
     * PLAYLIST_EXPANDED broadcast, or an ERROR_EXPANDING error, stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dev.app.pro.halim.hafize.Audio595879.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio595879_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.id = "Audio595879/playlist_1030397_532887_595879";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist expandable = expander.build();
        Audio595879_PlaylistManager.setCurrentPlaylist(expandable);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio595879_track_files);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio595879_track_titles);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio595879_track_descriptions);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio595879_track_types);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter and later calls only swap in the current list. Every call
     * restarts the cache sync and scrolls to the saved first visible row. Nothing happens before
     * trackList exists.
     */
    private void refreshPlaylistAdapter() {
        if (trackList == null) {
            return;
        }
        // get the adapter
        if (trackList.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio595879);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        syncCache();
        // Restore the saved list position.
        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        if (state != null) {
            // With nothing saved, the list scrolls to row 0.
            int listIndex = state.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A pending autoplay is consumed here whether or not it plays. It plays only when the
        // service is stopped, or when it is paused on another list. autoPlayTrack wins over
        // autoPlayPending, which starts at index 0.
        if (playlist != null && audioService != null) {
            Playlist servicePlaylist;
            if (autoPlayTrack >= 0) {
                servicePlaylist = audioService.getCurrentPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped()) {
                    playTrackAt(autoPlayTrack);
                } else if (audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                servicePlaylist = audioService.getCurrentPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getModePrefs() {
        return getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The saved name is parsed with valueOf, which throws IllegalArgumentException for a name that
     * is not a RepeatMode. The default OFF is used when nothing is saved. The fallbacks to the
     * list, the service and OFF apply only when the preferences file itself is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getModePrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String name = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Works like getRepeatMode, with SEQUENTIAL as the saved default and as the last fallback.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getModePrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String name = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, together with the
     * list's player state name and current index. commit writes synchronously, because onPause and
     * the refresh action call this just before the data may change.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service's list isSamePlaylist as this one. Whether the service is
     * playing, paused or stopped is not checked here.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getCurrentPlaylist());
        }
        return false;
    }

    /**
     * Before API 23 apps needed no runtime grant to write system settings, so the result is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a phone type of NONE makes this
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager t = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Devices without telephony return PHONE_TYPE_NONE
        return t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts a ProgressBar in place of the refresh icon. Before the menu exists the request is
     * stored in refreshSpinning instead, and onCreateOptionsMenu calls this again once the item
     * exists.
     */
    private void startRefreshAnimation() {
        refreshSpinning = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
        } else {
            // Start it once the menu item exists.
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * The seek bar is looked up again on every call, since onStop clears it. When the service
     * plays this list, the bar, the title, the times and the seek handling are filled from the
     * service, and the progress updater restarts if the service is playing. Otherwise the controls
     * reset to 0:00, the no_track title and a disabled bar, the blinking stops, and trackList must
     * exist for the redraw.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is shown only when no title is on screen yet, or when
                    // the title is still the no_track text. A title from a broadcast is therefore
                    // not overwritten.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int duration = audioService.getCurrentPosition();
                    String timeLabel = "0:00";
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        timeLabel = TimeFormatter.formatTime(duration);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeLabel);
                    duration = audioService.getDuration();
                    timeLabel = "0:00";
                    if (duration != -1) {
                        timeLabel = TimeFormatter.formatTime(duration);
                    }
                    setTotalTimeText(timeLabel);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (audioService != null) {
                            if (fromTouch) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String timeLabel = TimeFormatter.formatTime(progress);
                                setCurrentTimeText(timeLabel);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager reads the list to save from its static current-list slot, so that slot is set
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dev.app.pro.halim.hafize.Audio595879.PlaylistManager.action.SAVE",
                null, this, Audio595879_PlaylistManager.class);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio595879_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Leaves the label visible, so stopping the blinker in the middle of a cycle cannot leave the
     * time hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onPlaylistItemClick(int position) {
        // A negative position means the adapter could not resolve the row, so nothing plays.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id is the list position, which
     * onContextItemSelected reads back. Group 6 is track info, 1 ringtone, 2 notification sound, 3
     * alarm and 4 share. Track info is offered only when the item exists, and the ringtone entry
     * only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            // put track title in header
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Don't allow setting ringtone if device does not have telephony
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio595879_activity_title);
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

    /**
     * When returning from the write-settings screen, the stored request resumes only if the
     * permission is now granted and both pending values are set. Otherwise they are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    handleRingtoneRequest(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Play gives the list to the service and sends the list's current index, or 0 without a list,
     * with PLAYER_TYPE 0. Prev and next go to the service only while this list is playing.
     * Otherwise they move the local current index and redraw the rows, without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.dev.app.pro.halim.hafize.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // start audio service with intent containing pause action
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                // start audio service with intent containing stop action
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves the repeat mode one step around the cycle OFF → ONE_TRACK →
                // ALL_TRACKS → OFF, saves it and shows a toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the list position set in onCreateItemContextMenu, and -1 means an entry that
     * did not come from that menu. Groups this screen does not handle go to super. Every handled
     * group returns true, even when its conditions stop it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent serviceIntent = null;
        boolean logEvent = false;
        AudioItem selectedItem = null;
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 6:
                // track info
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        boolean isLive = selectedItem.trackType.isLiveStream();
                        pendingTrackInfo = selectedItem;
                        // Only the item is stored here. showDialog then calls onPrepareDialog,
                        // which starts the fetch for pendingTrackInfo.
                        showDialog(DIALOG_INFO_TASK);
                    }
                }
                break;
            case 1:
                if (ringtoneEnabled) {
                    int permissionRequest = RINGTONE_PERMISSION_REQUEST;
                    // When settings can already be written, the request goes straight on to the
                    // storage permission check. Otherwise the write-settings prompt comes first
                    // and onActivityResult resumes the request.
                    if (canWriteSettings()) {
                        handleRingtoneRequest(permissionRequest, itemId);
                    } else {
                        requestWriteSettingsPermission(permissionRequest, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    int permissionRequest = NOTIFICATION_PERMISSION_REQUEST;
                    if (canWriteSettings()) {
                        handleRingtoneRequest(permissionRequest, itemId);
                    } else {
                        requestWriteSettingsPermission(permissionRequest, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    int permissionRequest = ALARM_PERMISSION_REQUEST;
                    if (canWriteSettings()) {
                        handleRingtoneRequest(permissionRequest, itemId);
                    } else {
                        requestWriteSettingsPermission(permissionRequest, itemId);
                    }
                }
                break;
            case 4:
                // share
                if (shareEnabled) {
                    if (playlist != null) {
                        selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String shareText = describeTrack(selectedItem);
                            if (shareText.length() == 0) {
                                // The app name stands in when the track yields no text at all.
                                shareText = getString(R.string.listening_to,
                                        AppNames.getAppName(this, defaultTitleResId));
                            }
                            serviceIntent = new Intent(Intent.ACTION_SEND);
                            serviceIntent.setType("text/plain");
                            serviceIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (serviceIntent != null) {
                        startActivity(serviceIntent);
                    }
                }
                break;
            case 11:
                // download and play when done
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isRemote()
                            && !selectedItem.trackType.isLiveStream()) {
                        // Every PendingIntent gets a fresh request code. PendingIntents that
                        // differ only in their extras would otherwise match an earlier one, and
                        // that earlier one's extras would be used.
                        int uniqueId = PendingIdGenerator.nextId();
                        Playlist servicePlaylist = playlist;
                        String serviceTitle = selectedItem.title;
                        // This intent is fired after the download finishes. It plays the chosen
                        // index and carries what the service needs to find the list again: the
                        // playlist id, the manager prefix and a PendingIntent that reloads the
                        // saved list.
                        Intent serviceCallback = new Intent("com.dev.app.pro.halim.hafize.audio.action.PLAY",
                                null, this, AudioService.class);
                        serviceCallback.putExtra("com.dev.app.pro.halim.hafize.extra.TRACK_INDEX", itemId);
                        serviceCallback.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
                        if (servicePlaylist != null) {
                            serviceCallback.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYLIST_ID",
                                    servicePlaylist.id);
                        }
                        serviceCallback.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio595879_PlaylistManager.getPrefix());
                        if (serviceTitle != null && !serviceTitle.isEmpty()) {
                            serviceCallback.putExtra("com.dev.app.pro.halim.hafize.extra.TITLE", serviceTitle);
                        }
                        Intent loadIntent = Audio595879_PlaylistManager.createLoadIntent(
                                this, PLAYLIST_FILENAME);
                        serviceCallback.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, PendingIdGenerator.nextId(),
                                        loadIntent, 0));
                        PendingIntent callback = PendingIntent.getService(this, uniqueId,
                                serviceCallback, 0);
                        if (callback != null) {
                            // A bound cache service starts the download directly with the
                            // callback. Otherwise a DOWNLOAD intent with AUTOPLAY set passes the
                            // callback to the service when it starts.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, callback);
                            } else {
                                serviceIntent = new Intent("com.dev.app.pro.halim.hafize.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI",
                                        selectedItem.uri);
                                serviceIntent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY_INTENT",
                                        callback);
                                startService(serviceIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isRemote()
                            && !selectedItem.trackType.isLiveStream()) {
                        // Remote tracks that are not live streams are only queued, with no
                        // playback afterwards. Without a bound service, the DOWNLOAD intent
                        // carries AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.enqueueDownload(selectedItem.uri);
                        } else {
                            serviceIntent = new Intent("com.dev.app.pro.halim.hafize.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", selectedItem.uri);
                            serviceIntent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case 13:
                // cancel download
                if (playlist != null && cacheService != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(itemId);
                logEvent = true;
                break;
            case 16:
                // pause
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                    // Pause and stop act only when the item is the current one in the list the
                    // service is playing, so a menu on another row cannot stop that row's
                    // playback.
                    if (isSamePlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);
                        serviceIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 17:
                // stop
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                    if (isSamePlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);
                        serviceIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 18:
                // restart from the beginning
                if (audioService != null && playlist != null) {
                    // The saved playback position goes back to 0 in the cache. When the item is
                    // playing in this list the player also seeks to 0, and in either case the rows
                    // are redrawn.
                    boolean resetNeeded = false;
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                    if (isSamePlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);
                        }
                        resetNeeded = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);
                        resetNeeded = true;
                    }
                    if (resetNeeded) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // delete cached file
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(selectedItem.uri);
                        } else {
                            serviceIntent = new Intent("com.dev.app.pro.halim.hafize.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", selectedItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Inflates the control bar from its stub and wires the buttons and the RecyclerView, then
     * restores the dialog and title state from the Bundle. It reads the autoplay extra and then
     * obtains the playlist: by loading it, by leaving the manager's running work to finish, or by
     * building it from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio595879_activity_title);
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so findViewById(R.id.music_controls) still
            // finds it in onToolbarSwatchReady.
            musicStub.setInflatedId(View.NO_ID);
            View inflated = musicStub.inflate();
            if (inflated == null) {
                musicStub.setVisibility(View.GONE);
            }
        }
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // The layout must contain the recycler, since it is used right away without a null check.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        if (defaultTitleResId == -1) {
            defaultTitleResId = AppNames.getAppNameResId(this);
        }

        boolean trackInfoActive = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            trackInfoActive = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrackInfo = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfo != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(PROGRESS_WHEN_ACTION_READY);
            refreshAvailable = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Unless the manager is loading or expanding the list already, load or expand it,
        // or build it from the resources.
        if (!Audio595879_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this,
                    R.array.Audio595879_track_types, R.array.Audio595879_track_files);
            if (playlistExpandable) {
                // The refresh animation is started once the options menu exists.
                refreshAvailable = true;
                // A normal start loads with a one-day max age. When the track info dialog was
                // showing or being fetched before recreation, 0 is passed instead.
                startPlaylistLoad(!showingTrackInfo && !trackInfoActive ? PLAYLIST_MAX_AGE : 0L);
            } else {
                // A list without expandable tracks is built directly from the four resource arrays
                // and shown at once, with no manager round trip.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.id = "Audio595879/playlist_1030397_532887_595879";
                Playlist.PlaylistBuilder resourceExpander = expander.fromResources(this,
                        R.array.Audio595879_track_files, R.array.Audio595879_track_titles,
                        R.array.Audio595879_track_descriptions, R.array.Audio595879_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already working, so the broadcast it sends later delivers the list.
            // Only on a fresh start is the expandable flag computed here, because a restored
            // Bundle already holds it.
            if (savedInstanceState == null) {
                refreshAvailable = playlistExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Audio595879_track_types, R.array.Audio595879_track_files);
            }
            if (Audio595879_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 derives the colors from the toolbar theme. onToolbarSwatchReady applies the swatch
        // colors later if they arrive.
        applyThemeColors(-1);
    }

    /**
     * The info dialog's OK and cancel both clear showingTrackInfo. Cancelling the progress dialog
     * cancels the fetch and removes that dialog, so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null, false);
                return new AlertDialog.Builder(this).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            case DIALOG_INFO_TASK:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfo = null;
                            removeDialog(DIALOG_INFO_TASK);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share is shown in the action bar when allowed and removed otherwise. The refresh item is
     * kept only when the list can be refreshed, and a spinner that was requested before the menu
     * existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            // Add the share menu item to the action bar.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshAvailable) {
            // Keep a reference to the refresh item so the animation can start on it.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            // No refresh option.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference and the pending item, so callbacks
     * arriving later find nothing to show. The blinker is stopped as well.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfo = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position before asking the manager to expand the list again. The
     * shuffle choices leave handled false, so super also sees them. Repeat choices count as
     * handled only when a list exists. Share builds its text from the service's now-playing text
     * plus any shareable URI, else from the local current item, else from the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        boolean handled = false;
        Intent serviceIntent;
        String message;

        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                message = getString(R.string.no_current_track);
                handled = true;
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.share:
                String description = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasShareableUri()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            AppNames.getAppName(this, defaultTitleResId));
                }
                serviceIntent = new Intent(Intent.ACTION_SEND);
                serviceIntent.setType("text/plain");
                serviceIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(serviceIntent);
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return handled;
    }

    /**
     * The scroll position and player state are saved each time the screen loses focus, so
     * refreshPlaylistAdapter can restore them later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each optional row, with its heading, divider and text, is shown only
     * when its text is non-empty. For the progress dialog, the fetch for pendingTrackInfo starts:
     * live streams use MetadataFetchTask unless their URI equals lastBadUrl, assets use
     * AssetMetadataTask, and other tracks use StreamMetadataTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView info = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (info != null) {
                    info.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                info = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackInfoArtist);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                info = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackInfoAlbum);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                info = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackInfoYear);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                info = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackInfoShoutcast);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                info = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackInfoDescription);
                        info.setVisibility(View.VISIBLE);
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // The scroll is posted so that it runs after the dialog has laid out
                            // the new text. Scrolling before layout would have no content height
                            // to scroll within.
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_INFO_TASK) {
            final AudioItem finalItem = pendingTrackInfo;
            if (finalItem != null) {
                if (finalItem.trackType.isLiveStream()) {
                    // Streams get their info from the server's status page.
                    if (isNewUrl(finalItem.uri)) {
                        pendingTrackInfo = finalItem;
                        MetadataFetchTask downloader = new MetadataFetchTask(new MetadataFetchTask.LoadCallback() {
                            @Override
                            public void onLoaded(ShoutcastMetadata loadedData) {
                                // Remember streams whose status page could not be read.
                                if (loadedData == null || loadedData == ShoutcastMetadata.empty()) {
                                    lastBadUrl = finalItem.uri;
                                }
                                showTrackInfo(finalItem, loadedData);
                            }

                            @Override
                            public void onError(String page, int code) {
                                // onLoaded follows with ShoutcastMetadata.empty().
                            }
                        });
                        infoTask = downloader;
                        downloader.execute(new String[] { finalItem.uri });
                        return;
                    }
                    showTrackInfo(finalItem, ShoutcastMetadata.empty());
                    return;
                }
                pendingTrackInfo = finalItem;
                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfoLoaded(final TrackInfo metadata) {
                        infoTask = null;
                        pendingTrackInfo = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_INFO_TASK);
                                    trackInfoTitle = finalItem.title;
                                    // When the metadata is missing, the album, artist and year
                                    // come from the playlist item instead.
                                    trackInfoAlbum = metadata != null ? metadata.album : finalItem.album;
                                    trackInfoArtist = metadata != null ? metadata.artist : finalItem.artist;
                                    trackInfoYear = metadata != null ? metadata.year : finalItem.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = finalItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (finalItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    infoTask = assetTask;
                    try {
                        String uri = finalItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the list's folder when one is set. For
                        // example, folder "audio" and URI "a.mp3" give "audio/a.mp3", while an
                        // empty or null folder uses "a.mp3" as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrackInfo = null;
                        if (mainHandler != null) {
                            mainHandler.post(new TrackInfoShowRunnable(this, finalItem));
                        }
                        return;
                    }
                }
                StreamMetadataTask metadataTask = new StreamMetadataTask(callback);
                infoTask = metadataTask;
                metadataTask.execute(new String[] { finalItem.uri });
                return;
            }
            // With no pending item, the progress dialog is removed so it is not left spinning, and a
            // toast says that no track info came.
            if (mainHandler != null) {
                mainHandler.post(new TrackInfoFailedRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens, so they stay correct after changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem selectedItem;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                int selectedItemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedItemId = R.id.shuffle_mode_off;
                } else {
                    selectedItemId = R.id.shuffle_mode_on;
                }
                selectedItem = subMenu.findItem(selectedItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem selectedItem;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        selectedItemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                }
                selectedItem = subMenu.findItem(selectedItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The stored position, kept in pendingRingtoneType, is used with the type that matches the
     * request code. Both pending values are cleared afterwards for every request code, including
     * codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setRingtoneFor(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setRingtoneFor(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setRingtoneFor(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Only expandable lists are refreshed on return. If the manager's last status was EXPANDED the
     * list is expanded again, and if it was SAVED the saved copy is reloaded with the one-day max
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio595879_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist
                startPlaylistLoad(PLAYLIST_MAX_AGE);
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
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the visible dialog at save time, so reopening the dialog can
     * restore it. The other fields are written even when null, and onCreate reads them back as
     * null.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfo != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfo);
        }
        savedInstanceState.putString(LAST_BAD_HTML, lastBadUrl);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, refreshAvailable);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the player service only when it is neither bound nor already being bound, and binds
     * the cache service when it is not bound. Each receiver is registered once with the local
     * broadcast manager, and onStop unregisters it and sets it back to null.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start, so a changed podcast setting takes effect
        // without recreating the activity.
        streamType = PodcastPreferences.getPodcastPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dev.app.pro.halim.hafize.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.dev.app.pro.halim.hafize.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.dev.app.pro.halim.hafize.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.dev.app.pro.halim.hafize.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.dev.app.pro.halim.hafize.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.dev.app.pro.halim.hafize.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, broadcastFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                    "com.dev.app.pro.halim.hafize.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.dev.app.pro.halim.hafize.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                    "com.dev.app.pro.halim.hafize.Audio595879.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction(
                    "com.dev.app.pro.halim.hafize.Audio595879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction(
                    "com.dev.app.pro.halim.hafize.Audio595879.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction(
                    "com.dev.app.pro.halim.hafize.Audio595879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.dev.app.pro.halim.hafize.Audio595879.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.dev.app.pro.halim.hafize.AudioCache.broadcast.STATUS_CHANGE");
            broadcastFilter.addAction("com.dev.app.pro.halim.hafize.AudioCache.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.dev.app.pro.halim.hafize.AudioCache.broadcast.DELETED");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, broadcastFilter);
        }

        refreshPlayerUi();
    }

    /**
     * An expandable list is saved unless the manager is already saving or expanding it. Then the
     * cache task is cancelled, both services are unbound and all four receivers are unregistered.
     * The title and seek bar references are cleared so that the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // save a copy of the playlist if it's not already saved
            if (!Audio595879_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) { // not finished yet
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background color of -1 leaves the control bar as it is. The text color is always passed
     * on, and applyThemeColors treats -1 as a request to derive the colors from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // Color the player controls to match the toolbar swatch.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    /**
     * Handles the manager's results. LOADED and EXPANDED both take the manager's current list,
     * apply the saved modes, sync it with the service and redraw. NOT_LOADED triggers an expand.
     * ERROR stops the spinner only when the error is an expand error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.pro.halim.hafize.Audio595879.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist newList = null;
                Playlist servicePlaylist = null;
                // autoStartPlayer is computed before playlist is replaced, so the service's list
                // is compared with the list shown until now. It can be true only when audioService
                // is non-null.
                boolean autoStartPlayer = false;
                if (audioService != null) {
                    servicePlaylist = audioService.getCurrentPlaylist();
                    autoStartPlayer = (servicePlaylist == null ||
                            servicePlaylist.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                newList = Audio595879_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // If the same list is used for playback, hand the new list to the service.
                    if (autoStartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlayerState state = audioService.getPlayerState();
                            if (state == AudioService.PlayerState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.dev.app.pro.halim.hafize.Audio595879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Failed to load playlist from internal storage: re expand
                expandPlaylist();
            } else if ("com.dev.app.pro.halim.hafize.Audio595879.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                Playlist newList = null;
                Playlist servicePlaylist = null;
                boolean autoStartPlayer = false;
                if (audioService != null) {
                    servicePlaylist = audioService.getCurrentPlaylist();
                    autoStartPlayer = (servicePlaylist == null ||
                            servicePlaylist.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                newList = Audio595879_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // If the same list is used for playback, hand the new list to the service.
                    if (autoStartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                }
                // The spinner stops even when the manager has no list to deliver.
                stopRefreshAnimation();
            } else if ("com.dev.app.pro.halim.hafize.Audio595879.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.dev.app.pro.halim.hafize.Audio595879.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra must hold a PlaylistStatus name, since valueOf throws
                    // IllegalArgumentException for any other text.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
     * Every player broadcast is ignored unless the service's list is this one, so playback from
     * another screen never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dev.app.pro.halim.hafize.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.STATE");
                intent.getIntExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlayerState name, since valueOf throws for null or
                // unknown text.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(status);
                switch (playerState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop blanks a real title but keeps the no_track text, so an empty
                        // screen still shows that no track is loaded.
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
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Update adapter to show correct playing icon.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dev.app.pro.halim.hafize.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.dev.app.pro.halim.hafize.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                }
            } else if ("com.dev.app.pro.halim.hafize.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A new text that arrives while the service is
                // stopped and a real title is on screen blanks the title instead, matching the
                // Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dev.app.pro.halim.hafize.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dev.app.pro.halim.hafize.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the list and both services
         * through it.
         */
        Audio595879 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            // Runs on a background thread and calls the cache service directly. The loops check
            // isCancelled on every pass, so a cancelled sync stops partway through the list.
            boolean anyAdvancedState = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean loaded = false;
                boolean cacheEnabled = AudioPrefs.isCacheEnabled();
                boolean downloadEnabled = AudioPrefs.isAutoDownloadEnabled();
                boolean isCached;
                CacheItem cacheItem;
                CacheItem.CacheState state;
                if (activity.audioService != null) {
                    boolean isPlayingList = activity.playlist.isSamePlaylist(activity.audioService.getCurrentPlaylist());
                    AudioItem playingTrack;
                    if (isPlayingList) {
                        playingTrack = activity.audioService.getCurrentItem();
                    } else {
                        // An empty item stands in when another list is playing, so isSameTrack is
                        // false for every track and none is marked as playing.
                        playingTrack = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    boolean isPlayingTrack;
                    int i;
                    for (i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            isPlayingTrack = track.isSameTrack(playingTrack);
                            if (activity.cacheService.isAvailable(uri)) {
                                cacheItem = activity.cacheService.getCacheItem(uri);
                                // A retained entry whose file no longer exists, or whose cache is
                                // disabled, is no longer retained. A DOWNLOADED entry becomes
                                // retained when its file exists and is reset to NONE otherwise.
                                if (cacheItem.retained) {
                                    isCached = false;
                                    if (cacheEnabled && activity.cacheService != null &&
                                            cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        File file = new File(activity.cacheService.getCachePath(uri));
                                        isCached = file.exists();
                                    }
                                    if (!isCached) {
                                        activity.cacheService.setRetained(uri, false);
                                        loaded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheService != null && cacheItem.filePath != null
                                            && cacheItem.filePath.length() > 0) {
                                        File file = new File(activity.cacheService.getCachePath(uri));
                                        isCached = file.exists();
                                    } else {
                                        isCached = false;
                                    }
                                    if (isCached) {
                                        activity.cacheService.setRetained(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    loaded = true;
                                }
                                state = cacheItem.state;
                                // A queued remote track that is not a live stream is downloaded
                                // when auto-download is on. A track still marked PLAYING or
                                // STREAMING but not the one being played is set to STOPPED.
                                if (state == CacheItem.CacheState.QUEUED && downloadEnabled) {
                                    // Start the download if it's queued
                                    if (track.isRemote() && !track.trackType.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(track.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!(isPlayingList && isPlayingTrack)) {
                                        // Change the playing status to stopped if it's still marked as playing.
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        loaded = true;
                                    }
                                }
                            }
                            // The track being played is marked STREAMING or PLAYING from the
                            // player's state, or PAUSED. A stopped player leaves its mark as it
                            // is.
                            if (isPlayingList) {
                                if (isPlayingTrack) {
                                    // Mark the playing track with the player's state.
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        loaded = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        loaded = true;
                                    }
                                }
                            }
                        }
                    }
                    anyAdvancedState = loaded;
                } else {
                    // Without the player service, only the file checks run. Play states are left
                    // untouched, because nothing shows which track is playing.
                    int size = activity.playlist.size();
                    int i;
                    for (i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.isAvailable(uri)) {
                                cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    isCached = false;
                                    if (cacheEnabled && activity.cacheService != null &&
                                            cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        File file = new File(activity.cacheService.getCachePath(uri));
                                        isCached = file.exists();
                                    }
                                    if (!isCached) {
                                        activity.cacheService.setRetained(uri, false);
                                        loaded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheService != null && cacheItem.filePath != null
                                            && cacheItem.filePath.length() > 0) {
                                        File file = new File(activity.cacheService.getCachePath(uri));
                                        isCached = file.exists();
                                    } else {
                                        isCached = false;
                                    }
                                    if (isCached) {
                                        activity.cacheService.setRetained(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    loaded = true;
                                }
                            }
                        }
                    }
                    anyAdvancedState = loaded;
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The result is true when any cache entry changed, and onPostExecute redraws the rows
            // only in that case.
            return new Boolean(anyAdvancedState);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected final void onPostExecute(final Object msg) {
            boolean cacheUpdated = (Boolean) msg;
            // The redraw is skipped for a cancelled task or a missing list view, so a task
            // replaced by syncCache or stopped in onStop does not touch the UI.
            if (!isCancelled() && cacheUpdated && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
