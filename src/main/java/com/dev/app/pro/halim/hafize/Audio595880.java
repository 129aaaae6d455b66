/*
 * An Android activity that lists a fixed set of audio tracks and gives them player controls: play,
 * pause, stop, previous, next, shuffle, repeat and a seek bar. It drives playback through a bound
 * AudioService, mostly by sending it action intents with startService, and keeps its screen
 * current from the service's local broadcasts. The playlist is built directly from array
 * resources; when some tracks need expanding, it is instead loaded, expanded and saved by
 * Audio595880_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into a new playlist
 * that it hands to the service. A bound AudioCacheService and the background CacheRefreshTask keep
 * each track's cache state in line with the preferences and the player. Services are bound and
 * receivers registered in onStart and released in onStop, and the shuffle and repeat modes are
 * stored in a named preferences file.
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
 * One instance handles taps on the control buttons and, through PlaylistAdapter's two listener
 * interfaces, taps and long-press menus on playlist rows.
 */
public class Audio595880 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Sets defaults before onCreate runs. The two service connections, the blink timer and the
     * progress runnable are created here, so they already exist when onStart binds and when
     * refreshPlaybackUi posts the runnable.
     */
    public Audio595880() {
        // -1 marks an unset value for defaultNameId, pendingRequestType, pendingTrackIndex,
        // rotation and autoPlayTrack. Later checks test for -1 rather than 0 because 0 is a valid
        // track index.
        defaultNameId = -1;
        pendingRequestType = -1;
        pendingTrackIndex = -1;
        streamType = PlayerType.STREAM;
        toast = null;
        // Starting colours for the icons and indicators; applyThemeColors replaces both from the
        // toolbar theme in onCreate and again when the toolbar swatch is ready.
        iconColor = 0xdfffffff;
        tintColor = 0xdfffffff;
        // serviceBound is set only by the connection callback. bindRequested is set as soon as
        // bindService is called, so onStart does not issue a second bind while the first is still
        // pending.
        serviceBound = false;
        bindRequested = false;
        showRingtoneOption = true;
        showNotificationOption = true;
        showAlarmOption = true;
        showShareOption = true;
        showShareMenu = true;
        blinkVisible = false;
        rotation = -1;
        autoPlayTrack = -1;
        // Runs on connect in a fixed order: take the service, repaint the controls, hand over or
        // adopt the playlist, honour any pending auto-play, then repaint the shuffle and repeat
        // indicators.
        audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
                // The binder must be a ServiceBinder, or this cast throws ClassCastException. The
                // service instance is read from the binder's serviceReference on every connect.
                audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();
                serviceBound = true;
                refreshPlaybackUi();
                // A service that is already paused on this activity's list gets the same blinking
                // elapsed time that a Paused broadcast starts in AudioServiceReceiver.
                if (audioService != null && isServicePlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
                // Handover needs both objects. If the playlist is still loading,
                // PlaylistManagerReceiver hands it over once PLAYLIST_LOADED or PLAYLIST_EXPANDED
                // arrives.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getCurrentPlaylist();
                    // A service holding no list, or an empty one, receives this activity's list
                    // with start index 0 and auto-play off; playback is then started only through
                    // playTrackAt below.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistadapter != null) {
                            playlistadapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // autoPlayTrack, read from the AutoPlayTrack intent extra, wins over
                    // autoPlayPending, and both are cleared after one start. For example,
                    // AutoPlayTrack 3 calls playTrackAt(3) here whatever the service was doing,
                    // whereas refreshPlaylistView first checks that the service is stopped, or
                    // paused on another list.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
                // The indicators are repainted from the saved preference values each time the
                // service connects.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname) {
                // Only the bound flag is cleared; audioService keeps its last reference until
                // onDestroy sets it to null.
                serviceBound = false;
            }
        };
        // On connect, the cache service is switched to audio_cache.dat and then given this
        // screen's Audio595880_cache.dat through loadAndMerge, before refreshCache runs.
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get();
                cacheServiceBound = true;
                audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Audio595880_cache.dat");
                // refreshCache does nothing while playlist is null. If the playlist arrives later,
                // refreshPlaylistView starts the same reconciliation.
                refreshCache();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname) {
                cacheServiceBound = false;
                pendingDialog = null;
            }
        };
        // Each tick flips currentTimeView between View.VISIBLE (0) and View.INVISIBLE (4).
        // INVISIBLE keeps the view's space, so the controls row does not shift. Nothing happens
        // until setCurrentTimeText or refreshPlaybackUi has looked the view up.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    int visibility;
                    TextView textview;
                    if (blinkVisible) {
                        textview = currentTimeView;
                        visibility = 0;
                    } else {
                        textview = currentTimeView;
                        visibility = 4;
                    }
                    textview.setVisibility(visibility);
                    // The flag flips after each tick, so successive ticks alternate; stopBlinking
                    // forces VISIBLE whatever phase the flag is in.
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Updates the seek bar and elapsed-time text from the service once a second. It reposts
        // itself only while the service reports isPlaying, so the loop ends on pause or stop, and
        // refreshPlaybackUi starts it again.
        progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        // -1 means the service has no position; the text then reads 0:00 instead
                        // of a formatted time.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.formatTime(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // With no service connected, play, pause and stop clicks do nothing. Play first
                // hands the activity's list to the service, then sends the PLAY action with the
                // list's current index, or 0 when there is no list, and player type 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent as intents through startService using the service's
                    // own action strings, so the service receives them as start commands rather
                    // than as direct method calls.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return;
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, PREVIOUS goes to the service. Otherwise only
                // the local cursor moves back and the rows are redrawn, and nothing starts
                // playing; without a list a toast reports it.
                if (isServicePlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (id == R.id.next) {
                // Mirrors previous: the NEXT action goes to the service when it holds this list.
                // Otherwise the cursor advances locally with AdvanceReason.MANUAL and the rows are
                // redrawn.
                if (isServicePlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: any mode other than SEQUENTIAL turns it off, and SEQUENTIAL
                // turns it on. The mode is read from preferences, not from the playlist.
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                if (shufflemode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            }
            if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
                // for each new mode. A mode outside these three leaves things unchanged.
                switch (repeatmode) {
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
                        return;
                }
                return;
            }
        }
    }

    private static boolean enabled = true;
    /**
     * A static checker shared across instances; isParentReachable asks it, with the "material"
     * argument, whether the parent screen can be reached.
     */
    private static AndromoActivity.AndromoParentChecker parentChecker = new AndromoActivity.AndromoParentChecker();
    /**
     * Background colour taken from the toolbar swatch and painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * under StatusText, and compared with the no_track string to decide whether the service's
     * now-playing text may replace it.
     */
    private String nowPlayingText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheRefreshTask cacheRefreshTask;
    /**
     * The inflated track-info layout for dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The info dialog's contents. They are filled by setShoutcastInfo or by the metadata
     * callbacks, and carried through the saved bundle so dialog 2 can show the same text after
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
     * The track whose info is being fetched. While it is non-null, onSaveInstanceState stores it,
     * and onCreate then loads the playlist with max age 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch; cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    MetadataTask metadataTask;
    /**
     * Holds the last live-stream URL whose page was no status page (MetadataLoadCallback), so
     * isNewUrl skips fetching it again. It survives recreation through the saved bundle.
     */
    volatile String lastBadUrl;
    /**
     * True when the track resources hold tracks that Audio595880_PlaylistManager must expand. The
     * list is then loaded or expanded through that service and saved in onStop, instead of being
     * built from resources.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is started once both the playlist and the service exist, in the connection
     * callback or in refreshPlaylistView; both places clear it after use.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu replays
     * it, and it survives recreation through the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while info dialog 2 is open. The dialog's OK button and cancel clear it, and it is
     * saved so the dialog's state follows recreation.
     */
    boolean showingTrackInfo;
    /**
     * String resource id of the app name, used for share text when a track gives no description;
     * looked up in onCreate while still -1.
     */
    int defaultNameId;
    /**
     * Request type 1, 2 or 3 (ringtone, notification, alarm) and the track index, carried across
     * the write-settings screen and the storage permission prompt; -1 means no request is pending.
     */
    private int pendingRequestType;
    private int pendingTrackIndex;
    /**
     * The activity's list. It may be replaced by the service's instance on connect, or by a list
     * loaded or expanded by the playlist manager.
     */
    private Playlist playlist;
    private PlayerType streamType;
    private AudioCacheController pendingDialog;
    private SeekBar seekBar;
    /**
     * One Toast reused by showToast, created on first use.
     */
    private Toast toast;
    /**
     * iconColor paints active controls; tintColor is a dimmed variant for indicators that are off.
     */
    private int iconColor;
    private int tintColor;
    private boolean serviceBound;
    private boolean bindRequested;
    private boolean showRingtoneOption;
    private boolean showNotificationOption;
    private boolean showAlarmOption;
    private boolean showShareOption;
    private boolean showShareMenu;
    private TextView titleView;
    /**
     * These views are looked up lazily on first use; onStop drops titleView and seekBar so they
     * are found again after restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkVisible;
    /**
     * Drives the blinking elapsed time while paused; started on Paused, and stopped by
     * stopBlinking and onDestroy.
     */
    private BlinkTimer blinkTimer;
    /**
     * Created with the activity on its main thread, so runnables posted from the metadata
     * callbacks touch dialogs on that thread.
     */
    private final Handler handler = new Handler();
    private int rotation;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1; consumed once by the connection
     * callback or refreshPlaylistView.
     */
    private int autoPlayTrack;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    private Runnable progressRunnable;

    /**
     * Builds the share text for one track: the title followed by the non-empty album, artist and
     * year in parentheses, then the URI when the item has a shareable one, all wrapped in the
     * listening_to string. Without a title the URI alone is used; a null item yields listening_to
     * with an empty argument.
     */
    private String describeTrack(AudioItem audioitem) {
        String result = "";
        if (audioitem != null) {
            String title = audioitem.title;
            String text;
            if (title != null && title.length() > 0) {
                String album = audioitem.album;
                String artist = audioitem.artist;
                String year = audioitem.year;
                boolean hasAlbum = false;
                boolean hasArtist;
                boolean hasYear;
                String prefix;
                String details;
                // An empty string counts the same as null for each detail.
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                // Parts are joined with ", " in album, artist, year order, skipping missing ones.
                // For example, title "T", no album, artist "A" and year "Y" gives "T (A, Y)";
                // title "T" with only year "Y" gives "T (Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    prefix = (new StringBuilder()).append(title).append(" (").toString();
                    if (hasAlbum) {
                        details = (new StringBuilder()).append(prefix).append(album).toString();
                        if (hasArtist) {
                            details = (new StringBuilder()).append(details).append(", ").append(artist).toString();
                        }
                        if (hasYear) {
                            details = (new StringBuilder()).append(details).append(", ").append(year).toString();
                        }
                    } else if (hasArtist) {
                        details = (new StringBuilder()).append(prefix).append(artist).toString();
                        if (hasYear) {
                            details = (new StringBuilder()).append(details).append(", ").append(year).toString();
                        }
                    } else {
                        // Reached only when the year is the sole detail, since the outer test
                        // required at least one of the three.
                        details = prefix;
                        if (hasYear) {
                            details = (new StringBuilder()).append(prefix).append(year).toString();
                        }
                    }
                    title = (new StringBuilder()).append(details).append(")").toString();
                }
                text = title;
                // The URI goes after a single space, so a title "T" with URI "u" gives "T u".
                if (audioitem.hasShareableUri()) {
                    if (title.length() > 0) {
                        text = (new StringBuilder()).append(title).append(" ").toString();
                    }
                    text = (new StringBuilder()).append(text).append(audioitem.uri).toString();
                }
            } else {
                // With no title, the URI stands alone if non-empty; otherwise the text stays
                // empty.
                text = result;
                if (audioitem.uri != null) {
                    text = result;
                    if (audioitem.uri.length() > 0) {
                        text = audioitem.uri;
                    }
                }
            }
            result = text;
        }
        return getString(R.string.listening_to, new Object[] {
                result
        });
    }

    /**
     * Runs a ringtone, notification or alarm request once external storage can be written. The
     * request is stored first, so both the rationale dialog and onRequestPermissionsResult can
     * find the track index again.
     */
    private void setSoundWithPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs while the write permission
        // is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale is due, the request is made only after the user
            // confirms the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE.
                            // Confirming keeps the pending fields so the permission result can use
                            // pendingTrackIndex; declining or cancelling clears them.
                            case -1:
                                ActivityCompat.requestPermissions(Audio595880.this,
                                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                return;
                            case -2:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The request type itself is the permission request code, so
            // onRequestPermissionsResult can map codes 1, 2 and 3 back to sound types.
            ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // Request types map to the sound types that getSoundTypeName knows: 1 to ringtone (1), 2
        // to notification (2) and 3 to alarm (4).
        switch (requestType) {
            case 1:
                setRingtoneFromItem(trackIndex, 1);
                break;
            case 2:
                setRingtoneFromItem(trackIndex, 2);
                break;
            case 3:
                setRingtoneFromItem(trackIndex, 4);
                break;
            default:
                break;
        }
        // Cleared after a direct run, so a later permission or settings result cannot repeat the
        // request.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks Audio595880_PlaylistManager to load the saved Audio595880_playlist.json no older than
     * maxAge milliseconds. The outcome arrives as a broadcast: PLAYLIST_LOADED replaces the list,
     * and PLAYLIST_NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.dev.app.pro.halim.hafize.Audio595880.PlaylistManager.action.LOAD", null, this,
                Audio595880_PlaylistManager.class);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME", "Audio595880_playlist.json");
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Fills the track info fields with the stream status from a Shoutcast server.
    private void setShoutcastInfo(AudioItem item, ShoutcastMetadata data) {
        String shoutcastText;
        // The empty metadata object is compared by reference, so only the shared empty instance
        // and null fall to the plain branch.
        if (data != null && data != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty stream title goes below the item title after two line separators; for
            // example "Radio" and "News" become "Radio", a blank line, then "News".
            trackInfoTitle = data.getTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + data.getTitle() : item.title;
            // The status line reads online for any non-zero status, followed by current and unique
            // listeners, peak, maximum and bitrate, one per line.
            shoutcastText = new StringBuilder()
                    .append(getString(data.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(data.currentListeners), Integer.valueOf(data.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(data.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(data.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(data.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared, so onPrepareDialog hides those three sections for a
        // stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Receives fetched stream metadata and shows it in dialog 2. The fields are cleared at once,
     * so a state save from here on no longer stores a fetch in progress. The dialog work is posted
     * to the handler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata data) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog 3 is removed rather than dismissed, so the next
                    // showDialog(3) builds it anew and onPrepareDialog starts a new fetch.
                    removeDialog(3);
                    setShoutcastInfo(item, data);
                    // A fresh info dialog starts at the top; only a restored dialog reuses the
                    // saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Paints the shuffle button: SEQUENTIAL gets the shuffle drawable in the dimmed tint, SHUFFLE
     * keeps its drawable in the full icon colour. Nothing happens when the layout has no shuffle
     * button.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, repaints the
     * button, stores the mode under PLAYLIST_MODE and shows the message if one is given. The menu
     * items pass null, so they change the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getCurrentPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when it is not the same list as the activity's,
            // which was already shuffled above; when the activity has no list, the service's list
            // is shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSamePlaylist(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so getShuffleMode reads the new value right away.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Paints the repeat button: OFF shows the repeat drawable dimmed, ONE_TRACK shows the
     * repeat-one drawable, and ALL_TRACKS shows the repeat drawable in the full icon colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's list, repaints the indicator,
     * stores the mode under REPEAT_MODE and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant;
     * dismissing with back goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and while the
     * service holds this list, so a service playing another screen's list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A cached file counts only while the cache service is bound, the path is non-empty and the
     * file exists on disk. It is called from CacheRefreshTask's background thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /**
     * A null URL is never new; otherwise any URL other than lastBadUrl is, including every
     * non-null URL while lastBadUrl is still null.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Stores the request, then explains why the system write-settings screen is needed. Confirming
     * opens it with request code 50, and onActivityResult resumes from there.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialoginterface, int which) {
                switch (which) {
                    case -1:
                        {
                            // The screen is opened for this app's package through the package:
                            // URI, so the user lands on this app's write-settings toggle.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.dev.app.pro.halim.hafize"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                    case -2:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Gives a freshly loaded playlist to the audio service, keeping the track it is playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the new list to playlist before calling, so the isEqualTo test below
        // compares the service's list with newPlaylist itself.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getCurrentPlaylist();
            if (servicePlaylist != null) {
                Playlist.trace();
                // A service list equal to the new one skips the index work. A different list that
                // is not the same playlist makes the method return without handing anything over,
                // so another screen's playback is left alone.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's cursor is kept only when it points at the item the service is
                    // actually playing. Otherwise the playing item is searched in the new list,
                    // first as an item and then by URI; for example, a playing track that moved
                    // from index 2 to 5 yields 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a list, so row highlighting
                // matches the service.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached also when the service had no list, which then receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startTrackIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored. One Toast instance is reused with new text on each call.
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
     * Sets iconColor and tintColor and paints the controls with them. -1 means no colour was
     * given: the icon colour then comes from the toolbar_theme attribute, or stays as it was if
     * the theme lacks it. An opaque white argument (0xFFFFFFFF, which is -1 as an int) takes that
     * same path.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, theme));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }
        // tintColor starts equal to iconColor and becomes a dimmed variant only when a toolbar
        // theme is found.
        tintColor = iconColor;
        int theme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getDimmedIconColor(ThemeUtils.createThemedContext(this, theme), iconColor);
        }
        // Play, pause, previous, next and the time and title texts get the full colour; shuffle
        // and repeat get the tint until their update methods repaint them by mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(iconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(iconColor);
        }
    }

    /**
     * Checks external storage, the playlist, the index, the track type and, for ringtones,
     * telephony, then starts SetRingtoneService with the item, the playlist folder and the sound
     * type. Each failure shows a toast; the live-stream and storage toasts name the sound type
     * through getSoundTypeName, so ringtoneType must be 1, 2 or 4.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        // "mounted" is Environment.MEDIA_MOUNTED, meaning shared storage is present and writable.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioitem;
                if (playlist.isValidIndex(index)) {
                    audioitem = playlist.getItem(index);
                } else {
                    audioitem = null;
                }
                if (audioitem != null) {
                    // Live streams have no file to copy, so they are refused before any service
                    // call.
                    if (audioitem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Only the ringtone type (1) needs telephony; notification and alarm sounds
                    // work on devices without it.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dev.app.pro.halim.hafize.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.dev.app.pro.halim.hafize.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dev.app.pro.halim.hafize.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * nowPlayingText is updated even when the title view cannot be found, so the saved state and
     * the no_track comparisons see the latest text.
     */
    private void setTrackTitle(String text) {
        nowPlayingText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Returns "audio_event": the lower-cased word "Audio" followed by "_event".
     */
    private static String getEventName() {
        return (new StringBuilder()).append("Audio".toLowerCase()).append("_event").toString();
    }

    /**
     * Maps the sound types 1, 2 and 4 to their display strings; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(type).toString());
        }
        return getString(resId);
    }

    /**
     * Asks Audio595880_PlaylistManager to build the list anew from the track resource arrays and
     * to save it once expanded. A skeleton playlist carrying the id, source, current modes and
     * owner class is set as the manager's current playlist before the intent is sent.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dev.app.pro.halim.hafize.Audio595880.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio595880_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id as the resource-built list in onCreate, so both paths produce lists
        // identified alike.
        builder.id = "Audio595880/playlist_1030397_532887_595880";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio595880_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio595880_track_files);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio595880_track_titles);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio595880_track_descriptions);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio595880_track_types);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME", "Audio595880_playlist.json");
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED, or an ERROR with status ERROR_EXPANDING,
        // reaches PlaylistManagerReceiver.
        startRefreshAnimation();
    }

    private void refreshCache() {
        // CacheRefreshTask brings the cache service's entries for this playlist in line, once both
        // are here.
        if (audioCacheService != null && playlist != null) {
            // A running task is cancelled with interruption; its item loop checks isCancelled, so
            // it stops between items and its result is not applied.
            if (cacheRefreshTask != null) {
                cacheRefreshTask.cancel(true);
            }
            cacheRefreshTask = new CacheRefreshTask();
            // The activity is set before execute because doInBackground reads every field through
            // it.
            cacheRefreshTask.activity = this;
            cacheRefreshTask.execute();
        }
    }

    /**
     * Shows the current list in the RecyclerView, creating the adapter on first use and
     * re-pointing it afterwards. It then reconciles the cache, restores the saved scroll row and
     * runs any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio595880));
        } else {
            PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistadapter != null) {
                playlistadapter.setPlaylist(playlist);
            }
        }
        refreshCache();
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            // listIndex is the first fully visible row saved by savePlaybackState, or 0 when
            // nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                // && binds tighter than ||, so auto-play runs when the service is stopped, or when
                // it is paused on a different list. A service playing, or paused on this list, is
                // not interrupted, yet autoPlayTrack is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // When neither auto-play request is set, nothing more happens and the flag stays
                // false.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameAsService = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file in mode 0 (Context.MODE_PRIVATE). It holds PLAYLIST_MODE and
        // REPEAT_MODE, apart from the activity's own getPreferences file that keeps the list
        // position.
        return getSharedPreferences("com.dev.app.pro.halim.hafize.AudioActivity", 0);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. The playlist and service fallbacks are reached only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same pattern as getRepeatMode, with key PLAYLIST_MODE, default SEQUENTIAL and the same
     * valueOf rule.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the list position, and the player state and current index when a list exists, to the
     * activity's own preferences. Nothing is saved before the layout manager exists. It runs in
     * onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, so the position falls back
            // to the top.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True when the service's current list is this activity's list, whether it is playing, paused
     * or stopped.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23, changing system sounds needs the user-granted write-settings permission;
        // older versions grant it at install time.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // PHONE_TYPE_NONE is 0. A missing TelephonyManager is treated as having telephony, so the
        // ringtone option stays available.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Shows an indeterminate ProgressBar as the refresh item's action view. Without the menu item
     * yet, only the flag is set and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Restores the refresh icon and clears the pending flag, so a recreated menu does not start
     * the spinner again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
     * looked up again on each call because onStop drops it. Without a seek bar in the layout,
     * nothing is updated.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when none is shown yet or the
                    // placeholder no_track is shown, so an error message or blank text set by a
                    // broadcast is kept.
                    if (titleView == null || nowPlayingText == null || nowPlayingText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.formatTime(duration) : "0:00");
                    // Starts the once-a-second progress loop; progressRunnable stops reposting
                    // itself when playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only when the service holds this list; progress
                // set from code passes fromUser false and is ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // With no service, or one on another list, the controls are reset and disabled, and
            // the rows are redrawn so no row stays marked as playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets the manager's current playlist before sending SAVE, so the saved file holds this
     * activity's list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dev.app.pro.halim.hafize.Audio595880.PlaylistManager.action.SAVE", null, this,
                Audio595880_PlaylistManager.class);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME", "Audio595880_playlist.json");
        Audio595880_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Forces the elapsed time visible after stopping, because the timer may have left it invisible
     * mid-blink. Nothing is done before the time view exists.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the index as current, then plays it through the service if the adapter returns an item
     * for it. The list goes to the service with auto-play off, and the PLAY action carries the
     * index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, not the list, so a list the adapter does not yet show
        // plays nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioitem;
        if (adapter != null) {
            audioitem = adapter.getItem(index);
        } else {
            audioitem = null;
        }
        if (audioitem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startTrackIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dev.app.pro.halim.hafize.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            // If the service is not bound yet, the same PLAY intent is used to bind, and the
            // connection callback repaints the controls. Otherwise they are repainted now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public final void onPlaylistItemClick(int index) {
        // A negative index, such as RecyclerView's NO_POSITION (-1), is ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's long-press menu. The group id selects the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the track index, which
     * onContextItemSelected decodes. An invalid index leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioitem = playlist.getItem(index);
            if (audioitem != null) {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; the other entries follow only their show
            // flags.
            if (showRingtoneOption && hasTelephony()) {
                contextmenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                contextmenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                contextmenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                contextmenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio595880_activity_title);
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
     * Request code 50 comes back from the write-settings screen. If the permission is now granted,
     * the stored request continues through setSoundWithPermission, which may still ask for storage
     * access; otherwise it is dropped. super runs for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Decodes a context menu choice: the group id names the action and the item id is the track
     * index. A handled group returns true; the listed groups that end in break also return true,
     * even when their option is off or nothing was done. Unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int itemId = menuitem.getItemId();
        // -1 is Menu.NONE style "no id"; such items carry no track index and go to super.
        if (itemId == -1) {
            return super.onContextItemSelected(menuitem);
        }
        int groupId = menuitem.getGroupId();
        // Track info: the item is stored and progress dialog 3 is shown; onPrepareDialog then
        // starts the fetch that fills dialog 2.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioitem = playlist.getItem(itemId);
                if (audioitem != null) {
                    audioitem.trackType.isLiveStream();
                    pendingTrackItem = audioitem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound types 1 to 3 first need write-settings access, then storage access inside
            // setSoundWithPermission.
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                        return true;
                    }
                    requestWriteSettings(1, itemId);
                    return true;
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                        return true;
                    }
                    requestWriteSettings(2, itemId);
                    return true;
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                        return true;
                    }
                    requestWriteSettings(3, itemId);
                    return true;
                }
                break;
            case 4:
                // Share sends describeTrack's text with ACTION_SEND as plain text; when that text
                // is empty, the listening_to string with the app name is sent instead.
                if (showShareOption) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(itemId);
                        if (audioitem != null) {
                            String description = describeTrack(audioitem);
                            String shareText = description.length() == 0
                                    ? getString(R.string.listening_to, AppNames.getAppName(this, defaultNameId)) : description;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Downloads a remote, non-live track and plays it afterwards. The PLAY intent, naming
            // the list id, the manager prefix, the title and a PendingIntent that reloads the
            // list, is wrapped in a PendingIntent for the cache service to fire when the download
            // is done.
            case 11:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if (audioitem != null && audioitem.isRemote() && !audioitem.trackType.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, because PendingIntents
                        // whose intents differ only in extras are otherwise treated as the same
                        // one and would share extras.
                        int requestCode = PendingIdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioitem.title;
                        Intent playIntent = new Intent("com.dev.app.pro.halim.hafize.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio595880_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio595880_PlaylistManager.createLoadIntent(this, "Audio595880_playlist.json");
                        playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, PendingIdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingintent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingintent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true starts the cache service with the same
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioitem.uri, false, true, pendingintent);
                            } else {
                                Intent downloadIntent = new Intent("com.dev.app.pro.halim.hafize.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", audioitem.uri);
                                downloadIntent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY_INTENT", pendingintent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // A null PendingIntent means the PLAY intent could not be prepared, so
                        // nothing is downloaded and a toast reports it.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Queues a download of a remote, non-live track without playing it; the intent
            // fallback sends AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if (audioitem != null && audioitem.isRemote() && !audioitem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioitem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.dev.app.pro.halim.hafize.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", audioitem.uri);
                        downloadIntent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; there is no intent
                // fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if (audioitem != null) {
                        audioCacheService.cancelDownload(audioitem.uri);
                        return true;
                    }
                }
                break;
            // Both groups simply play the chosen track, as a row tap does.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the track the service is currently on in this list, with
            // auto-play reset first.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // Rewinds a track to 0. The current track of this list is also seeked in the service,
            // while other tracks only have their stored cache position reset. The rows are redrawn
            // when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the track's cached file through the bound cache service, or through a DELETE
            // intent when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if (audioitem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioitem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.dev.app.pro.halim.hafize.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", audioitem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuitem);
        }
        return true;
    }

    /**
     * Builds the screen: it inflates the controls, wires click listeners and sets up the list. It
     * then restores the saved state and picks the playlist source, building from resources,
     * loading through the manager, or waiting for a manager already busy. Finally it sets volume
     * keys, ads and theme colours.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio595880_activity_title);
        // The controls live in a ViewStub; if inflating yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the ids from their own layout, and
            // the button lookups below find them.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler; a null view here throws at the next call.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultNameId == -1) {
            defaultNameId = AppNames.getAppNameResId(this);
        }
        boolean gettingTrackInfo = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // The key LastBad7Html must match the one written in onSaveInstanceState.
            lastBadUrl = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            nowPlayingText = bundle.getString("StatusText");
            // A restored title is shown at once, before the service connects and refreshPlaybackUi
            // decides whether to replace it.
            if (nowPlayingText != null) {
                setTrackTitle(nowPlayingText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack asks for one track to start once list and service are ready; -1 asks
            // for none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // The manager is idle, so this screen chooses the source. Expandable tracks are loaded
        // from the saved file; plain ones are built straight from the resource arrays.
        if (!Audio595880_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio595880_track_types,
                    R.array.Audio595880_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // 86400000 ms is 24 hours. 0 is passed instead while an info dialog is open or
                // being fetched.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = 86400000L;
                }
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // Built with the same id as in expandPlaylist, the current saved modes and this
                // class as owner, then shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio595880/playlist_1030397_532887_595880";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio595880_track_files,
                        R.array.Audio595880_track_titles, R.array.Audio595880_track_descriptions,
                        R.array.Audio595880_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A load or expansion is already running and its broadcast will deliver the list. On a
            // fresh start the refresh flags are computed here; after recreation they come from the
            // bundle.
            if (bundle == null) {
                boolean expandable = Playlist.hasExpandableTracks(this, R.array.Audio595880_track_types,
                        R.array.Audio595880_track_files);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }
            if (Audio595880_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Dialog 3 is the indeterminate "getting track info" progress; cancelling it stops the fetch
     * and removes the dialog. Dialog 2 is the track-info view filled in onPrepareDialog. Other ids
     * go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default:
                return super.onCreateDialog(id);

            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                // The cancel handler acts only while a fetch is running; once a result has
                // arrived, showTrackInfo has already cleared metadataTask and removed the dialog.
                progressdialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressdialog;

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                break;
        }
        // Both OK and cancel clear showingTrackInfo, so a later save or recreation does not treat
        // the dialog as open.
        return (new AlertDialog.Builder(this)).setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialoginterface, int which) {
                showingTrackInfo = false;
            }
        }).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                showingTrackInfo = false;
            }
        }).create();
    }

    /**
     * Inflates the list menu, keeps or removes share and refresh by their flags, and replays a
     * spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar rather
                // than the overflow.
                menuitem.setShowAsAction(2);
                if (menuitem != null) {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists; refreshMenuItem null tells
        // startRefreshAnimation to defer.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata fetch and stops the blink timer; services and receivers were
     * already released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Handles the options menu. Items left unhandled, including both shuffle items after they
     * change the mode, are passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled;
        switch (menuitem.getItemId()) {
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved first, so refreshPlaylistView can scroll back to it once
            // the expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The repeat items need a list; without one they fall through to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // Prefers the service's now-playing text, wrapped in listening_to and followed by the
            // track URI when shareable. Otherwise it describes the list's current track, and
            // failing both it uses listening_to with the app name.
            case R.id.share:
                {
                    String text = "";
                    if (audioService != null && audioService.hasCurrentTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, new Object[] {
                                    title
                            });
                        }
                        AudioItem audioitem = audioService.getCurrentItem();
                        if (audioitem != null && audioitem.hasShareableUri()) {
                            if (text.length() > 0) {
                                text = (new StringBuilder()).append(text).append(" ").toString();
                            }
                            text = (new StringBuilder()).append(text).append(audioitem.uri).toString();
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeTrack(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, new Object[] {
                                    AppNames.getAppName(this, defaultNameId)
                            }) : text;
                    Intent shareIntent = new Intent("android.intent.action.SEND");
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(shareIntent);
                    handled = true;
                    break;
                }

            // handled stays false after changing the mode, so super also receives these items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuitem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the fetch behind dialog 3. It runs on
     * every showDialog, so each opening of dialog 3 starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown only when its field is
                // non-empty, and hidden with GONE otherwise, so empty sections take no space.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable, after this method
                        // returns and the dialog shows the new text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Returns after the description section; the final return covers the
                        // hidden-description and missing-text cases.
                        return;
                    }
                } else {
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
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts a fetch for pendingTrackItem, and the chosen task's callback later
            // calls back into this activity to show dialog 2.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // A live stream is asked for its status page unless its URL equals lastBadUrl. In
                // that case the info shows at once with empty metadata, and the dialog lists only
                // title and description.
                if (audioItem.trackType.isLiveStream()) {
                    if (isNewUrl(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        MetadataFetchTask downloader = new MetadataFetchTask(new MetadataLoadCallback(this, audioItem));
                        metadataTask = downloader;
                        downloader.execute(new String[] {audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    return;
                }
                pendingTrackItem = audioItem;
                TrackInfoListener listener = new TrackInfoReadyCallback(this, audioItem);
                // Bundled assets are read through a file descriptor; the path is relative to the
                // asset root.
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    metadataTask = assetTask;
                    try {
                        String url = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder is joined with a slash: folder "audio" and URI
                        // "a.mp3" give "audio/a.mp3", while an empty or null folder leaves the URI
                        // alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            // On failure the progress dialog is removed through the handler, and
                            // the info dialog follows with the item's own title and description.
                            handler.post(new FallbackTrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                // Any other track has its metadata read from its URI by StreamMetadataTask.
                StreamMetadataTask remoteTask = new StreamMetadataTask(listener);
                metadataTask = remoteTask;
                remoteTask.execute(new String[] {audioItem.uri});
                return;
            }
            // With no pending item the progress dialog is removed, and a toast says that no track
            // info came.
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes; any repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                MenuItem checkedItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatmode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = submenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound request types from setSoundWithPermission, and 1, 2 and 4
     * are the matching sound types. An empty result array, as with an interrupted request, counts
     * as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(pendingTrackIndex, 4);
                }
                break;
        }
        // The pending request is cleared after any result, including codes passed to super.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable lists are refreshed here. An EXPANDED status expands again, and a SAVED
     * status reloads the saved file if it is less than 24 hours (86400000 ms) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus playliststatus = Audio595880_PlaylistManager.getStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playliststatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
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
     * Stores what onCreate restores: the pending fetch item, the last status-page URL, the info
     * dialog fields and scroll offset, the refresh flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open; otherwise the last
        // stored offset is not written again.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", nowPlayingText);
    }

    /**
     * Reads the player type preference, binds both services, registers the four local receivers
     * and repaints the controls. The receivers are null after onStop, so each start registers them
     * exactly once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPodcastPlayerType(this);
        // The service is bound with the START action, which binding does not deliver as a start
        // command. BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dev.app.pro.halim.hafize.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.dev.app.pro.halim.hafize.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dev.app.pro.halim.hafize.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dev.app.pro.halim.hafize.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dev.app.pro.halim.hafize.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dev.app.pro.halim.hafize.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dev.app.pro.halim.hafize.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dev.app.pro.halim.hafize.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.dev.app.pro.halim.hafize.Audio595880.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dev.app.pro.halim.hafize.Audio595880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dev.app.pro.halim.hafize.Audio595880.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dev.app.pro.halim.hafize.Audio595880.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dev.app.pro.halim.hafize.Audio595880.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.dev.app.pro.halim.hafize.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.dev.app.pro.halim.hafize.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.dev.app.pro.halim.hafize.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }
        // The service is usually not connected yet, so this first repaint shows the idle state;
        // the connection callback repaints again.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services, unregisters the receivers and drops cached views. Every
     * release is undone by the next onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio595880_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // bindRequested is reset together with the bound flag, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 means the swatch gave no background colour, so the controls bar keeps its own; the text
     * colour is always passed on, and -1 there makes applyThemeColors use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null) {
                linearlayout.setBackgroundColor(toolbarColor);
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
                return;
            } else {
                "com.dev.app.pro.halim.hafize.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the results of Audio595880_PlaylistManager: a loaded or expanded list replaces the
     * current one and goes to the service, a list that failed to load is expanded, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.pro.halim.hafize.Audio595880.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service is updated only when it has no
                // list or holds the same playlist as the old one, so another screen's playback is
                // not taken over.
                boolean updateService = true;
                if (audioService == null || audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // The stored modes are put onto the new list, because the loaded file may hold
                // other values.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist loadedPlaylist = Audio595880_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded list is written back at once through SAVE.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
                return;
            }
            // No usable saved list, so the list is rebuilt from the resources.
            if ("com.dev.app.pro.halim.hafize.Audio595880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // The expanded case matches the loaded one without the immediate save, since the
            // EXPAND request already asked the manager to save.
            if ("com.dev.app.pro.halim.hafize.Audio595880.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null || audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist expandedPlaylist = Audio595880_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts get here. The STATUS extra must be a PlaylistStatus name,
            // otherwise valueOf throws; a missing status is ignored.
            if (!"com.dev.app.pro.halim.hafize.Audio595880.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dev.app.pro.halim.hafize.Audio595880.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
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
     * Turns the service's state, position, text and error broadcasts into updates of the controls.
     * Broadcasts are ignored while the service holds another list, so another screen's playback
     * does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.dev.app.pro.halim.hafize.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.STATE");
                intent.getIntExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlayerState name; a missing or unknown one makes
                // valueOf throw.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows pause at once and resets the elapsed time to 0:00.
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
                    // Stopped resets to 0:00 and shows play. A real title is replaced with blank
                    // text, while the no_track placeholder is kept.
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
                        if (nowPlayingText != null && !nowPlayingText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing does a full repaint, which restarts the progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so the playing row's look follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position arrives in the SEEK_POSITION extra; without it, 0 is used.
            if ("com.dev.app.pro.halim.hafize.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dev.app.pro.halim.hafize.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
                return;
            }
            // Empty text shows the no_track placeholder.
            if ("com.dev.app.pro.halim.hafize.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && nowPlayingText != null && !nowPlayingText.equals(getString(R.string.no_track))) {
                    // While stopped, a changed text blanks a real title instead of showing the new
                    // text, matching the Stopped case above.
                    text = "";
                }
                setTrackTitle(text);
                return;
            }
            // ERROR shows the message in the title line; a null message leaves the title as it is.
            if (!"com.dev.app.pro.halim.hafize.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dev.app.pro.halim.hafize.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the preferences and the player.
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by refreshCache before execute; the task reads all of the activity's state through
         * it.
         */
        Audio595880 activity;

        /**
         * Runs on a background thread and reports whether any cache entry changed. With the
         * service bound it also marks the current track as playing, streaming or paused and stops
         * stale play states; without it only the kept-file flags are fixed.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean keepCache = AudioPrefs.isCacheEnabled();
                boolean autoDownload = AudioPrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getCurrentPlaylist());
                    // When the service plays another list, this empty item is compared against
                    // instead of a real one, and every test that uses isCurrent is combined with
                    // playingThisPlaylist, which is then false.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled before each item, so a cancel from refreshCache
                    // or onStop ends it between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null) {
                            String url = audioitem.uri;
                            boolean isCurrent = audioitem.isSameTrack(currentItem);
                            if (activity.audioCacheService.isAvailable(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A retained entry loses that flag when caching is off or its file
                                // is gone. A downloaded, unretained entry becomes retained if
                                // caching is on and the file exists, or drops to NONE otherwise.
                                if (cacheItem.retained) {
                                    if (!(keepCache && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.audioCacheService.setRetained(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setRetained(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // With auto-download on, a QUEUED remote, non-live track is queued
                                // again. A PLAYING or STREAMING mark on any track that is not the
                                // service's current one becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioitem.isRemote() && !audioitem.trackType.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(audioitem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, or PAUSED
                            // while paused; in any other service state its entry is left
                            // unchanged.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the retained and downloaded reconciliation runs;
                    // play states are left as they are.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null) {
                            String url = audioitem.uri;
                            if (activity.audioCacheService.isAvailable(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.retained) {
                                    if (keepCache && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setRetained(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCache && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setRetained(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows are redrawn only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
