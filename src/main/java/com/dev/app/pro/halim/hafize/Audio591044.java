/*
 * Shows one fixed playlist of audio tracks in a RecyclerView under transport controls (play,
 * pause, previous, next, shuffle, repeat, seek bar) and drives playback by binding to AudioService
 * and sending it intents. The playlist is built straight from four resource arrays, or, when those
 * arrays hold expandable tracks, it is loaded or expanded by the Audio591044_PlaylistManager
 * service, which answers with local broadcasts that PlaylistManagerReceiver applies. Player events
 * come back through AudioServiceReceiver and update the seek bar, time labels, title and
 * play/pause buttons. CacheSyncTask brings AudioCacheService's entries in line with the playlist
 * whenever both are present. Services are bound and receivers registered in onStart and released
 * in onStop, so audioService and audioCacheService can be null at almost any point and nearly
 * every method checks them first. Shuffle and repeat modes live in shared preferences and are
 * copied into both the local and the service's playlist.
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
 * Audio591044 Activity class
 */
public class Audio591044 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so all instances share it; isParentReachable passes it this activity and the
	 * "material" key.
	 */
	private static AndromoActivity.AndromoParentChecker parentChecker = new AndromoActivity.AndromoParentChecker();
	/**
	 * Background colour received in onToolbarSwatchReady and painted onto the music_controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, saved and restored with the instance. Several paths
	 * compare it with the no_track string to decide whether the title may be overwritten.
	 */
	private String statusText;
	/**
	 * Obtained from the binder in onServiceConnected. It is cleared only in onDestroy, not on
	 * disconnect or unbind, so a non-null value does not prove the binding is still live.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The cache reconcile currently running, if any. syncCache cancels the previous one before
	 * starting another, and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Content view of dialog 2, inflated once in onCreateDialog. onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo* fields hold what dialog 2 displays. showTrackInfo fills them, onPrepareDialog
	 * shows them, and they survive recreation through the saved-instance bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched for dialog 3. Saved as "GettingTrackInfo", so a recreated
	 * activity resumes the fetch when dialog 3 is prepared again.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task for pendingItem; cancelled when dialog 3 is cancelled or the activity
	 * is destroyed.
	 */
	MetadataTask infoTask;
	/**
	 * isNewUrl refuses a live-stream fetch whose uri equals this value. It is volatile, so a write
	 * from another thread is seen here.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the track arrays contain expandable entries. The playlist then comes from
	 * Audio591044_PlaylistManager rather than being built directly in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refresh or service connection starts track 0. onCreate sets it to false,
	 * and the paths that consume it reset it.
	 */
	private boolean shouldRefreshPlaylist;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
	 * applies it once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh action in the options menu; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheController cacheListener;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * String resource id of the app name, used as share text when nothing better exists; -1 means
	 * not looked up yet.
	 */
	int sourceLabelId = -1;
	/**
	 * While a set-as request waits on a permission, this holds the action type (1 ringtone, 2
	 * notification, 3 alarm), and pendingTypeCode below holds the track index. Both return to -1
	 * once the flow ends either way.
	 */
	private int permissionRequestCode = -1;
	private int pendingTypeCode = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting icon tints; applyColors replaces both once the theme colours are known.
	 */
	private int normalColor = -536870913;
	private int activeColor = -536870913;
	/**
	 * serviceBound follows the player connection. serviceBindRequested stops onStart from calling
	 * bindService a second time while an earlier bind has not yet connected.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * Current phase of the blink, true while the time label is hidden.
	 */
	private boolean currentTimeHidden = false;
	/**
	 * Created on the thread that constructs the activity, which is the main thread, so runnables
	 * posted here run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is played
	 * once, by whichever of onServiceConnected or refreshList gets a playlist and a service first.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is a ServiceBinder whose serviceReference yields the AudioService
			// instance; from here calls go straight to the object instead of through intents.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateControls();
			// Restarts the blinking time label when the player is already paused on this playlist,
			// so a returning user sees the paused state.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}
			// Reconciles the two playlists. If the service holds the same playlist, the activity
			// adopts the service's object so index and state are shared. If the service holds none
			// or an empty one, this playlist is handed over without autoplay. If it holds a
			// different non-empty playlist, nothing is changed here.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getCurrentPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// A play the player has pending for a playlist it asked for is cancelled.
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
				// A pending auto-play index wins over a refresh request. Example: the intent
				// carried AutoPlayTrack 3, so track 3 starts and both flags are cleared.
				// Otherwise, with shouldRefreshPlaylist set, track 0 starts.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					shouldRefreshPlaylist = false;
				} else if (shouldRefreshPlaylist) {
					playTrack(0);
					shouldRefreshPlaylist = false;
				}
			}
			// Icons follow the stored preferences, which getShuffleMode and getRepeatMode read
			// first.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag drops; audioService keeps its reference, as noted on the field.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Once connected, the cache service is pointed at the shared "audio_cache.dat", then
			// this activity's own cache file is merged in. syncCache runs only after both calls,
			// so the reconcile sees the result of both.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio591044_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Any cache listener is dropped together with the connection.
			cacheListener = null;
		}
	};
	// Toggles the current time label while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips visibility. INVISIBLE, unlike GONE, keeps the label's space, so the
			// neighbouring controls do not shift while it blinks.
			if (currentTimeView != null) {
				if (currentTimeHidden) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				currentTimeHidden = !currentTimeHidden;
			}
		}
	});
	/**
	 * Polls the player once a second. It reposts itself only while isPlaying is true, so it stops
	 * by itself on pause or stop; updateControls restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 means the player has no position yet; the label then reads "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio591044.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Reconciles cache entries for every playlist track off the UI thread. It reads the owning
	 * activity's fields directly, so the activity field must be set before execute, as syncCache
	 * does. The result is a Boolean telling onPostExecute whether any entry changed and the rows
	 * need redrawing.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		Audio591044 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Work happens only when both a playlist and the cache service exist; otherwise false
			// is returned and nothing is redrawn.
			Playlist localPlaylist = this.activity.playlist;
			boolean changed = false;
			if ((localPlaylist != null) && (this.activity.audioCacheService != null)) {
				boolean cacheEnabled = AudioPrefs.isCacheEnabled();
				boolean downloadEnabled = AudioPrefs.isAutoDownloadEnabled();
				// With a player present, the loop also writes the live play state of the current
				// track and clears stale play marks. Without one, only the retained and downloaded
				// states are checked.
				if (this.activity.audioService != null) {
					boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getCurrentPlaylist());
					// When the player is on another playlist, every row is compared with
					// AudioItem.empty() instead of the player's item; isCurrent is only acted on
					// together with playingThisPlaylist.
					AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();
					// The cancellation check on each pass lets a newer syncCache or onStop stop
					// the loop early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameTrack(currentItem);
							if (this.activity.audioCacheService.isAvailable(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
								// A retained entry loses that flag when caching is off or its file
								// is gone. Example: retained, cache enabled, file deleted, so
								// setRetained(uri, false) and the rows redraw.
								if (cacheItem.retained) {
									if (!(cacheEnabled && this.activity.cachedFileExists(cacheItem.filePath))) {
										this.activity.audioCacheService.setRetained(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && this.activity.cachedFileExists(cacheItem.filePath)) {
										this.activity.audioCacheService.setRetained(uri, true);
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// The state was read before any setStatus above, so a queued or
								// playing decision uses the entry's state as it was on entry to
								// this pass.
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries are handed to the download queue only when
								// auto-download is on and the track is remote and not a live
								// stream.
								if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
										this.activity.audioCacheService.enqueueDownload(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track gets STREAMING, PLAYING or PAUSED from the player.
							// When the player is neither playing nor paused, continue leaves its
							// mark untouched and changed is not set for it.
							if (playingThisPlaylist && isCurrent) {
								CacheItem.CacheState playState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								this.activity.audioCacheService.setStatus(uri, playState);
								changed = true;
							}
						}
					}
				} else {
					// Player-less branch: the same retained and downloaded rules as above, with
					// continue skipping entries that need no change so they do not set changed.
					int count = this.activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (this.activity.audioCacheService.isAvailable(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.retained) {
									if (cacheEnabled && this.activity.cachedFileExists(cacheItem.filePath)) {
										continue;
									}
									this.activity.audioCacheService.setRetained(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && this.activity.cachedFileExists(cacheItem.filePath)) {
										this.activity.audioCacheService.setRetained(uri, true);
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows redraw only when something changed and the list still exists.
			if ((!isCancelled()) && (changed.booleanValue()) && (this.activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Applies the playlist manager's answers to loadPlaylist and expandPlaylist: a loaded or
	 * expanded playlist replaces the current one, a failed load triggers an expansion, and an
	 * expansion error hides the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dev.app.pro.halim.hafize.Audio591044.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is swapped, so it compares against the old one:
				// true when the service has no playlist or is on this same playlist, and then the
				// service is given the new object below.
				boolean restartPlaying = audioService != null && (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSamePlaylist(playlist));
				// Modes are read from preferences before the swap, so the user's stored choice
				// overrides whatever modes the loaded file carried.
				Playlist.RepeatMode storedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode storedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio591044_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = storedRepeatMode;
					playlist.shuffleMode = storedShuffleMode;
					// Keeps the service's current track aligned with the new object before the
					// list shows it.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is written back. The EXPANDED branch below does not do
					// this because the EXPAND request already sets SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (restartPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startTrackIndex = 0;
					}
					updateControls();
					// As on connect, a player paused on this playlist makes the time label blink.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			// When the manager reports that it could not load a playlist, one is built fresh by
			// expansion, which shows the spinner until PLAYLIST_EXPANDED or ERROR arrives.
			if ("com.dev.app.pro.halim.hafize.Audio591044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.dev.app.pro.halim.hafize.Audio591044.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean restartPlaying = audioService != null && (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode storedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode storedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio591044_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = storedRepeatMode;
					playlist.shuffleMode = storedShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (restartPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startTrackIndex = 0;
					}
				}
				// Stops the spinner that expandPlaylist put on the refresh item, even when no
				// playlist came back.
				hideRefreshItem();
				return;
			}
			// Only the ERROR action passes this test; PLAYLIST_SAVED falls through with nothing
			// done. The status extra must name a PlaylistStatus constant, since valueOf throws on
			// any other text, and only ERROR_EXPANDING has a visible effect.
			if (!"com.dev.app.pro.halim.hafize.Audio591044.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dev.app.pro.halim.hafize.Audio591044.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshItem();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	/**
	 * Mirrors player broadcasts onto the controls, but only while the player is on this activity's
	 * playlist; broadcasts about another playlist are dropped by the first check.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.dev.app.pro.halim.hafize.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.STATE");
					intent.getIntExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
					// The STATE extra must be present and name a PlayerState constant;
					// Enum.valueOf throws on null or on an unknown name.
					AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
					switch (playerState) {
						// While preparing, the pause button is already shown and the progress is
						// reset to zero, so a new track starts from "0:00".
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
							// seekBar is nulled in onStop, so it is looked up again before being
							// reset.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							stopBlinking();
							// Clears the title after a stop unless it already reads the no_track
							// text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateControls();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					// Every state change redraws the rows, whose display can depend on the player
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.dev.app.pro.halim.hafize.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio591044.this.seekBar != null) {
						// A missing position extra reads as 0, giving "0:00".
						int position = intent.getIntExtra("com.dev.app.pro.halim.hafize.extra.SEEK_POSITION", 0);
						Audio591044.this.seekBar.setProgress(position);
						Audio591044.this.setCurrentTime(TimeFormatter.formatTime(position));
					}
				} else if ("com.dev.app.pro.halim.hafize.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.NOW_PLAYING_TEXT");
					// Empty text shows the no_track string. Non-empty text is blanked while the
					// player is stopped and the title is not already no_track, which keeps a
					// stopped player from showing a stale name.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = Audio591044.this.getString(com.dev.app.pro.halim.hafize.R.string.no_track);
					} else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && Audio591044.this.statusText != null && !Audio591044.this.statusText.equals(Audio591044.this.getString(com.dev.app.pro.halim.hafize.R.string.no_track))) {
						nowPlayingText = "";
					}
					Audio591044.this.setTrackTitle(nowPlayingText);
				} else {
					// TRACK_CHANGED needs no handling here; an ERROR broadcast shows its message
					// in the title line when one is supplied.
					boolean trackChanged = "com.dev.app.pro.halim.hafize.broadcast.TRACK_CHANGED".equals(action);
					if (!trackChanged && "com.dev.app.pro.halim.hafize.broadcast.ERROR".equals(action)) {
						String statusText = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.ERROR_MESSAGE");
						if (statusText != null) {
							Audio591044.this.setTrackTitle(statusText);
						}
					}
				}
			}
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Builds the share text for one item. Example: title "Song", artist "A", no album, year
	 * "C" gives "Song (A, C)", followed by a space and the uri when the uri is shareable. With no
	 * title only the uri is used. The result is always passed through the listening_to format,
	 * even when empty.
	 */
	private String buildNowPlayingText(AudioItem currentTrackItem) {
		boolean hasArtist, hasAlbum, hasYear;
		String nowPlayingText = "";
		if (currentTrackItem != null) {
			String currentTrackTitle = currentTrackItem.title;
			if (currentTrackTitle != null && currentTrackTitle.length() > 0) {
				String currentTrackArtist = currentTrackItem.artist;
				String currentTrackAlbum = currentTrackItem.album;
				String currentTrackYear = currentTrackItem.year;
				hasArtist = currentTrackArtist != null && currentTrackArtist.length() > 0;
				hasAlbum = currentTrackAlbum != null && currentTrackAlbum.length() > 0;
				hasYear = currentTrackYear != null && currentTrackYear.length() > 0;
				// A further example beside the method comment: no artist, album "B", year "C"
				// gives "Song (B, C)"; only the year gives "Song (C)".
				if (hasArtist || hasAlbum || hasYear) {
					String details = currentTrackTitle + " (";
					if (hasArtist) {
						details += currentTrackArtist;
						if (hasAlbum) {
							details += ", " + currentTrackAlbum;
						}
						if (hasYear) {
							details += ", " + currentTrackYear;
						}
					} else if (hasAlbum) {
						details += currentTrackAlbum;
						if (hasYear) {
							details += ", " + currentTrackYear;
						}
					} else if (hasYear) {
						details += currentTrackYear;
					}
					currentTrackTitle = details + ")";
				}
				nowPlayingText = currentTrackTitle;
				if (currentTrackItem.hasShareableUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += currentTrackItem.uri;
				}
			} else {
				String currentTrackFilename = currentTrackItem.uri;
				if (currentTrackFilename != null && currentTrackFilename.length() > 0) {
					nowPlayingText = currentTrackItem.uri;
				}
			}
		}
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	/**
	 * First step of setting a track as a sound; the track index and type are stored first so the
	 * rationale dialog and onRequestPermissionsResult can finish the job. Types 1, 2 and 3 map to
	 * ringtone types 1, 2 and 4, which getSetAsLabel names ringtone, notification sound and alarm
	 * sound.
	 */
	private void setAsWithPermission(int type, int trackIndex) {
		this.permissionRequestCode = type;
		this.pendingTypeCode = trackIndex;
		// A result of 0 is PackageManager.PERMISSION_GRANTED, so the action runs at once and the
		// pending state is cleared.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
			switch (type) {
			case 1:
				setAsRingtone(trackIndex, 1);
				break;
			case 2:
				setAsRingtone(trackIndex, 2);
				break;
			case 3:
				setAsRingtone(trackIndex, 4);
				break;
			default:
				break;
			}
			this.permissionRequestCode = -1;
			this.pendingTypeCode = -1;
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
			showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int buttonId) {
					// -2 is the negative button and -1 the positive one. The positive button asks
					// for the permission with the type as request code, so
					// onRequestPermissionsResult can tell which action to run.
					switch (buttonId) {
					case -2:
						Audio591044.this.permissionRequestCode = -1;
						Audio591044.this.pendingTypeCode = -1;
						break;
					case -1:
						ActivityCompat.requestPermissions(Audio591044.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio591044.this.permissionRequestCode);
						break;
					default:
						Audio591044.this.permissionRequestCode = -1;
						Audio591044.this.pendingTypeCode = -1;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					Audio591044.this.permissionRequestCode = -1;
					Audio591044.this.pendingTypeCode = -1;
				}
			});
		} else {
			// Without a rationale, the request goes out directly, again with the type as request
			// code.
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
		}
	}

	/**
	 * Asks the playlist manager to read "Audio591044_playlist.json", accepting a saved copy no
	 * older than maxAge milliseconds. The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent playlistIntent = new Intent("com.dev.app.pro.halim.hafize.Audio591044.PlaylistManager.action.LOAD", null, Audio591044.this, Audio591044_PlaylistManager.class);
		playlistIntent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME", "Audio591044_playlist.json");
		playlistIntent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistIntent);
	}

	/**
	 * Hands a replacement playlist to the player while keeping the player on the track it holds.
	 * If the player is on a different playlist, nothing changes. Otherwise the player's current
	 * item is found in the new list and made current there, the player state is copied across, and
	 * the new object replaces the service's copy.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getCurrentPlaylist();
			if (servicePlaylist != null) {
				Playlist.trace();
				// When the service copy already equals this playlist, no index search is needed
				// and only the player state is carried over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The old index is reused as it stands only when it still names the player's
					// current item in the service copy. Otherwise the item is looked up in the new
					// list, first as an item and then by uri. Example: the player is on a track
					// that sits at index 6 of the new list, so the new list's index becomes 6.
					int playlistIndex = servicePlaylist.getCurrentIndex();
					if (playlistIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
						AudioItem serviceAudioItem = audioService.getCurrentItem();
						if (serviceAudioItem != null) {
							playlistIndex = newPlaylist.indexOfItem(serviceAudioItem);
							if (playlistIndex == -1) {
								playlistIndex = newPlaylist.indexOfUri(serviceAudioItem.uri);
							}
						} else {
							playlistIndex = -1;
						}
					}
					// An index that was not found (-1) leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(playlistIndex)) {
						newPlaylist.setCurrentIndex(playlistIndex);
					}
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startTrackIndex = 0;
		}
	}

	/**
	 * Needs the cache service, a non-empty path and an existing file; any missing part gives
	 * false.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(path).exists();
	}

	@Override
	public final void onPlaylistItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(com.dev.app.pro.halim.hafize.R.string.Audio591044_activity_title);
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
		return getResources().getStringArray(com.dev.app.pro.halim.hafize.R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return Audio591044.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code showWriteSettingsDialog uses for the system write-settings
		// screen. On return, the permission is checked again; if it was granted and a set-as
		// request is pending, the storage-permission step follows, otherwise the pending request
		// is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.permissionRequestCode != -1 && this.pendingTypeCode != -1) {
					setAsWithPermission(this.permissionRequestCode, this.pendingTypeCode);
				}
			} else {
				this.permissionRequestCode = -1;
				this.pendingTypeCode = -1;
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
		if (v == null) return;
		switch (v.getId()) {
		// Play hands the local playlist to the player and starts it at the playlist's current
		// index, or 0 without a playlist.
		case com.dev.app.pro.halim.hafize.R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startTrackIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dev.app.pro.halim.hafize.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case com.dev.app.pro.halim.hafize.R.id.pause:
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case com.dev.app.pro.halim.hafize.R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		// Previous and next go through the player only when it is on this playlist. Otherwise only
		// the local cursor moves and the rows redraw, so the selection changes without starting
		// playback.
		case com.dev.app.pro.halim.hafize.R.id.prev:
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, com.dev.app.pro.halim.hafize.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case com.dev.app.pro.halim.hafize.R.id.next:
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, com.dev.app.pro.halim.hafize.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		// The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
		case com.dev.app.pro.halim.hafize.R.id.indicator_shuffle:
			Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
			if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.dev.app.pro.halim.hafize.R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.dev.app.pro.halim.hafize.R.string.audio_shuffle_is_off));
			}
			break;
		case com.dev.app.pro.halim.hafize.R.id.indicator_repeat:
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			Playlist.RepeatMode currentRepeatMode = getRepeatMode();
			switch (currentRepeatMode) {
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(com.dev.app.pro.halim.hafize.R.string.repeat_is_off));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.dev.app.pro.halim.hafize.R.string.repeating_all_songs));
				break;
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.dev.app.pro.halim.hafize.R.string.repeating_current_song));
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Each context item carries the track index as its item id and the action as its group id,
		// as set up in onCreateItemContextMenu. An id of -1 means the item does not belong to a
		// track.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId != 6) { // group 6 shows the track info dialog
			Intent intent = null;
			// Every case that breaks still returns true at the end, so the menu item counts as
			// handled even when nothing was done.
			switch (groupId) {
			case 1:
				// Setting a sound needs two grants in turn. When WRITE_SETTINGS is missing, the
				// user is first sent to the system screen, and onActivityResult resumes with
				// setAsWithPermission for the storage permission.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAsWithPermission(1, trackIndex);
						return true;
					}
					showWriteSettingsDialog(1, trackIndex);
					return true;
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsWithPermission(2, trackIndex);
						return true;
					}
					showWriteSettingsDialog(2, trackIndex);
					return true;
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsWithPermission(3, trackIndex);
						return true;
					}
					showWriteSettingsDialog(3, trackIndex);
					return true;
				}
				break;
			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String nowPlayingText = buildNowPlayingText(audioItem);
							// A share falls back to the app-name text only when the built text is
							// empty.
							String shareText = nowPlayingText.length() == 0
									? getString(R.string.listening_to, AppNames.getAppName(this, sourceLabelId)) : nowPlayingText;
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, com.dev.app.pro.halim.hafize.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, com.dev.app.pro.halim.hafize.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			// Downloads a remote, non-live track and then plays it. A PendingIntent starts
			// AudioService with PLAY for this index and playlist id and carries a second
			// PendingIntent that reloads the playlist file. The cache service, bound or reached by
			// intent, fires it after downloading.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
						int requestCode = PendingIdGenerator.nextId();
						Playlist currentPlaylist = playlist;
						String audioTitle = audioItem.title;
						Intent playIntent = new Intent("com.dev.app.pro.halim.hafize.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYLIST_MANAGER_PREFIX", Audio591044_PlaylistManager.getActionPrefix());
						if (audioTitle != null && !audioTitle.isEmpty()) {
							playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.TITLE", audioTitle);
						}
						Intent plmIntent = Audio591044_PlaylistManager.createLoadIntent(this, "Audio591044_playlist.json");
						// PendingIntents with equal intents and the same request code are merged
						// and their extras are not compared. Each one therefore gets a fresh id
						// from PendingIdGenerator, so that its extras survive.
						playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIdGenerator.nextId(), plmIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								intent = new Intent("com.dev.app.pro.halim.hafize.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY", true);
								intent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, com.dev.app.pro.halim.hafize.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			// Queues a download without autoplay, either on the bound cache service or through a
			// DOWNLOAD intent with AUTOPLAY false.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.uri);
							return true;
						}
						intent = new Intent("com.dev.app.pro.halim.hafize.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;
			// Cancelling a download needs the bound cache service; without it nothing is sent.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop act only when the chosen row is the player's current track in this
			// playlist; the player's start index and autoplay are cleared before the intent goes
			// out.
			case 16:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startTrackIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startTrackIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			// Resets the saved playback position to 0. For the player's current track the live
			// player also seeks to 0; for any other track only the cache service's stored position
			// is reset, which needs the bound cache service.
			case 18:
				if (audioService != null && playlist != null) {
					boolean positionReset = false;
					if (playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startTrackIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getItemUri(trackIndex), 0);
						}
						positionReset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getItemUri(trackIndex), 0);
						positionReset = true;
					}
					if (positionReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			// Deletes the cached file, on the bound cache service or through a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
							return true;
						}
						intent = new Intent("com.dev.app.pro.halim.hafize.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", audioItem.uri);
						startService(intent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		} else {
			// Group 6 records the track and shows dialog 3. onPrepareDialog then starts the
			// metadata fetch, and showTrackInfo later replaces dialog 3 with dialog 2.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					audioItem.trackType.isLiveStream();
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the controls are inflated and wired before anything reads them, and the
		// recycler is set up before refreshList or the restored state can use it.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.dev.app.pro.halim.hafize.R.string.Audio591044_activity_title);
		boolean restoreShowingTrackInfo = false;
		ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id it has in music_controls.
			// onToolbarSwatchReady looks up R.id.music_controls to colour it.
			musicStub.setInflatedId(-1);
			View layoutView = musicStub.inflate();
			if (layoutView == null) {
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
		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (sourceLabelId == -1) {
			sourceLabelId = AppNames.getAppNameResId(this);
		}
		// Restores the track-info dialog data and the flags that shape the refresh action. A
		// pending fetch counts as showing info, which matters for maxAge below.
		if (savedInstanceState != null) {
			restoreShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoreShowingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoreShowingTrackInfo = true;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no auto-play request. The index is consumed by onServiceConnected or
			// refreshList.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		shouldRefreshPlaylist = false;
		// When the manager is idle: an expandable playlist is loaded, accepting a saved copy up to
		// 86,400,000 ms (24 × 60 × 60 × 1000, one day) old, or only a fresh one (maxAge 0) when
		// track info is on screen. Otherwise the playlist is built directly from the four arrays
		// and shown at once.
		if (!Audio591044_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.hasExpandableTracks(this, com.dev.app.pro.halim.hafize.R.array.Audio591044_track_types, com.dev.app.pro.halim.hafize.R.array.Audio591044_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 86400000L;
				if (showingTrackInfo || restoreShowingTrackInfo) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id is used in expandPlaylist, so both routes produce playlists that
				// isSamePlaylist can match with the player's copy.
				builder.id = "Audio591044/playlist_1030397_532887_591044";
				builder = builder.fromResources(this, com.dev.app.pro.halim.hafize.R.array.Audio591044_track_files, com.dev.app.pro.halim.hafize.R.array.Audio591044_track_titles, com.dev.app.pro.halim.hafize.R.array.Audio591044_track_descriptions, com.dev.app.pro.halim.hafize.R.array.Audio591044_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// The manager is already busy, so its broadcast will deliver the playlist. The flags
			// are only recomputed on a fresh start, and the spinner is shown while an expansion
			// runs.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasExpandableTracks(this, com.dev.app.pro.halim.hafize.R.array.Audio591044_track_types, com.dev.app.pro.halim.hafize.R.array.Audio591044_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio591044_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
		setVolumeControlStream(3);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(com.dev.app.pro.halim.hafize.R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 tells applyColors to take the icon colour from the toolbar theme.
		applyColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Managed dialogs: onCreateDialog runs once per id until removeDialog, and onPrepareDialog
		// runs on every show. Dialog 2 shows track info; dialog 3 is the progress dialog shown
		// while the info is fetched.
		case 2:
			LayoutInflater li = LayoutInflater.from(this);
			trackInfoView = li.inflate(com.dev.app.pro.halim.hafize.R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					Audio591044.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					Audio591044.this.showingTrackInfo = false;
				}
			}).create();
		case 3:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(com.dev.app.pro.halim.hafize.R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the fetch and removes the dialog, so
					// the next request builds it again.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						Audio591044.this.removeDialog(3);
					}
				}
			});
			break;
		default:
			return super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.dev.app.pro.halim.hafize.R.menu.audio_list_options_menu, menu);
		// The share item is shown in the action bar with its icon when sharing is visible, and
		// removed from the menu otherwise.
		if (shareVisible) {
			MenuItem shareMenuItem = menu.findItem(com.dev.app.pro.halim.hafize.R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(2);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(2);
					shareMenuItem.setIcon(com.dev.app.pro.halim.hafize.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.dev.app.pro.halim.hafize.R.id.share);
		}
		// The refresh item exists only for expandable playlists. A spinner requested before the
		// menu was built is attached now.
		if (needRefreshAction) {
			this.refreshMenuItem = menu.findItem(com.dev.app.pro.halim.hafize.R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshItem();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(com.dev.app.pro.halim.hafize.R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		// Builds the long-press menu for a valid row: info (group 6), ringtone when the device has
		// telephony (1), notification (2), alarm (3) and share (4), each carrying the track index
		// as its item id.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, com.dev.app.pro.halim.hafize.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(com.dev.app.pro.halim.hafize.R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, trackIndex, 0, com.dev.app.pro.halim.hafize.R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, trackIndex, 0, com.dev.app.pro.halim.hafize.R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, trackIndex, 0, com.dev.app.pro.halim.hafize.R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, trackIndex, 0, com.dev.app.pro.halim.hafize.R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(com.dev.app.pro.halim.hafize.R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The fetch is cancelled and the service reference dropped so nothing runs against a
		// destroyed activity; the blinker is stopped for the same reason.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String nowPlayingText;
		boolean consumed = false;
		switch (item.getItemId()) {
		case com.dev.app.pro.halim.hafize.R.id.goto_current_track:
			Toast.makeText(this, com.dev.app.pro.halim.hafize.R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
			break;
		case com.dev.app.pro.halim.hafize.R.id.refresh:
			// The scroll position is saved first so refreshList can return to it after expansion.
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			consumed = true;
			break;
		case com.dev.app.pro.halim.hafize.R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		case com.dev.app.pro.halim.hafize.R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		case com.dev.app.pro.halim.hafize.R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		case com.dev.app.pro.halim.hafize.R.id.share:
			nowPlayingText = "";
			// The share text comes from the player's now-playing text and shareable uri when it
			// has a track, otherwise from the playlist's current item, and finally from the app
			// name.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(com.dev.app.pro.halim.hafize.R.string.no_track))) {
					nowPlayingText = getString(com.dev.app.pro.halim.hafize.R.string.listening_to, trackTitle);
				}
				AudioItem trackItem = audioService.getCurrentItem();
				if (trackItem != null && trackItem.hasShareableUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += trackItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to, AppNames.getAppName(this, sourceLabelId));
			}
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
			startActivity(shareIntent);
			consumed = true;
			break;
		case com.dev.app.pro.halim.hafize.R.id.shuffle_mode_off:
			// consumed stays false for both shuffle items, so super.onOptionsItemSelected also
			// sees them.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case com.dev.app.pro.halim.hafize.R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case com.dev.app.pro.halim.hafize.R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			consumed = true;
			break;
		default:
			break;
		}
		if (consumed) {
			return true;
		} else if (super.onOptionsItemSelected(item)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves scroll position, current track and player state each time the activity leaves the
		// foreground.
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills dialog 2. Each section (heading, divider and text) is shown only when its value is
		// non-empty; a missing title shows track_has_no_title instead.
		if (id == 2) {
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(com.dev.app.pro.halim.hafize.R.id.title_text);
				if (titleText != null) {
					String title;
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						title = trackInfoTitle;
					} else {
						title = getString(com.dev.app.pro.halim.hafize.R.string.track_has_no_title);
					}
					titleText.setText(title);
				}
				View artistHeading = trackInfoView.findViewById(com.dev.app.pro.halim.hafize.R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(com.dev.app.pro.halim.hafize.R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(com.dev.app.pro.halim.hafize.R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
				View albumHeading = trackInfoView.findViewById(com.dev.app.pro.halim.hafize.R.id.album_heading);
				View albumLine = trackInfoView.findViewById(com.dev.app.pro.halim.hafize.R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(com.dev.app.pro.halim.hafize.R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
				View yearHeading = trackInfoView.findViewById(com.dev.app.pro.halim.hafize.R.id.year_heading);
				View yearLine = trackInfoView.findViewById(com.dev.app.pro.halim.hafize.R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(com.dev.app.pro.halim.hafize.R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
				View shoutcastHeading = trackInfoView.findViewById(com.dev.app.pro.halim.hafize.R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(com.dev.app.pro.halim.hafize.R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(com.dev.app.pro.halim.hafize.R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
				View descriptionHeading = trackInfoView.findViewById(com.dev.app.pro.halim.hafize.R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(com.dev.app.pro.halim.hafize.R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(com.dev.app.pro.halim.hafize.R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog is laid out, restoring
						// the offset saved by onSaveInstanceState.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.dev.app.pro.halim.hafize.R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio591044.this.trackInfoScrollY);
								}
							});
						}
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
			// Dialog 3 starts the fetch for pendingItem; the result reaches showTrackInfo through
			// the callback objects.
			final AudioItem audioItem = this.pendingItem;
			if (audioItem != null) {
				// For a live stream, metadata is fetched unless the uri equals lastBadUrl; in
				// that case only the basic info is shown.
				if (audioItem.trackType.isLiveStream()) {
					if (isNewUrl(audioItem.uri)) {
						this.pendingItem = audioItem;
						MetadataFetchTask streamTask = new MetadataFetchTask(new AudioLoadCallback(this, audioItem));
						infoTask = streamTask;
						streamTask.execute(new String[] { audioItem.uri });
						return;
					}
					showTrackInfo(audioItem, ShoutcastMetadata.empty());
					return;
				}
				this.pendingItem = audioItem;
				// The file's or asset's tags (artist, album, year) are shown with the item's own title
				// and description.
				TrackInfoListener fileListener = new TrackInfoCallback(this, audioItem);
				// Asset tracks are opened through AssetManager. Example: folder "audio" and uri
				// "a.mp3" give "audio/a.mp3"; with no folder the uri is used alone.
				if (audioItem.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
					infoTask = assetTask;
					try {
						String uri = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						this.pendingItem = null;
						if (handler != null) {
							handler.post(new AudioInfoRunnable(this, audioItem));
						}
						return;
					}
				}
				// Other non-live tracks are read by uri with StreamMetadataTask.
				StreamMetadataTask fileTask = new StreamMetadataTask(fileListener);
				infoTask = fileTask;
				fileTask.execute(new String[] { audioItem.uri });
				return;
			}
			// No item is pending, for example after a cancel, so the empty progress dialog is
			// dismissed, saying that no track info came, on the next loop pass.
			if (handler != null) {
				handler.post(new InfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Ticks the shuffle and repeat submenu items that match the stored modes each time the
		// menu opens.
		MenuItem submenuItem = menu.findItem(com.dev.app.pro.halim.hafize.R.id.shuffle_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				MenuItem shuffleSubmenuItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? com.dev.app.pro.halim.hafize.R.id.shuffle_mode_off : com.dev.app.pro.halim.hafize.R.id.shuffle_mode_on);
				if (shuffleSubmenuItem != null) {
					shuffleSubmenuItem.setChecked(true);
				}
			}
		}
		submenuItem = menu.findItem(com.dev.app.pro.halim.hafize.R.id.repeat_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				int repeatSubmenuItemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
						case OFF:
							repeatSubmenuItemId = com.dev.app.pro.halim.hafize.R.id.repeat_mode_off;
							break;
						case ONE_TRACK:
							repeatSubmenuItemId = com.dev.app.pro.halim.hafize.R.id.repeat_mode_single;
							break;
						case ALL_TRACKS:
							repeatSubmenuItemId = com.dev.app.pro.halim.hafize.R.id.repeat_mode_all;
							break;
						default:
							repeatSubmenuItemId = com.dev.app.pro.halim.hafize.R.id.repeat_mode_off;
							break;
				}
				MenuItem repeatSubmenuItem = submenu.findItem(repeatSubmenuItemId);
				if (repeatSubmenuItem != null) {
					repeatSubmenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the set-as type from setAsWithPermission, and pendingTypeCode holds
		// the track index. A grantResults[0] of 0 means granted; a refusal just ends the flow.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				setAsRingtone(this.pendingTypeCode, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				setAsRingtone(this.pendingTypeCode, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				setAsRingtone(this.pendingTypeCode, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared in every case, including unrelated request codes.
		this.permissionRequestCode = -1;
		this.pendingTypeCode = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the foreground, an expandable playlist is refreshed from the manager's last
		// status: EXPANDED expands again, SAVED reloads a copy up to one day old.
		if (this.playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus playlistStatus = Audio591044_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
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
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is written only when present; onCreate treats its presence as an open
		// info dialog.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's live scroll offset is captured only while it is shown.
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(com.dev.app.pro.halim.hafize.R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Read here on every start.
		this.playerType = PodcastPreferences.getPodcastPlayerType(this);
		// Binds to the player once per start. Its connection callback finishes the setup, so
		// updateControls below may still see no service.
		if (!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			Intent bindIntent = new Intent("com.dev.app.pro.halim.hafize.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered with LocalBroadcastManager only when its field is null;
		// onStop unregisters and nulls them, so every start registers fresh ones.
		if (this.audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.dev.app.pro.halim.hafize.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.dev.app.pro.halim.hafize.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.dev.app.pro.halim.hafize.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.dev.app.pro.halim.hafize.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.dev.app.pro.halim.hafize.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioReceiver, audioFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.dev.app.pro.halim.hafize.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dev.app.pro.halim.hafize.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.dev.app.pro.halim.hafize.Audio591044.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.dev.app.pro.halim.hafize.Audio591044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.dev.app.pro.halim.hafize.Audio591044.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.dev.app.pro.halim.hafize.Audio591044.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.dev.app.pro.halim.hafize.Audio591044.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
			}
		}
		if (this.cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.dev.app.pro.halim.hafize.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.dev.app.pro.halim.hafize.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.dev.app.pro.halim.hafize.AudioCache.broadcast.DELETED");
			cacheFilter.addCategory("android.intent.category.DEFAULT");
			this.cacheReceiver = new AudioCacheServiceReceiver();
			this.localBroadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
		}
		updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on leaving unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio591044_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Both services are unbound and the flags reset, so onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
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
		// Cached views are dropped so the next use looks them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int hotColor, int iconColor) {
		// -1 means no swatch colour, so the bar keeps its background and only the icon colours are
		// refreshed.
		if (hotColor != -1) {
			toolbarColor = hotColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(iconColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(com.dev.app.pro.halim.hafize.R.layout.audio_main);
	}

	/**
	 * Sets the mode on the local playlist and the player's copy, updates the icon, stores it under
	 * "PLAYLIST_MODE" and shows the optional toast. commit writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getCurrentPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The player's copy is reshuffled only when hasSameOrder reports a different order
				// from the local playlist, which was shuffled just above.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				settingsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Same pattern for repeat: player, local playlist, icon, then the "REPEAT_MODE" preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString("REPEAT_MODE", repeatMode.name());
				settingsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Needs mounted external storage ("mounted" is Environment.MEDIA_MOUNTED) and a valid track.
	 * Live streams are refused, and a ringtone (type 1) is refused on a device without telephony.
	 * ringtoneType must be 1, 2 or 4, since getSetAsLabel throws for anything else.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		String externalStorageState = Environment.getExternalStorageState();
		if ("mounted".equals(externalStorageState)) {
			if (playlist != null) {
				AudioItem trackItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					trackItem = playlist.getItem(trackIndex);
				}
				if (trackItem != null) {
					if (trackItem.trackType.isLiveStream()) {
						Toast.makeText(this, getString(com.dev.app.pro.halim.hafize.R.string.unable_to_set_live_stream, getSetAsLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == 1) {
						Toast.makeText(this, com.dev.app.pro.halim.hafize.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dev.app.pro.halim.hafize.SetRingtoneService.AUDIO_ITEM", trackItem);
					intent.putExtra("com.dev.app.pro.halim.hafize.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dev.app.pro.halim.hafize.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				} else {
					Toast.makeText(this, com.dev.app.pro.halim.hafize.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			}
			Toast.makeText(this, com.dev.app.pro.halim.hafize.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(com.dev.app.pro.halim.hafize.R.string.unable_to_set_no_external_storage, new Object[] { getSetAsLabel(ringtoneType) }), Toast.LENGTH_LONG).show();
	}

	/**
	 * A null url is never new; any other url is new unless it equals lastBadUrl.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Stores the pending request, then offers to open the system write-settings screen for this
	 * package; its result arrives in onActivityResult with request code 50.
	 */
	private void showWriteSettingsDialog(int type, int trackIndex) {
		this.permissionRequestCode = type;
		this.pendingTypeCode = trackIndex;
		showPermissionDialog(getString(com.dev.app.pro.halim.hafize.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int buttonId) {
				switch (buttonId) {
				case -2:
					Audio591044.this.permissionRequestCode = -1;
					Audio591044.this.pendingTypeCode = -1;
					break;
				case -1:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.dev.app.pro.halim.hafize"));
					startActivityForResult(intent, 50);
					break;
				default:
					Audio591044.this.permissionRequestCode = -1;
					Audio591044.this.pendingTypeCode = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio591044.this.permissionRequestCode = -1;
				Audio591044.this.pendingTypeCode = -1;
			}
		});
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by button id (-1 positive, -2
	 * negative).
	 */
	private void showPermissionDialog(String string, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(string).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * One Toast is reused, so quick repeated presses replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String text) {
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
	 * With -1, the icon colour comes from the toolbar theme; otherwise the given colour is used.
	 * activeColor is a dimmed version of normalColor and is used for shuffle and repeat when they
	 * are off.
	 */
	private void applyColors(int iconColor) {
		int toolbarTheme;
		if (iconColor == -1) {
			toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, com.dev.app.pro.halim.hafize.R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				iconColor = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				this.normalColor = iconColor;
			}
		} else {
			this.normalColor = iconColor;
		}
		this.activeColor = this.normalColor;
		toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, com.dev.app.pro.halim.hafize.R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.activeColor = ThemeUtils.getDimmedIconColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.normalColor);
		}
		ImageView iconView = (ImageView) findViewById(com.dev.app.pro.halim.hafize.R.id.play);
		if (iconView != null) {
			iconView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(com.dev.app.pro.halim.hafize.R.id.pause);
		if (iconView != null) {
			iconView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView labelView = (TextView) findViewById(com.dev.app.pro.halim.hafize.R.id.track_title);
		if (labelView != null) {
			labelView.setTextColor(this.normalColor);
		}
		labelView = (TextView) findViewById(com.dev.app.pro.halim.hafize.R.id.time_current);
		if (labelView != null) {
			labelView.setTextColor(this.normalColor);
		}
		iconView = (ImageView) findViewById(com.dev.app.pro.halim.hafize.R.id.prev);
		if (iconView != null) {
			iconView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(com.dev.app.pro.halim.hafize.R.id.next);
		if (iconView != null) {
			iconView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(com.dev.app.pro.halim.hafize.R.id.indicator_shuffle);
		if (iconView != null) {
			iconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(com.dev.app.pro.halim.hafize.R.id.indicator_repeat);
		if (iconView != null) {
			iconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		labelView = (TextView) findViewById(com.dev.app.pro.halim.hafize.R.id.time_total);
		if (labelView != null) {
			labelView.setTextColor(this.normalColor);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton iconButton = (ImageButton) findViewById(com.dev.app.pro.halim.hafize.R.id.indicator_shuffle);
		if (iconButton != null) {
			// Shuffle on gets the full normalColor; sequential and any other value get the dimmed
			// activeColor.
			switch (shuffleMode) {
			case SEQUENTIAL:
				iconButton.setImageDrawable(getResources().getDrawable(com.dev.app.pro.halim.hafize.R.drawable.ic_shuffle_black_24dp));
				iconButton.setColorFilter((this.activeColor), PorterDuff.Mode.SRC_IN);
				break;
			default:
				iconButton.setImageDrawable(getResources().getDrawable(com.dev.app.pro.halim.hafize.R.drawable.ic_shuffle_black_24dp));
				iconButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				iconButton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Preferences come first with OFF as the default, so the playlist and service fallbacks run
	 * only when no preferences object is available. A stored name that is not a RepeatMode
	 * constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences settings = getPrefs();
		String repeatModeSetting = null;
		if (settings != null) {
			repeatModeSetting = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
		}
		Playlist.RepeatMode repeatMode = null;
		if (repeatModeSetting != null) {
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeSetting);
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
	 * Same lookup for shuffle, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences settings = getPrefs();
		String shuffleModeSetting = null;
		if (settings != null) {
			shuffleModeSetting = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
		}
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleModeSetting != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeSetting);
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

	private SharedPreferences getPrefs() {
		// Mode 0 is MODE_PRIVATE; this named file holds the shuffle and repeat modes.
		return getSharedPreferences("com.dev.app.pro.halim.hafize.AudioActivity", 0);
	}

	private void savePosition() {
		if (layoutManager != null) {
			// Stores the first fully visible row (0 when none is fully visible) in the activity's
			// own preferences, together with the player state and current index. refreshList reads
			// "listIndex" to scroll back.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) position = 0;
			SharedPreferences settings = getPreferences(0);
			if (settings != null) {
				SharedPreferences.Editor settingsEditor = settings.edit();
				if (settingsEditor != null) {
					settingsEditor.putInt("listIndex", position);
					if (playlist != null) {
						settingsEditor.putString("playerState", playlist.playerState.name());
						settingsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					settingsEditor.commit();
				}
			}
		}
	}

	/**
	 * True only with a bound service and a playlist that isSamePlaylist matches with the player's
	 * current one; most player commands and broadcasts are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()));
	}

	private boolean canWriteSettings() {
		boolean allowed = true;
		// Before API 23 (M) writing system settings needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allowed = Settings.System.canWrite(this);
		}
		return allowed;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Shows a progress spinner on the refresh item, or, when the menu is not built yet, records
	 * the request for onCreateOptionsMenu.
	 */
	private void updateRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Redraws the controls from the player. When it is on this playlist, the seek bar gets the
	 * duration and position, the title is set if allowed, and polling starts while playing.
	 * Otherwise everything is reset to "0:00" with the no_track title and no blinking.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(com.dev.app.pro.halim.hafize.R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					boolean setTitle = false;
					// The title is replaced only when no title view is cached, or the current
					// status is null or no_track. playTrack nulls trackTitleView so that the next
					// call always writes the new title.
					if (trackTitleView != null) {
						if (statusText == null || statusText.equals(getString(com.dev.app.pro.halim.hafize.R.string.no_track))) {
							setTitle = true;
						}
					} else {
						setTitle = true;
					}
					if (setTitle) {
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}
					int currentTime = audioService.getCurrentPosition();
					String currentTimeText;
					// -1 from the player means unknown; the position and the duration then show
					// "0:00".
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						currentTimeText = TimeFormatter.formatTime(currentTime);
					} else {
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					setCurrentTime(currentTimeText);
					int trackDuration = audioService.getDuration();
					String totalTimeText;
					if (trackDuration != -1) {
						totalTimeText = TimeFormatter.formatTime(trackDuration);
					} else {
						totalTimeText = "0:00";
					}
					setTotalTime(totalTimeText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
						// Only user drags seek the player, and only while it is on this playlist;
						// the label follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(position);
							}
							Audio591044.this.setCurrentTime(TimeFormatter.formatTime(position));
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
				return;
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(com.dev.app.pro.halim.hafize.R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible; pause appears only when playing and the player
		// is on this playlist.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.dev.app.pro.halim.hafize.R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.dev.app.pro.halim.hafize.R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView iconView = (ImageView) findViewById(com.dev.app.pro.halim.hafize.R.id.indicator_repeat);
		if (iconView != null) {
			// OFF uses the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in full colour,
			// and ALL_TRACKS the plain icon in full colour.
			switch (repeatMode) {
			case OFF:
				iconView.setImageDrawable(getResources().getDrawable(com.dev.app.pro.halim.hafize.R.drawable.ic_repeat_black_24dp));
				iconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				iconView.setImageDrawable(getResources().getDrawable(com.dev.app.pro.halim.hafize.R.drawable.ic_repeat_one_black_24dp));
				iconView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				iconView.setImageDrawable(getResources().getDrawable(com.dev.app.pro.halim.hafize.R.drawable.ic_repeat_black_24dp));
				iconView.setColorFilter(ThemeUtils.getColorFromAttr(this, com.dev.app.pro.halim.hafize.R.attr.colorPrimary));
				iconView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				iconView.setImageDrawable(getResources().getDrawable(com.dev.app.pro.halim.hafize.R.drawable.ic_repeat_black_24dp));
				iconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void savePlaylist() {
		// The playlist reaches the manager through its static setCurrentPlaylist; the intent
		// carries only the action and the file name.
		Intent writePlaylistIntent = new Intent("com.dev.app.pro.halim.hafize.Audio591044.PlaylistManager.action.SAVE", null, this, Audio591044_PlaylistManager.class);
		writePlaylistIntent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME", "Audio591044_playlist.json");
		Audio591044_PlaylistManager.setCurrentPlaylist(playlist);
		startService(writePlaylistIntent);
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.dev.app.pro.halim.hafize.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Selects the track locally, then, if the adapter has a row there and a service exists, hands
	 * the playlist to the player with autoplay off and sends PLAY for that index. If the player is
	 * not bound, the same intent is also used to bind, and updateControls runs later from
	 * onServiceConnected.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startTrackIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dev.app.pro.halim.hafize.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	/**
	 * Creates the adapter on first use or swaps its playlist, restarts the cache sync and scrolls
	 * to the saved row. It then plays the auto-play index, or track 0 when a refresh asked for it,
	 * if the player is stopped or is paused on another playlist.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio591044));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		syncCache();
		SharedPreferences settings = getPreferences(0);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
				// && binds tighter than ||, so this reads isStopped() || (isPaused() &&
				// !samePlaylist). Example: the player is paused on this same playlist, so nothing
				// starts and the pause is kept.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!shouldRefreshPlaylist) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			shouldRefreshPlaylist = false;
		}
	}

	/**
	 * Reconciles the cache service's entries for this playlist (CacheSyncTask), once both are here.
	 */
	private void syncCache() {
		if (audioCacheService != null && playlist != null) {
			// Only the newest reconcile may finish; an older one is cancelled first.
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/**
	 * Seeds the manager with an empty playlist carrying the fixed id and the stored modes, passes
	 * the four resource array ids and asks for a save afterwards. The spinner is shown until
	 * PLAYLIST_EXPANDED or ERROR hides it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.dev.app.pro.halim.hafize.Audio591044.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio591044_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio591044/playlist_1030397_532887_591044";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio591044_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILES_RES_ID", R.array.Audio591044_track_files);
		expandIntent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio591044_track_titles);
		expandIntent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio591044_track_descriptions);
		expandIntent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio591044_track_types);
		expandIntent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME", "Audio591044_playlist.json");
		expandIntent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		updateRefreshItem();
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Stopping the blinker also forces the label visible, so it is never left hidden
		// mid-blink.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTrackTitle(String text) {
		// The text is recorded even when the view cannot be found, so later checks and the saved
		// state still see it.
		statusText = text;
		if (trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Clears the fetch state at once, then posts the dialog work to the main-thread handler, which
	 * keeps it on the UI thread whichever thread calls this method.
	 */
	void showTrackInfo(AudioItem item, ShoutcastMetadata sm) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			final AudioItem trackItem = item;
			final ShoutcastMetadata shoutcast = sm;
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String shoutcastInfo;
					// With stream metadata, the stream title follows the track title after a blank
					// line. Example: "Radio" and "Song" give "Radio", an empty line, then "Song".
					// The status, listener counts and bitrate then fill the shoutcast section, one
					// per line; a non-zero status reads as online.
					if (shoutcast != null && shoutcast != ShoutcastMetadata.empty()) {
						String CRLF = System.getProperty("line.separator");
						if (shoutcast.getTitle().length() > 0) {
							trackInfoTitle = trackItem.title + CRLF + CRLF + shoutcast.getTitle();
						} else {
							trackInfoTitle = trackItem.title;
						}
						String statusStr;
						if (shoutcast.status != 0) {
							statusStr = getString(com.dev.app.pro.halim.hafize.R.string.metadata_status_online);
						} else {
							statusStr = getString(com.dev.app.pro.halim.hafize.R.string.metadata_status_offline);
						}
						String currentlyText = getString(com.dev.app.pro.halim.hafize.R.string.metadata_current_listeners, Integer.valueOf(shoutcast.currentListeners), Integer.valueOf(shoutcast.uniqueListeners));
						String peakText = getString(com.dev.app.pro.halim.hafize.R.string.metadata_peak_listeners, Integer.valueOf(shoutcast.peakListeners));
						String maxText = getString(com.dev.app.pro.halim.hafize.R.string.metadata_max_listeners, Integer.valueOf(shoutcast.maxListeners));
						String bitrateText = getString(com.dev.app.pro.halim.hafize.R.string.metadata_bitrate, Integer.valueOf(shoutcast.bitrate));
						StringBuilder sb = new StringBuilder();
						sb.append(statusStr).append(CRLF).append(currentlyText).append(CRLF).append(peakText).append(CRLF).append(maxText).append(CRLF).append(bitrateText);
						shoutcastInfo = sb.toString();
					} else {
						trackInfoTitle = trackItem.title;
						shoutcastInfo = "";
					}
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are cleared, so onPrepareDialog hides those sections
					// for this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(trackItem.uri);
				}
			});
		}
	}

	private static String getEventName() {
		// Always returns "audio_event".
		return ("Audio".toLowerCase() + "_event");
	}

	private String getSetAsLabel(int currentSetAsType) {
		int labelId;
		// Accepts only the ringtone types 1, 2 and 4 that setAsRingtone receives; any other value
		// throws IllegalArgumentException.
		switch (currentSetAsType) {
		case 1:
			labelId = com.dev.app.pro.halim.hafize.R.string.ringtone;
			break;
		case 2:
			labelId = com.dev.app.pro.halim.hafize.R.string.notification_sound;
			break;
		case 4:
			labelId = com.dev.app.pro.halim.hafize.R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + currentSetAsType);
		}
		return getString(labelId);
	}
}
