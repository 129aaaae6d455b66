/*
 * This activity shows an audio playlist in a RecyclerView above a strip of play, pause, previous,
 * next, shuffle, repeat and seek controls, and it runs playback by binding to AudioService and
 * sending it action intents. onStart binds the playback and cache services and registers four
 * local broadcast receivers, and onStop undoes each of these. The playlist comes from resource
 * arrays, or, when those arrays hold expandable tracks, from Audio595882_PlaylistManager, which
 * loads a saved JSON file or expands the tracks and reports back by broadcast. Shuffle and repeat
 * modes live in a named preferences file and are copied into both the local playlist and the
 * service's playlist. Context menu actions set sounds after the write-settings and storage
 * permissions are granted, fetch track info into a dialog, share text, and manage cached
 * downloads, while a background task keeps cache entries in step with the files on disk and with
 * the player.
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
 * The activity listens to its own control buttons and receives item clicks and context menu
 * requests from the playlist adapter, because refreshPlaylistView passes this activity to the
 * adapter for both roles.
 */
public class Audio595882
extends AndromoActivity
implements
View.OnClickListener,
PlaylistAdapter.OnItemClickListener,
PlaylistAdapter.ContextMenuListener
{
    private static boolean featureEnabled = true;

    /**
     * Request code for the system screen that grants permission to modify system settings.
     * onActivityResult matches on it to resume a pending ringtone action; it stays apart from the
     * storage permission request codes 1 to 3, which are the ringtone action numbers themselves.
     */
    private static final int REQUEST_WRITE_RINGTONE_SETTINGS = 50;

    // Saved instance state bundle keys.
    private final static String LAST_BAD_7HTML_KEY = "LastBad7Html";
    private final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private final static String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    /**
     * The stored key text does not match the constant's name. Both onSaveInstanceState and
     * onCreate read and write through the constant, so only the constant's value must stay unique
     * among these keys.
     */
    private final static String PLAYLIST_IS_REFRESHABLE_KEY = "PlaylistIsExpandable";
    private final static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private final static String STATUS_TEXT_KEY = "StatusText";


    /**
     * Each receiver field is null while unregistered: onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and sets the field back to null, so
     * onStart never registers the same receiver twice.
     */
    private Audio595882.AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private Audio595882.PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The cache sync task currently running, if any. syncCache cancels it before starting a
     * replacement and onStop cancels it, so only the most recent sync ends up redrawing the list.
     */
    private Audio595882.CacheSyncTask cacheSyncTask;

    // Preserved across orientation changes.
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's ScrollView. onSaveInstanceState reads it from the
     * live view while the dialog is showing, and onPrepareDialog posts a scroll back to it once
     * the dialog's views are laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog, set together by showTrackInfo and saved across recreation.
     * For each of artist, album, year, stream statistics and description, onPrepareDialog hides
     * the heading, rule and text when the value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while progress dialog 3 is showing. On restore, a
     * non-null value counts as showing info, which makes onCreate reload an expandable playlist
     * with a maximum age of 0.
     */
    AudioItem gettingTrackInfo;
    /**
     * The metadata task now running for dialog 3. Cancelling the dialog and onDestroy both cancel
     * it, and showTrackInfo clears it once results arrive.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared by isNewUrl before a live stream's status page is fetched: a stream whose uri
     * equals this value gets the info already on hand, with no network fetch. It is volatile and
     * is kept in the saved instance state.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource track types contain expandable entries, as reported by
     * Playlist.hasExpandableTracks. Only then do onRestart reload the playlist and onStop save it
     * through the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once both the service and the playlist are ready.
     * onServiceConnected and refreshPlaylistView each act on it and clear it; onCreate resets it
     * to false.
     */
    private boolean startPlaybackPending;
    private boolean retainingConfig;

    /**
     * -1 until onCreate picks the default app name.
     */
    int appNameResId = -1;

    /**
     * Shared by every instance of this activity; isParentReachable passes it this activity and the
     * "material" key.
     */
    private static AndromoActivity.AndromoParentChecker parentChecker = new AndromoActivity.AndromoParentChecker();

    // Services.
    private AudioService audioService;
    /**
     * Like audioService just above, set from the binder in its connection callback and null until
     * binding completes, so each use in this class first checks for null.
     */
    private AudioCacheService audioCacheService;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item while the options menu contains it, and null otherwise. showRefreshProgress
     * reads it to choose between showing a spinner at once and deferring through
     * progressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when a spinner is requested before the options menu exists; onCreateOptionsMenu then
     * shows the spinner. It is saved in the instance state so a spinner requested before a
     * rotation comes back afterwards.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it for expandable
     * playlists, and it is restored from saved state.
     */
    private boolean needRefreshAction;

    /**
     * True from the moment showTrackInfo opens the info dialog until its OK button or a cancel
     * clears it. Saved so onCreate knows the dialog was open and onSaveInstanceState knows to
     * record its scroll position.
     */
    boolean showingTrackInfo;

    /**
     * The playlist on screen. Playlist manager broadcasts replace it, and onServiceConnected can
     * swap in the service's own instance, after which both sides share one object and share its
     * current index.
     */
    private Playlist playlist;

    // View caches.
    private AudioCacheController cacheAction;
    /**
     * Cached views that the setters find lazily. onStop clears trackTitleView and seekBar so that
     * fresh lookups happen after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Track which type of action we're waiting on WRITE_SETTINGS permission for
    private int pendingRingtoneAction = -1;
    // Track index of the pending ringtone action
    private int pendingTrackIndex = -1;
    // Track to auto-play once the audio service is bound
    private int autoPlayTrack = -1;

    /**
     * Read from the podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast that showToast reuses: each message replaces the text of the same toast
     * instead of queuing a new one.
     */
    private Toast toast = null;
    /**
     * The last text given to setTrackTitle. It is saved and restored across recreation, and it is
     * compared with the no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * Starting tints for the control icons. applyThemeColors replaces both from the toolbar theme:
     * defaultIconColor is the full icon color and activeIconColor a dimmed version of it.
     */
    private int defaultIconColor = -536870913;
    private int activeIconColor = -536870913;
    /**
     * Background color taken from the toolbar swatch and applied to the music controls strip.
     */
    private int toolbarColor;
    /**
     * serviceBound turns true in onServiceConnected. serviceBinding is set as soon as a bind is
     * requested, so onStart does not issue a second bind while the first is still pending; onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting; shareMenuEnabled governs the share
     * item in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Which visibility the next blink tick applies to the current time view.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the looper of the thread that builds the activity, which is the main thread, so
     * runnables posted from metadata results can touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;

    /**
     * Runs on the main thread once the playback service is bound. The order matters: the playback
     * UI is drawn first, then the blink starts if paused, then the playlists are reconciled, and
     * only then is a pending auto-play started, so the play command targets the playlist the
     * service actually holds.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected (ComponentName className,
                                              IBinder localBinder) {
            // The binder returned by this app's service holds a reference to the service object,
            // so the activity calls AudioService methods directly rather than through IPC.
            ServiceBinder binder = (ServiceBinder) localBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Update the UI if we're already playing. Otherwise, the
            // user can click play to play the track.
            Audio595882.this.refreshPlaybackUi();

            // When the service is paused on this activity's playlist, the current time starts
            // blinking right away, the same as after a Paused broadcast.
            if (audioService != null
            &&  isPlayingCurrentPlaylist()
            &&  audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                // Blink current time.
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Reconciles the two playlists. If the service holds a non-empty playlist with the
            // same identity, the activity adopts the service's instance so both share its order
            // and index. If the service holds nothing, it receives ours. If it holds a different
            // non-empty playlist, neither branch runs and that playback is left alone.
            if (playlist != null && audioService != null) {
                // Adopt the service's playlist if it is the same one, otherwise
                // hand our playlist to the service.
                Playlist servicePlaylist = audioService.getCurrentPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object keeps the service's current track and
                        // shuffle order; the adapter is given the same instance so the list
                        // reflects it.
                        playlist = servicePlaylist;
                        // Cancel a track the player was waiting to play.
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service gets our playlist with any queued start cleared and auto-play
                    // off, so binding alone starts no playback.
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play a track.
                if (autoPlayTrack >= 0) {
                    // An explicit track from the launching intent wins over a general start
                    // request. Both flags are cleared so that refreshPlaylistView does not start
                    // playback a second time.
                    Audio595882.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending) {
                    // Start playback at the beginning.
                    Audio595882.this.playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // The indicators read the modes from preferences; the bound service is only a fallback
            // when no preferences object is available.
            Audio595882.this.refreshModeIndicators();
        }

        @Override
        public final void onServiceDisconnected (ComponentName className) {
            Audio595882.this.serviceBound = false;
        }
    };

    private boolean cacheBound;

    /**
     * On binding, the cache service switches to the shared cache file, merges this activity's own
     * cache file into it, and then syncs the playlist's entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected (ComponentName className,
                                              IBinder localBinder) {
            ServiceBinder binder = (ServiceBinder) localBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Load cache.
            audioCacheService.switchCache("audio_cache.dat");
            // This merges this activity's saved cache entries into the shared cache file that
            // switchCache has just selected.
            audioCacheService.loadAndMerge("Audio595882_cache.dat");
            // syncCache does nothing if the playlist has not loaded yet; refreshPlaylistView calls
            // it again once a playlist is set.
            syncCache();
        }

        @Override
        public final void onServiceDisconnected (ComponentName className) {
            cacheBound = false;
            // The cached controller is dropped along with the service it belongs to.
            cacheAction = null;
        }
    };

    // Toggles the current time view while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the stored visibility and then flips it. With titleBlinkVisible
            // starting false, the first tick hides the time, the second shows it, and so on;
            // stopTitleBlink leaves the time visible.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio595882_activity_title);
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
     * Negative indices are ignored, which covers a row reported as RecyclerView.NO_POSITION (-1)
     * during layout changes.
     */
    @Override
    public final void onPlaylistItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        Audio595882.this.playTrack(trackIndex);

        String eventName = Audio595882.getEventName();
        String eventParam = getActivityTitleForAnalytics();
    }

    @Override
    // callback from position item context menu
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // No menu is built for a missing playlist or an index outside it.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The menu group id carries the action and the item id carries the row position, and
            // onContextItemSelected decodes both. For example, with ringtones enabled on a phone,
            // long-pressing row 5 adds the ringtone item as group 1 with id 5.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // If we don't have a phone, we can't set a ringtone.
        if (ringtoneEnabled && hasTelephony()) {
            // Ringtone needs both the flag and telephony, because hasTelephony reports false on
            // devices whose phone type is none.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The user is back from the system settings screen. The result code is ignored because
        // canWriteSettings checks the permission directly. When it is granted, saveWithPermission
        // goes on to the storage permission step with the remembered action and row.
        if (requestCode == REQUEST_WRITE_RINGTONE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneAction != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(pendingRingtoneAction, pendingTrackIndex);
                    // Will reset action and index values via saveWithPermission()
                }
            }
            else {
                // Write-settings permission was not granted, so the remembered request is dropped.
                pendingRingtoneAction = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            // The buttons are dispatched by view id. Play, pause and stop need a bound service;
            // previous and next fall back to moving only the local cursor when the service is not
            // on this playlist.
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands our playlist to the service first, so a tap always plays this
                        // list even if the service held another one.
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;

                        Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                        // Play resumes from the playlist's current index, or 0 when there is no
                        // playlist. The player type is sent as 0.
                        intent.putExtra("com.dev.app.pro.halim.hafize.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        String eventName = Audio595882.getEventName();
                        String eventParam = getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // When the service is on our playlist it steps the track. Otherwise only the
                    // local cursor moves and the rows are redrawn, so the highlighted row changes
                    // without starting playback.
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG)
                             .show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG)
                             .show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    // The indicator toggles between sequential and shuffle, and setShuffleMode
                    // saves the choice and shows the toast text.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and
                    // back to OFF.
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
                    }
                    break;
           }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean didHandleEvent = true;

        int position = item.getItemId();
        // Item ids here are row positions, so an id of -1 marks an item that is not one of these
        // row actions, and the base activity handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Besides the groups added by onCreateItemContextMenu (1 to 4 and 6), groups 11 to 19 are
        // handled here for download, playback and cache actions; unknown groups go to the base
        // activity.
        switch(groupId) {
        // Track info: remembers the row's item and shows progress dialog 3, and onPrepareDialog
        // starts the matching fetch for it.
        case 6: {
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        playlistItem.trackType.isLiveStream();
                        gettingTrackInfo = playlistItem;
                        showDialog(3);
                    }
                }
            }
            break;

        case 14:
        case 15: {
                // Groups 14 and 15 both just play the row.
                playTrack(position);

                String eventName = Audio595882.getEventName();
                String eventParam = getActivityTitleForAnalytics();
            }
            break;

        case 1: {
                // Ringtone, notification and alarm all follow the same two steps. Without
                // write-settings permission, the user is first sent to the system screen and
                // onActivityResult resumes. With it, saveWithPermission handles the storage
                // permission and then sets the sound.
                if (ringtoneEnabled) {
                    int action = 1;
                    if (canWriteSettings()) {
                        // Create the folder, write the file, set the ringtone.
                        saveWithPermission(action, position);
                    }
                    else {
                        // Request WRITE_SETTINGS permission first, then get the external storage permission.
                        requestWriteSettingsPermission(action, position);
                    }
                }
            }
            break;

        case 2: {
                if (notificationEnabled) {
                    int action = 2;
                    if (canWriteSettings()) {
                        // Create the folder, write the file, set the ringtone.
                        saveWithPermission(action, position);
                    }
                    else {
                        // Request WRITE_SETTINGS permission first, then get the external storage permission.
                        requestWriteSettingsPermission(action, position);
                    }
                }
            }
            break;

        case 3: {
                if (alarmEnabled) {
                    int action = 3;
                    if (canWriteSettings()) {
                        saveWithPermission(action, position);
                    }
                    else {
                        // Request WRITE_SETTINGS permission first, then get the external storage permission.
                        requestWriteSettingsPermission(action, position);
                    }
                }
            }
            break;

        case 16: {
                // Pause applies only when the row is the current track of the playlist the service
                // holds; pausing any other row does nothing.
                if (audioService != null
                &&  playlist != null
                &&  playlist.isSamePlaylist(audioService.getCurrentPlaylist())
                &&  playlist.isCurrentIndex(position)) {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(intent);
                }
            }
            break;

        case 17: {
                // Stop uses the same check as pause and acts only on the service's current row of
                // this playlist.
                if (audioService != null
                &&  playlist != null
                &&  playlist.isSamePlaylist(audioService.getCurrentPlaylist())
                &&  playlist.isCurrentIndex(position)) {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(intent);
                }
            }
            break;

        case 18: {
                boolean handled = false;

                // Restart from the beginning. On the service's current row it seeks the player to
                // 0 and also zeroes the cached position. On any other row, only the cached
                // position is zeroed, which requires the cache service. Rows are redrawn only when
                // one of these happened.
                if (audioService != null
                &&  playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getCurrentPlaylist())
                    &&  playlist.isCurrentIndex(position)) {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
                        }
                        handled = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

        case 11: {
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        // Download and play applies only to remote items that are not live
                        // streams; local and live items are ignored.
                        boolean isWebPage = playlistItem.isRemote();
                        boolean isDownloadable = isWebPage && !playlistItem.trackType.isLiveStream();
                        if (isDownloadable) {
                            // Create the intent that starts playback once the download completes.
                            int requestCode = PendingIdGenerator.nextId();
                            PendingIntent pendingIntent = null;
                            {
                                Playlist fromPlaylist = playlist;
                                String trackTitle = playlistItem.title;

                                // The deferred play intent goes straight to AudioService with the
                                // row index, playlist id, manager prefix and title, so playback
                                // can start after the download even if this activity is gone.
                                Intent intent = new Intent(
                                    "com.dev.app.pro.halim.hafize.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                                );
                                intent.putExtra("com.dev.app.pro.halim.hafize.extra.TRACK_INDEX", position);
                                intent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
                                if (fromPlaylist != null) {
                                    intent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYLIST_ID", fromPlaylist.id);
                                }
                                intent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYLIST_MANAGER_PREFIX", Audio595882_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    intent.putExtra("com.dev.app.pro.halim.hafize.extra.TITLE", trackTitle);
                                }
                                // A nested PendingIntent to load the saved playlist file rides
                                // along, so the service can rebuild the playlist before playing
                                // the index.
                                Intent loadIntent = Audio595882_PlaylistManager.createLoadIntent(this, "Audio595882_playlist.json");
                                intent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, PendingIdGenerator.nextId(), loadIntent, 0));

                                pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            }

                            if (pendingIntent != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent carries the same autoplay PendingIntent, so both paths
                                // end in the same deferred play.
                                if (audioCacheService != null) {
                                    audioCacheService.download(playlistItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent downloadRequestIntent = new Intent(
                                        "com.dev.app.pro.halim.hafize.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );
                                    downloadRequestIntent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", playlistItem.uri);
                                    downloadRequestIntent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY", true);
                                    downloadRequestIntent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadRequestIntent);
                                }

                                String eventName = Audio595882.getEventName();
                                String eventParam = getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                     .show();
                                didHandleEvent = true;
                            }
                        }
                    }
                }
            }
            break;

        case 12: {
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        boolean isWebPage = playlistItem.isRemote();
                        if (isWebPage) {
                            // Queue download only: remote, non-live items are queued with autoplay
                            // off, either through the bound service or through a DOWNLOAD intent.
                            boolean isDownload = !playlistItem.trackType.isLiveStream();
                            if (isDownload) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(playlistItem.uri);
                                }
                                else {
                                    Intent intent = new Intent(
                                        "com.dev.app.pro.halim.hafize.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );
                                    intent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", playlistItem.uri);
                                    intent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
            }
            break;

        case 13: {
                // Cancelling a download needs the bound cache service; without it, the request is
                // ignored.
                if (playlist != null
                &&  audioCacheService != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(playlistItem.uri);
                    }
                }
            }
            break;

        case 19: {
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        // Deleting a cached copy works through the bound service or, if unbound,
                        // through a DELETE intent with the item's uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(playlistItem.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                "com.dev.app.pro.halim.hafize.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            intent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", playlistItem.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;

        case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    {
                        AudioItem playlistItem = null;

                        if (playlist != null) {
                            playlistItem = playlist.getItem(position);
                            if (playlistItem != null) {
                                // Shares the row's description, falling back to the app name in
                                // the listening_to text when the built text is empty.
                                String nowPlayingText = buildNowPlayingText(playlistItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppNames.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG)
                                     .show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                 .show();
                        }
                    }

                    // Make sure we have a share intent.
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            }
            break;

        default:
            didHandleEvent = super.onContextItemSelected(item);
            break;
        } // switch

        return didHandleEvent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate goes in this order: base setup, music controls, button listeners, list setup,
        // restoring saved state, reading the auto-play request, choosing the playlist source, ads,
        // rotation and finally icon colors.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio595882_activity_title);

        // Set up music controls.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With -1 (View.NO_ID), the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            musicControlsStub.setInflatedId(-1);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Set up cached views.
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
        // Row changes do not resize the RecyclerView, which lets it skip a full layout when items
        // change.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name resource is looked up once and kept in the field.
        if (appNameResId == -1) {
            appNameResId = AppNames.getAppNameResId(this);
        }

        // Restore state if necessary.
        boolean showingInfo;
        // showingInfo is local. It is true when the dialog was open or a fetch was in progress,
        // and it forces a fresh reload of an expandable playlist below.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = showingInfo;
            lastBadUrl = savedInstanceState.getString(LAST_BAD_7HTML_KEY);
            gettingTrackInfo = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (gettingTrackInfo != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Puts the saved status text back into the title view immediately.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_REFRESHABLE_KEY);
        }
        else {
            showingInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // If activity is called with a track index, we're supposed to auto-play the track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            // The result of this lookup is not stored.
            intent.getBooleanExtra("fromNotification", false);
        }

        // A pending start from an earlier instance is not carried over.
        startPlaybackPending = false;

        // Check to see if PlaylistManager is loading any playlists
        // for our activity.
        if (Audio595882_PlaylistManager.isLoading(this)) {
            // The manager is already loading for this activity, for instance across a rotation, so
            // no second load is started. On a fresh start the flags are computed here; on a
            // restore they came from the bundle.
            if (savedInstanceState == null) {
                boolean isExpandable = Playlist.hasExpandableTracks(this, R.array.Audio595882_track_types, R.array.Audio595882_track_files);
                needRefreshAction = isExpandable;
                playlistExpandable = isExpandable;
            }

            // If we're expanding a playlist, show the progress widget.
            if (Audio595882_PlaylistManager.isExpanding(this)) {
                // If the manager is expanding, the spinner shows now, or as soon as the options
                // menu exists.
                showRefreshProgress();
            }
        }
        else {
            // Nothing is loading. An expandable playlist is requested from the manager
            // asynchronously, while a plain resource playlist is built here at once.
            boolean isExpandable = Playlist.hasExpandableTracks(this, R.array.Audio595882_track_types, R.array.Audio595882_track_files);
            playlistExpandable = isExpandable;
            if (isExpandable) {
                needRefreshAction = true;
                // Never skip the refresh while track info is showing; otherwise
                // skip it if the saved playlist is younger than one day.
                long maxAgeToSkipRefresh = showingTrackInfo || showingInfo ? 0L : 86400000L;
                // The manager replies with a LOADED or NOT_LOADED broadcast, and
                // PlaylistManagerReceiver sets the playlist or starts an expansion.
                loadPlaylistWithMaxAge(maxAgeToSkipRefresh);
            }
            else {
                // Use declared playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio595882/playlist_1030397_532887_595882";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio595882_track_files, R.array.Audio595882_track_titles, R.array.Audio595882_track_descriptions, R.array.Audio595882_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The class name is the owner; the id above is what isSamePlaylist and PLAYLIST_ID
                // rely on. expandPlaylist uses the same id and owner.
                resourceBuilder.ownerClassName = getClass().getName();
                // Building from resources is synchronous, so the list appears before onCreate
                // returns; the service only gets this playlist once it is bound.
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this load into the same container.
        AdHelper.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the icon color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs: showDialog creates each id once and then reuses it, and
        // onPrepareDialog fills it before every show. removeDialog discards one so the next
        // request builds it anew.
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(Audio595882.this);
                // The inflated view is kept so onPrepareDialog can fill its text views and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Both OK and cancel clear the flag, so a later recreation does not
                            // reopen the dialog.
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
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(Audio595882.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and discards the dialog,
                        // but only when a task exists; with no task, the dialog simply closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item always shows in the toolbar with its icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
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

        // Show the progress widget if we're supposed to show an expanding playlist.
        if (needRefreshAction) {
            // The refresh item stays only when needRefreshAction is set. A spinner requested
            // earlier, flagged by progressWhenReady, is applied now that the item exists.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This calls the base activity's own overload with the inflater and false, not the
        // framework method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }

    @Override
    protected void onDestroy() {
        // A cancelled AsyncTask does not run onPostExecute, so no metadata result arrives after
        // the activity is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        // The service reference is dropped here; the unbind itself happens in onStop.
        audioService = null;

        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didHandle = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track: {
                // Going to the current track only shows the no_current_track toast here.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                     .show();
                didHandle = true;
            }
            break;

        case R.id.shuffle_mode_off:
        case R.id.shuffle_mode_on: {
                int newModeId = item.getItemId();
                // Both shuffle entries map to a mode and go through setShuffleMode without a
                // toast.
                Playlist.ShuffleMode shuffleMode = null;

                switch (newModeId) {
                    case R.id.shuffle_mode_on:
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        break;

                    case R.id.shuffle_mode_off:
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        break;
                }

                setShuffleMode(shuffleMode, null);
            }
            break;

        case R.id.repeat_mode_all:
        case R.id.repeat_mode_off:
        case R.id.repeat_mode_single: {
                // Repeat changes from the menu need a playlist; without one the item goes to the
                // base activity.
                if (playlist != null) {
                    int newModeId = item.getItemId();
                    Playlist.RepeatMode repeatMode = null;

                    switch (newModeId) {
                        case R.id.repeat_mode_all:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            break;

                        case R.id.repeat_mode_off:
                            repeatMode = Playlist.RepeatMode.OFF;
                            break;

                        case R.id.repeat_mode_single:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            break;
                    }

                    setRepeatMode(repeatMode, null);
                    didHandle = true;
                }
            }
            break;

        case R.id.refresh: {
                // Refresh playlist: maybe get new tracks.
                // Save current position before we re-expand the playlist.
                savePlaybackState();
                // The scroll position and current track are saved first, so refreshPlaylistView
                // can scroll back once the expanded playlist arrives.
                expandPlaylist();

                String eventName = Audio595882.getEventName();
                String eventParam = getActivityTitleForAnalytics();
                didHandle = true;
            }
            break;

        case R.id.share: {
                String nowPlayingText = "";
                // Share text is built in this order of preference: the service's now-playing text
                // plus the current item's shareable uri, then the local playlist's current item,
                // and lastly the app name. A now-playing text equal to no_track counts as empty.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem playlistItem = audioService.getCurrentItem();
                    if (playlistItem != null && playlistItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            // A space separates the text and the uri, and is added only when both
                            // are present.
                            nowPlayingText += " ";
                        }
                        nowPlayingText += playlistItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(playlistItem);
                    }
                }
                if (nowPlayingText.length() == 0) {
                    String brandName = AppNames.getAppName(this, appNameResId);
                    nowPlayingText = getString(R.string.listening_to, brandName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(shareIntent);

                didHandle = true;
            }

            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(
                    audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass()
                );
                startService(intent);
            }
            didHandle = true;
            break;
        }

        // Items not handled here get the base activity's answer.
        if (didHandle == false) {
            didHandle = super.onOptionsItemSelected(item);
            if (didHandle) {
                return true;
            }
            else {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List position and track are saved each time the activity leaves the foreground, so they
        // survive a process kill.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2: {
            // Each detail section is shown only when its text is non-empty, and its heading and
            // rule are hidden with it, so blank fields leave no empty headings.
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitleView != null) {
                    // A missing or empty title falls back to the track_has_no_title text.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title);
                    trackTitleView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog is laid out;
                            // scrollTo before layout is limited to the content's zero height and
                            // would leave the view at the top.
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }

        case 3: {
            // The fetch is chosen by item kind: a live stream's status page, a bundled asset file,
            // or the remote stream itself. Each task is kept in trackInfoTask so a cancel can stop
            // it.
            final AudioItem trackItem = gettingTrackInfo;
            if (trackItem != null) {
                if (trackItem.trackType.isLiveStream()) {
                    // If the stream's page failed to parse last time, just show the info we have.
                    boolean isNewUrl = isNewUrl(trackItem.uri);
                    // A stream whose uri equals lastBadUrl, or a null uri, skips the network and
                    // shows the info already on hand with empty stream metadata.
                    if (isNewUrl == false) {
                        showTrackInfo(trackItem, ShoutcastMetadata.empty());
                        break;
                    }

                    gettingTrackInfo = trackItem;

                    // Otherwise, we try to get the latest info from the stream's page.
                    MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio595882_StatusPageCallback(this, trackItem));
                    trackInfoTask = fetchTask;
                    // The status page task reports through Audio595882_StatusPageCallback, which
                    // is given this activity and the item.
                    fetchTask.execute(new String[] {trackItem.uri});
                    break;
                }

                gettingTrackInfo = trackItem;

                TrackInfoListener metadataListener = new Audio595882_TrackInfoCallback(this, trackItem);

                boolean isAssetTrack = trackItem.isAsset();
                if (isAssetTrack) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String filename = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets sit under the playlist's folder when it has one. For example,
                        // folder "music" with uri "a.mp3" opens "music/a.mp3", while a null or
                        // empty folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the fetch state is cleared and a runnable
                        // is posted that shows the info on hand for the item.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;

                        if (handler != null) {
                            handler.post(new Audio595882_ShowInfoRunnable(this, trackItem));
                        }
                    }
                    break;
                }

                StreamMetadataTask streamTask = new StreamMetadataTask(metadataListener);
                trackInfoTask = streamTask;
                // Any item that is neither a live stream nor an asset is read from its uri by
                // StreamMetadataTask.
                streamTask.execute(new String[] {trackItem.uri});
            }
            else {
                // No item to look up: the progress dialog is closed, saying that no track info came.
                if (handler != null) {
                    // A toast is posted telling the user that no track info could be fetched.
                    handler.post(new Audio595882_InfoFailedToast(this));
                }
            }
            break;
        }
        } // switch
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle and repeat modes.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        // The submenu entries for the saved shuffle and repeat modes are checked before each
        // display, so the menu tracks changes made by the indicator buttons.
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;
                MenuItem subItem = shuffleModeMenu.findItem(menuItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = repeatModeMenu.findItem(menuItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the ringtone actions that saveWithPermission passed as request
        // codes. Action 3 (alarm) maps to type 4, matching the types that getRingtoneTypeName
        // accepts.
        int type = -1;

        switch (requestCode) {
            case 1:
                // The sound is set only when the first result is granted; an empty result array,
                // which comes from a cancelled request, does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = 1;
                    setRingtone(pendingTrackIndex, type);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = 2;
                    setRingtone(pendingTrackIndex, type);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = 4;
                    setRingtone(pendingTrackIndex, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending action and row are cleared after any result, whatever its code.
        pendingRingtoneAction = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists come from the manager; a playlist built from resources needs
        // no reload here.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio595882_PlaylistManager.getStatus(this);
            // Existing comments describe the EXPANDED and SAVED cases; any other status, such as
            // still loading, causes no action.
            if (status == PlaylistStatus.EXPANDED) {
                // Expanded but not saved: expand (and save) the playlist again.
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist unless it is younger than one day.
                long maxAgeToSkipRefresh = 86400000L;
                loadPlaylistWithMaxAge(maxAgeToSkipRefresh);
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
        // Recorded when a configuration change keeps instance state; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A pending fetch item is saved only when present; on restore its presence reopens the
        // info flow through showingInfo.
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackInfo);
        }

        savedInstanceState.putString(LAST_BAD_7HTML_KEY, lastBadUrl);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read only while the dialog is open; otherwise the key is left out
        // and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_REFRESHABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is reread on each start.
        playerType = PodcastPreferences.getPodcastPlayerType(this);

        // Bind the audio player service.
        if (!serviceBound && !serviceBinding) {
            // Marked before binding, so a second onStart before onServiceConnected does not bind
            // again.
            serviceBinding = true;

            Intent intent = new Intent(
                "com.dev.app.pro.halim.hafize.audio.action.START",
                null,
                this,
                AudioService.class
            );
            intent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 go along with the bind.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The receivers are registered with LocalBroadcastManager, so they only get broadcasts
            // sent inside this app's process, and onReceive runs on the main thread.
            IntentFilter filter = new IntentFilter("com.dev.app.pro.halim.hafize.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.pro.halim.hafize.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.pro.halim.hafize.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.pro.halim.hafize.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.pro.halim.hafize.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio595882.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.pro.halim.hafize.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.pro.halim.hafize.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Playlist manager broadcasts use this activity's own action prefix, so another audio
            // screen's loads do not reach this receiver.
            IntentFilter filter = new IntentFilter("com.dev.app.pro.halim.hafize.Audio595882.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.pro.halim.hafize.Audio595882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.pro.halim.hafize.Audio595882.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.pro.halim.hafize.Audio595882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.pro.halim.hafize.Audio595882.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio595882.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.pro.halim.hafize.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dev.app.pro.halim.hafize.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dev.app.pro.halim.hafize.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Draws the current playback state with whatever service reference is set;
        // onServiceConnected redraws once binding completes.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // The playlist is saved only when the manager is not already saving or expanding it,
            // so two writes to the same file are not in flight together.
            if (Audio595882_PlaylistManager.isSavingOrExpanding(this) == false) {
                // Save playlist so activity starts from current playlist,
                // but make sure PlaylistManager isn't already persisting the playlist.
                savePlaylist();
            }
        }

        // The sync task is cancelled before unbinding because its background work reads the
        // services through this activity.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared together, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clear view caches.
        trackTitleView = null;
        // The view caches are cleared so the next setTrackTitle and refreshPlaybackUi look the
        // views up again.
        seekBar = null;

        // The spinner is taken down, and any deferred spinner request is dropped.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means the swatch has no background color; the strip keeps its color and only the icon
        // colors are refreshed.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void expandPlaylist() {
        // The expansion runs in the playlist manager service. The spinner shows until
        // PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives.
        Intent intent = new Intent(
            "com.dev.app.pro.halim.hafize.Audio595882.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio595882_PlaylistManager.class
        );

        // The seed playlist has the same id as the resource playlist built in onCreate and uses
        // the saved modes.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio595882/playlist_1030397_532887_595882";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The seed playlist has no tracks, only id, modes and owner. These match the resource-built
        // playlist in onCreate, so isSameAs keeps treating both as the same list.
        Audio595882_PlaylistManager.setLoadedPlaylist(builder.build());

        // The manager gets the resource array ids rather than the arrays, and reads the track
        // files, titles, descriptions and types itself.
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILES_RES_ID", R.array.Audio595882_track_files);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio595882_track_titles);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio595882_track_descriptions);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio595882_track_types);

        String saveFilename = "Audio595882_playlist.json";
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME", saveFilename);

        // Always save after expanding.
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Since saving after expanding is requested, PLAYLIST_EXPANDED handling does not call
        // savePlaylist.
        startService(intent);

        showRefreshProgress();
    }

    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        // Sends a LOAD for the saved playlist file with the given maximum age. The manager answers
        // with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
        Intent intent = new Intent(
            "com.dev.app.pro.halim.hafize.Audio595882.PlaylistManager.action.LOAD",
            null,
            Audio595882.this,
            Audio595882_PlaylistManager.class
        );
        String filename = "Audio595882_playlist.json";
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on each refresh, because onStop clears the cached one.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Controls are live only when the service holds this activity's playlist; otherwise
            // everything resets to the idle look.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    int duration = audioService.getDuration();
                    // The seek bar's range equals the track duration, so progress values are
                    // positions in the same units the service reports.
                    seekBar.setMax(duration);

                    // The title is taken from the service only when there is no title view yet, no
                    // status text, or the placeholder. This keeps an error or a newer title set by
                    // broadcasts, and playTrack nulls trackTitleView to force a fresh title.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    {
                        int currentPosition = audioService.getCurrentPosition();
                        String position;
                        // A position or duration of -1 shows as "0:00"; otherwise TimeFormatter
                        // formats the value.
                        if (currentPosition != -1) {
                            seekBar.setProgress(currentPosition);
                            position = TimeFormatter.formatTime(currentPosition);
                        }
                        else {
                            seekBar.setProgress(0);
                            position = "0:00";
                        }
                        setCurrentTime(position);
                    }

                    {
                        int totalTime = audioService.getDuration();
                        String time;
                        if (totalTime != -1) {
                            time = TimeFormatter.formatTime(totalTime);
                        }
                        else {
                            time = "0:00";
                        }
                        setTotalTime(time);
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // While playing, progressUpdater starts ticking once a second on the seek
                        // bar's message queue.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each refresh, so only the latest one is attached.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // setProgress calls from the updater and broadcasts also reach
                        // onProgressChanged with fromUser false; ignoring them keeps programmatic
                        // updates from turning into seeks.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    // The player is only moved when the service is on this
                                    // playlist, but the time label follows the drag either way.
                                    audioService.seekTo(progress);
                                }
                                String position = TimeFormatter.formatTime(progress);
                                setCurrentTime(position);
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

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // With no matching service, the controls reset to zero times, the no_track title
                // and no blink, and the rows are redrawn so no row looks active.
                updatePlayPauseButtons(false);

                // Reset title.
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // Reset list item UI accordingly.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The updater runs again only after a successful read while the service reports
            // playing. It stops once playback stops or onStop clears seekBar.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.formatTime(position);
                        setCurrentTime(time);
                    }
                    else {
                        // A -1 position is passed to setProgress, which keeps progress within the
                        // bar's range, so the bar shows 0.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setCurrentTime(String currentTime) {
        // The view is looked up once and cached; onStop does not clear this one.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            // The seek bar is looked up if onStop cleared it, then progress and the time label are
            // zeroed.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode;
        if (prefs != null) {
            // The mode is stored by enum name under "PLAYLIST_MODE", with SEQUENTIAL when nothing
            // is stored. Enum.valueOf throws for a stored name that matches no constant.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            mode = null;
        }

        // The playlist, then the service, then SEQUENTIAL are fallbacks used only when no
        // preferences object was returned.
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

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            // Repeat mode follows the same scheme under "REPEAT_MODE", with OFF when nothing is
            // stored.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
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

    private void showShuffleMode(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            // SEQUENTIAL is tinted with activeIconColor, which applyThemeColors makes the dimmed
            // color, while SHUFFLE uses the full defaultIconColor, so the icon brightens when
            // shuffle is on.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeIconColor;
                    break;

                case SHUFFLE:
                    color = defaultIconColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The local playlist is reshuffled when SHUFFLE is chosen; switching back to SEQUENTIAL
        // only changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getCurrentPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        // The service's playlist gets the same mode. It is reshuffled only if its order differs
        // from our playlist's, or always when there is no local playlist, which covers the case
        // where both fields point to one object that was just shuffled.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Don't shuffle the service's playlist twice if it is our playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        showShuffleMode(mode);

        // commit writes the mode synchronously, so getShuffleMode reads it back at once.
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

    private void showRepeatMode(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            // OFF uses the dimmed color and the plain repeat icon; ONE_TRACK and ALL_TRACKS use
            // the full color, with the repeat-one icon for ONE_TRACK.
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeIconColor;
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = defaultIconColor;
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    color = defaultIconColor;
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service, the local playlist, the indicator and the preferences are updated in that
        // order. A null service or playlist is skipped and the rest still change.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        showRepeatMode(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void refreshModeIndicators() {
        // The mode values are read from preferences, so the indicators also show the saved modes
        // before a playlist or service exists.
        showShuffleMode(getShuffleMode());
        showRepeatMode(getRepeatMode());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Only show the pause button when our playlist is the one playing.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        // Exactly one of play and pause is visible. Pause shows only when playing is reported and
        // the service is on this playlist.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is recorded even when the title view is missing, so the text is still saved
        // and restored.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void stopTitleBlink() {
        // Stopping the blink makes the current time visible, so it is never left hidden; nothing
        // happens before the time view exists.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        // The text is built as title, then artist, album and year in brackets, then the shareable
        // uri, all wrapped by listening_to. For example, title "Song", artist "A" and album "B"
        // give "Song (A, B)". With no title, the uri alone is used.
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;

                // Each of these can be null
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                // Brackets appear only when at least one detail exists; commas go only between
                // details that are present.
                if (hasArtist || hasAlbum || hasYear) {
                    String infoText = trackTitle + " (";

                    if (hasArtist) {
                        infoText += trackArtist;
                        if (hasAlbum)
                            infoText += ", " + trackAlbum;
                        if (hasYear)
                            infoText += ", " + trackYear;
                    }
                    else if (hasAlbum) {
                        infoText += trackAlbum;
                        if (hasYear)
                            infoText += ", " + trackYear;
                    }
                    else if (hasYear) {
                        infoText += trackYear;
                    }

                    trackTitle = infoText + ")";
                }

                // The uri is appended only for items whose hasShareableUri is true.
                if (item.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + item.uri;
                }

                nowPlayingText = trackTitle;
            }
            else {
                String audioFile = item.uri;
                if (audioFile != null && audioFile.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // The result is always passed through the listening_to format, even when the text is
        // empty.
        return getString(R.string.listening_to, nowPlayingText);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // If no telephony manager is returned, the device is treated as having a phone.
        if (tm == null) {
            return true;
       }

        // PHONE_TYPE_NONE, as on devices without a cellular radio, means no phone, which blocks
        // the ringtone action.
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Before API 23 (M), the write-settings permission is granted at install, so no check is
        // needed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? Settings.System.canWrite(this)
            : true;
    }

    // Checks if we have the correct permissions to save a ringtone file.
    // If we do, we save the ringtone file. Otherwise, we prompt for permission.
    private void saveWithPermission(int action, int position) {
        // Remember that we've initiated the ringtone setting process.
        pendingRingtoneAction = action;
        pendingTrackIndex = position;

        // This is the second permission step. The storage runtime permission is requested with the
        // ringtone action (1 to 3) as its request code, so onRequestPermissionsResult knows which
        // sound to set. When the permission is already held, the sound is set at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // When the system advises showing a rationale, a confirm dialog explains first; its OK
            // button requests the permission, and Cancel or dismissal drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show dialog explaining why we need to save music to the device.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(
                            Audio595882.this,
                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            pendingRingtoneAction);
                        break;

                    default:
                        // Reset action.
                        pendingRingtoneAction = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Reset action.
                    pendingRingtoneAction = -1;
                    pendingTrackIndex = -1;
                }
            });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    action);
            }
        }
        else {
            // Go ahead and create directory and file and set ringtone.
            switch (action) {
                // Actions map to ringtone types 1, 2 and 4, so alarm (action 3) becomes type 4. An
                // unknown action sets nothing but still clears the pending state.
                case 1:
                    setRingtone(pendingTrackIndex, 1); break;
                case 2:
                    setRingtone(pendingTrackIndex, 2); break;
                case 3:
                    setRingtone(pendingTrackIndex, 4); break;
                default:
                    break;
            }

            // Reset action.
            pendingRingtoneAction = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int ringtoneType, final int position) {
        // We need to wait for the user to return before we can set the ringtone.
        pendingRingtoneAction = ringtoneType;
        // The action and row are remembered before leaving for the settings screen, because
        // onActivityResult needs them to resume.
        pendingTrackIndex = position;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Requires "Modify system settings" special permission.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings page for this app directly; it must
                        // match the application's package.
                        Uri uri = Uri.parse("package:com.dev.app.pro.halim.hafize");
                        intent.setData(uri);

                        // The result comes back to onActivityResult under
                        // REQUEST_WRITE_RINGTONE_SETTINGS.
                        startActivityForResult(intent, REQUEST_WRITE_RINGTONE_SETTINGS);
                    }
                    break;

                    default:
                        // Reset action.
                        pendingRingtoneAction = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Reset action.
                pendingRingtoneAction = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            onClickListener,
            onCancelListener);
    }

    private void setRingtone(int position, int ringtoneType) {
        // Each check that fails shows its own toast: storage not mounted, no playlist, bad row, a
        // live stream, or a ringtone on a device without a phone.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                else {
                    item = null;
                }

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG)
                             .show();
                        return;
                    }

                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed without it.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                             .show();
                        return;
                    }

                    // The actual file work happens in SetRingtoneService, which is given the item,
                    // the playlist folder and the type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dev.app.pro.halim.hafize.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dev.app.pro.halim.hafize.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dev.app.pro.halim.hafize.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                     .show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                 .show();
            return;
        }

        Toast.makeText(this,
                       getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                       Toast.LENGTH_LONG)
             .show();
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created once with empty text and reused afterwards.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the button argument,
        // while Back or a tap outside goes to the cancel listener.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void applyThemeColors(int defaultColor) {
        // -1 means the color is taken from the toolbar theme. If the theme attribute is missing
        // (id 0), defaultIconColor keeps its current value.
        if (defaultColor == -1) {
            int toolbarThemeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                defaultColor = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                defaultIconColor = defaultColor;
            }
        }
        else {
            defaultIconColor = defaultColor;
        }

        {
            // activeIconColor starts equal to the default and becomes a dimmed version of it when
            // the toolbar theme is available.
            activeIconColor = defaultIconColor;
            int toolbarThemeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeIconColor = ThemeUtils.getDimmedIconColor(ThemeUtils.createThemedContext(this, toolbarThemeId), defaultIconColor);
            }
        }

        // The buttons and time texts get the full color, while the shuffle and repeat indicators
        // get the dimmed one until showShuffleMode and showRepeatMode retint them.
        int iconColor = defaultIconColor;

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(iconColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(iconColor);
        }
    }

    void showTrackInfo(final AudioItem item,
                               final ShoutcastMetadata metadata) {
        // The fetch state is cleared at once, and the dialog work is posted to the main thread
        // handler, since it touches dialogs and views.
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next request
                    // creates a new one.
                    removeDialog(3);

                    String trackTitle, shoutcast;

                    // Stream statistics are shown only for metadata other than the instance
                    // returned by empty(); for that instance, only the item's title and
                    // description appear.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String eol = System.getProperty("line.separator");

                        String title = metadata.getTitle();
                        // A non-empty stream title goes under the item title after a blank line.
                        // For example, "Live" and "Now" give "Live", an empty line, then "Now".
                        if (title.length() > 0) {
                            trackTitle = item.title + eol + eol + title;
                        }
                        else {
                            trackTitle = item.title;
                        }

                        String status;

                        // A non-zero status shows as online and zero as offline.
                        if (metadata.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        }
                        else {
                            status = getString(R.string.metadata_status_offline);
                        }

                        // The listener counts, peak, maximum and bitrate each go on their own line
                        // under the status.
                        String listeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
                        shoutcast = status + eol + listeners + eol + peak + eol + max + eol + bitrate;
                    }
                    else {
                        trackTitle = item.title;
                        shoutcast = "";
                    }

                    Audio595882.this.trackInfoTitle = trackTitle;
                    Audio595882.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this kind of result.
                    Audio595882.this.trackInfoArtist = "";
                    Audio595882.this.trackInfoAlbum = "";
                    Audio595882.this.trackInfoYear = "";
                    Audio595882.this.trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    Audio595882.this.showingTrackInfo = true;

                    // showDialog(2) runs onPrepareDialog, which fills the info view from the
                    // fields just set.
                    Audio595882.this.showDialog(2);

                    Audio595882.this.isNewUrl(item.uri);
                }
            });
        }
    }

    private boolean isNewUrl(String url) {
        // A null url counts as not new, so an item without a uri never starts a status page fetch.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * The path is the cached copy's full path (CacheItem.filePath). It is false without the service
     * or with a null or empty path.
     */
    private boolean isCachedFileAvailable(String path) {
        // In this class it is called from CacheSyncTask's background work, which keeps the file
        // existence check off the main thread.
        return audioCacheService != null
            && path != null
            && path.length() > 0
            && new File(path).exists();
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track if possible.
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Without a service or a new playlist, nothing is handed over. A service with no playlist
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getCurrentPlaylist();
            if (servicePlaylist != null) {
                Playlist.trace();
                // When the service holds exactly our current playlist, the index is not searched
                // and only the player state is copied. Otherwise a playlist with another identity
                // is left alone and the method returns.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int playListIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is reused only if it points at the item now playing;
                    // otherwise the playing item is searched for in the new playlist, first as an
                    // item and then by uri. For example, if the service is at index 2 and plays
                    // item X, the new playlist is set to 2; if that index is stale and X sits at 4
                    // in the new list, it is set to 4.
                    if (playListIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(playListIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            playListIndex = newPlaylist.indexOfItem(trackItem);
                            if (playListIndex == -1) {
                                playListIndex = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        }
                        else {
                            playListIndex = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(playListIndex)) {
                        newPlaylist.setCurrentIndex(playListIndex);
                    }
                }
                // The new playlist takes the service's player state, so list rows show the same
                // state after the swap.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // startTrackIndex is set to 0 right after the hand-over.
            audioService.setPlaylist(newPlaylist);
            // Cancel a track the player was waiting to play.
            audioService.startTrackIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Messages from the playlist manager arrive on the main thread. LOADED and EXPANDED
            // swap in the manager's playlist, NOT_LOADED starts an expansion, and an expansion
            // error hides the spinner.
            String action = intent.getAction();

            if ("com.dev.app.pro.halim.hafize.Audio595882.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Skip if audio service is alive and playing a different playlist.
                boolean isSameAsAudioService = true;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getCurrentPlaylist();
                    // Computed before the playlist is replaced: the service's playlist is compared
                    // with the old local one, and a service with no playlist counts as matching.
                    isSameAsAudioService = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio595882_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    // The saved modes are applied on top of whatever the loaded file held, so
                    // preferences win.
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // This is the first hand-over of the new playlist to the service; it keeps the
                    // service's current track where it can.
                    applyPlaylistToService(playlist);

                    refreshPlaylistView();
                    refreshModeIndicators();
                    // Saves the loaded playlist back with the modes now applied.
                    savePlaylist();

                    // Only when the service was on this playlist or had none is the new playlist
                    // set on it again, replacing the old instance.
                    if (isSameAsAudioService && audioService != null) {
                        audioService.setPlaylist(playlist);
                        // Cancel a track the player was waiting to play.
                        audioService.startTrackIndex = 0;
                    }

                    refreshPlaybackUi();

                    // If the service is paused on this playlist after the load, the time starts
                    // blinking, as in onServiceConnected.
                    if (audioService != null
                    &&  isPlayingCurrentPlaylist()
                    &&  audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        // Blink current time.
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.dev.app.pro.halim.hafize.Audio595882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, one is built by expanding the resource tracks.
                expandPlaylist();
            }
            else if ("com.dev.app.pro.halim.hafize.Audio595882.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Skip if audio service is alive and playing a different playlist.
                boolean isSameAsAudioService = true;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getCurrentPlaylist();
                    isSameAsAudioService = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio595882_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshPlaylistView();
                    refreshModeIndicators();

                    if (isSameAsAudioService && audioService != null) {
                        audioService.setPlaylist(playlist);
                        // Cancel a track the player was waiting to play.
                        audioService.startTrackIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager returns no playlist.
                hideRefreshProgress();
            }
            else if ("com.dev.app.pro.halim.hafize.Audio595882.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // no op
            }
            else if ("com.dev.app.pro.halim.hafize.Audio595882.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws for a status name that matches no PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                                hideRefreshProgress();
                            }
                            break;

                        case ERROR_LOADING:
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

    private void savePlaylist() {
        Intent intent = new Intent(
            "com.dev.app.pro.halim.hafize.Audio595882.PlaylistManager.action.SAVE",
            null,
            Audio595882.this,
            Audio595882_PlaylistManager.class
        );

        // The intent carries only the filename; the playlist is passed to the manager with
        // setLoadedPlaylist just before the service starts.
        String filename = "Audio595882_playlist.json";
        intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME", filename);

        Audio595882_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    private void savePlaybackState() {
        // Save the list position and playing track, if any.
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when no row is fully visible.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // These values go to the activity's own preferences file from getPreferences, not the
            // shared mode file from getPrefs.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // The player state is stored by name and the current track by index, which
                        // is -1 when none is selected.
                        String playerState = playlist.playerState.name();
                        editor.putString("playerState", playerState);
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on first use and afterwards only swapped to the new playlist, so
        // scroll state and listeners stay in place.
        if (recyclerView.getAdapter() == null) {
            int listItemViewId = R.layout.audio_list_row_audio595882;
            Context context = this;
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    context,
                    this, // click listener
                    this, // context menu listener
                    playlist,
                    listItemViewId
                )
            );
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The cache is synced each time a playlist is shown, so cache states match the new rows.
        syncCache();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // The list scrolls back to the row saved by savePlaybackState, or to the top when
                // none was saved.
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Pending auto-play is handled only when both the playlist and the service exist;
        // otherwise it waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so it does not interrupt playback already running on this list. Either
                // way the request is used up.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                // Only play if the service is stopped, or paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending start, the method returns here and leaves startPlaybackPending
                // untouched.
                if (!startPlaybackPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                // Only play if the service is stopped, or paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Reconciles the cache service's entries for this playlist (CacheSyncTask), once both are here.
     */
    private void syncCache() {
        if (audioCacheService != null && playlist != null) {
            // A running sync is cancelled first; its loop stops at its next isCancelled check and
            // its result is not used.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and the services through its owner while it works in the
            // background.
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The current index is set even without a service, so the row is highlighted and a
            // later Play starts here.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is looked up through the adapter, which shows the same playlist; without an
        // item or a service, nothing plays.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            // The service gets this playlist with any queued start cleared and auto-play off
            // before the PLAY intent names the index.
            audioService.setPlaylist(playlist);
            // Cancel a track the player was waiting to play.
            audioService.startTrackIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass()
            );
            intent.putExtra("com.dev.app.pro.halim.hafize.extra.TRACK_INDEX", index);
            startService(intent);

            // Reset the UI.
            trackTitleView = null;

            // When the service is not bound yet, the same PLAY intent is used to bind, and
            // onServiceConnected redraws once the bind completes.
            if (serviceBound == false) {
                serviceBinding = true;
                // The service connection will update the UI once bound.
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Compares playlist identity only; the service may be paused or stopped while this is
        // true.
        return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so a second audio screen's playback
            // does not change these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dev.app.pro.halim.hafize.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.STATE");
                int extraPlayerType = intent.getIntExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the state extra is missing or names no PlayerState.
                AudioService.PlayerState playbackState = AudioService.PlayerState.valueOf(playbackStateName);
                switch (playbackState) {
                    // Playing redraws the whole control strip, which also restarts the progress
                    // ticker, and stops the blink.
                    case Playing: {
                            Audio595882.this.refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Blink current time.
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    // Preparing shows the new title and the pause button and zeroes the progress
                    // before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        // Reset progress.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Reset title.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Stopping blanks the title unless it already shows the no_track
                            // placeholder.
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                } // switch

                // In all cases, update status.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The rows are redrawn after every state change, so the adapter can show the new
                // state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dev.app.pro.halim.hafize.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and the time label; before refreshPlaybackUi has
                // cached a bar, they are ignored.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.dev.app.pro.halim.hafize.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    String time = TimeFormatter.formatTime(currentPosition);
                    setCurrentTime(time);
                }
            }
            else if ("com.dev.app.pro.halim.hafize.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. While the service is stopped, a real title
                // is blanked unless the placeholder is already showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.dev.app.pro.halim.hafize.broadcast.TRACK_CHANGED".equals(action)) {
                // no op
            }
            else if ("com.dev.app.pro.halim.hafize.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text; an error without a message changes
                // nothing.
                String error = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.ERROR_MESSAGE");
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

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int stringId = -1;

        // Type 1 is a ringtone, 2 a notification sound and 4 an alarm sound; any other value
        // throws IllegalArgumentException.
        switch (ringtoneType) {
            case 1:
                stringId = R.string.ringtone;
                break;

            case 2:
                stringId = R.string.notification_sound;
                break;

            case 4:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    private SharedPreferences getPrefs() {
        // A named private preferences file that holds the shuffle and repeat modes; any screen
        // that opens the same name shares these values.
        SharedPreferences prefs = getSharedPreferences("com.dev.app.pro.halim.hafize.AudioActivity", Context.MODE_PRIVATE);

        return prefs;
    }

    private void showRefreshProgress() {
        // Before the refresh item exists, the request is only remembered; onCreateOptionsMenu
        // applies it.
        if (refreshMenuItem == null) {
            progressWhenReady = true;
        }
        else {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            progressWhenReady = false;
        }
    }

    /**
     * The spinner is taken down if present, and any deferred request is always dropped.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressWhenReady = false;
    }

    // Brings the cache state of each playlist item in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute; every field the background work uses is read through
         * it.
         */
        Audio595882 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The loop bounds use the owner's live playlist, so a playlist swapped during a sync
            // is only caught by the next sync.
            Playlist ownerPlaylist = owner.playlist;
            boolean didSync = false;

            if (ownerPlaylist != null && owner.audioCacheService != null) {
                // Cached files count as present only when on-demand caching is enabled; the
                // auto-download setting decides whether queued items are fetched.
                boolean shouldCacheOndemand = AudioPrefs.isCacheEnabled();
                boolean shouldCacheLive = AudioPrefs.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // With a bound service, playback state is also synced; without one, only the
                    // retained and downloaded flags are checked.
                    boolean ownsPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getCurrentPlaylist());

                    // When the service is on another playlist, the empty item stands in for the
                    // playing item, so no row matches it.
                    AudioItem playingItem = ownsPlaylist ?
                        owner.audioService.getCurrentItem() :
                        AudioItem.empty();

                    int playlistLen = owner.playlist.size();
                    for (int i = 0; i < playlistLen && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemFilename = item.uri;
                            boolean itemMatchesPlayingMedia = item.isSameTrack(playingItem);

                            // Only items the cache knows about are checked against the disk.
                            if (owner.audioCacheService.isAvailable(itemFilename)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemFilename);

                                // A retained entry whose file is missing, or whose file counts as
                                // absent because caching is off, loses its retained mark.
                                if (cacheItem.retained) {
                                    boolean fileExists = shouldCacheOndemand ?
                                        owner.isCachedFileAvailable(cacheItem.filePath) :
                                        false;
                                    if (!fileExists) {
                                        owner.audioCacheService.setRetained(itemFilename, false);
                                        didSync = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry that is not retained becomes retained if
                                    // its file exists, or goes back to NONE if it does not.
                                    boolean fileExists = shouldCacheOndemand ?
                                        owner.isCachedFileAvailable(cacheItem.filePath) :
                                        false;
                                    if (!fileExists) {
                                        owner.audioCacheService.setStatus(itemFilename, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        owner.audioCacheService.setRetained(itemFilename, true);
                                    }
                                    didSync = true;
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // With auto-download on, QUEUED remote items that are not live
                                // streams are enqueued again.
                                boolean isLiveMedia = shouldCacheLive && cacheItemState == CacheItem.CacheState.QUEUED;
                                // Entries still marked playing or streaming that are not the
                                // current item of this playlist are reset to STOPPED.
                                boolean isPlaying = cacheItemState == CacheItem.CacheState.PLAYING ||
                                    cacheItemState == CacheItem.CacheState.STREAMING;
                                if (isLiveMedia) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        owner.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if (isPlaying) {
                                    if (!ownsPlaylist || !itemMatchesPlayingMedia) {
                                        owner.audioCacheService.setStatus(itemFilename, CacheItem.CacheState.STOPPED);
                                        didSync = true;
                                    }
                                }
                            } // if cached

                            // If this is the playing item, show its playback state.
                            if (ownsPlaylist && itemMatchesPlayingMedia) {
                                // The current item's entry shows STREAMING, PLAYING or PAUSED to
                                // match the service; a stopped service leaves it as it is.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(itemFilename,
                                            CacheItem.CacheState.STREAMING);
                                        didSync = true;
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(itemFilename,
                                            CacheItem.CacheState.PLAYING);
                                        didSync = true;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(itemFilename,
                                        CacheItem.CacheState.PAUSED);
                                    didSync = true;
                                }
                            }
                        }
                    } /* for */
                } // if
                else {
                    // Without a service, only the retained and downloaded checks run; playback
                    // marks are not touched.
                    int playlistLen = owner.playlist.size();
                    for (int i = 0; i < playlistLen && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemFilename = item.uri;

                            if (owner.audioCacheService.isAvailable(itemFilename)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemFilename);

                                if (cacheItem.retained) {
                                    boolean fileExists = shouldCacheOndemand ?
                                        owner.isCachedFileAvailable(cacheItem.filePath) :
                                        false;
                                    if (!fileExists) {
                                        owner.audioCacheService.setRetained(itemFilename, false);
                                        didSync = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = shouldCacheOndemand ?
                                        owner.isCachedFileAvailable(cacheItem.filePath) :
                                        false;
                                    if (!fileExists) {
                                        owner.audioCacheService.setStatus(itemFilename, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        owner.audioCacheService.setRetained(itemFilename, true);
                                    }
                                    didSync = true;
                                }
                            } // if cached
                        }
                    } /* for */
                } // else
            }

            // The result reports whether any cache entry changed, which decides whether
            // onPostExecute redraws.
            return new Boolean(didSync);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean didSync = (Boolean) result;
            // This runs on the main thread. Rows are redrawn only when something changed, the task
            // was not cancelled, and the list view still exists.
            if (!isCancelled() && didSync && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
