/*
 * Plays a playlist's tracks in a service, with a new MediaPlayer for each track. Start intents and
 * bound screens steer it, while onPrepared, onCompletion and onError move it on. Every change of
 * state, track, text or position goes out as a local broadcast in the default category, and the
 * state is copied into the playlist as well. runningService lets playlist managers hand a loaded
 * playlist to the running instance, for which play may first wait in a receiver.
 */
package com.dev.app.pro.halim.hafize;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * The player service. A screen binds to it (action START), hands it its playlist and drives it with
 * start intents: PLAY with a TRACK_INDEX, PAUSE, STOP, PREVIOUS and NEXT. It plays the tracks with
 * MediaPlayer, moves on at the end of a track as the playlist's repeat mode says, keeps a
 * notification while it plays, and tells the screens what it does through local broadcasts. A PLAY
 * intent that names a playlist the player does not hold (PLAYLIST_ID, as the cache's
 * download-and-play sends it) makes the player ask that playlist's manager for it
 * (PLAYLIST_LOAD_INTENT) and play the track once the manager has loaded it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing while a track is set up or a playlist is awaited, Playing and Paused only once
	 * onPrepared has run, and Stopped after stop or fail.
	 */
	public enum PlayerState { Preparing, Stopped, Playing, Paused }

	// Intent actions
	private static final String ACTION_PREFIX = "com.dev.app.pro.halim.hafize.audio.action.";
	private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
	private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

	// Intent and broadcast extras
	private static final String EXTRA_PREFIX = "com.dev.app.pro.halim.hafize.extra.";
	private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
	private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

	// Local broadcasts
	private static final String BROADCAST_PREFIX = "com.dev.app.pro.halim.hafize.broadcast.";
	private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String NOTIFICATION_CHANNEL = "audio_player";
	/**
	 * Every startForeground call uses this one id, so each track replaces the same notification.
	 */
	private static final int NOTIFICATION_ID = 1;

	/** The running player, null when none is running. */
	static AudioService runningService;

	/** The playlist the player plays, null until it is handed one. */
	Playlist playlist;

	/**
	 * The track to play once a playlist the player asked its manager for has arrived, when autoplay
	 * is on (setAutoPlay). A screen that hands over a playlist of its own resets both.
	 */
	public int startTrackIndex;
	/**
	 * Cleared when the awaited playlist's track is started, so a second PLAYLIST_LOADED broadcast
	 * does not start it again.
	 */
	private boolean autoPlay;

	/**
	 * Changed only through setPlayerState, which also copies it into the playlist and broadcasts
	 * it.
	 */
	private PlayerState playerState = PlayerState.Stopped;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Released and replaced for every track; null after stop, fail or releasePlayer.
	 */
	private MediaPlayer player;
	private AudioItem currentItem;
	/** The downloaded copy that the current remote track plays from, null when it streams. */
	private String currentCopy;
	private String nowPlayingText = "";
	private LocalBroadcastManager broadcaster;
	private BroadcastReceiver playlistReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here and cleared in onDestroy only if it is still this instance, so the static
		// hand-off methods reach the live player.
		runningService = this;
		broadcaster = LocalBroadcastManager.getInstance(this);
		// Notification channels exist from API 26 on; on older releases the channel id is ignored.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		// The receiver is unregistered so that a late PLAYLIST_LOADED cannot start a track on a
		// destroyed service.
		releasePlayer();
		unregisterPlaylistReceiver();
		if (runningService == this) {
			runningService = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding reads PLAYER_TYPE too, so a screen that binds sets the type before it sends any
		// start intent.
		readPlayerType(intent);
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			readPlayerType(intent);
			final String action = intent.getAction();
			if (ACTION_PLAY.equals(action)) {
				play(intent);
			} else if (ACTION_PAUSE.equals(action)) {
				// PAUSE is ignored unless the player is playing.
				if (playerState == PlayerState.Playing) {
					player.pause();
					setPlayerState(PlayerState.Paused);
				}
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_PREVIOUS.equals(action)) {
				// When previous or next reports false nothing is played; on true the new current
				// index is played from its start.
				if (playlist != null && playlist.previous()) {
					playTrack(playlist.getCurrentIndex());
				}
			} else if (ACTION_NEXT.equals(action)) {
				if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
					playTrack(playlist.getCurrentIndex());
				}
			}
		}
		return START_NOT_STICKY;
	}

	private void readPlayerType(Intent intent) {
		// The extra is an ordinal into PlayerType.values() and must be a valid one; without it the
		// current type's ordinal is used, so the type stays.
		playerType = PlayerType.values()[intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType.ordinal())];
	}

	/**
	 * PLAY: resumes the paused track when TRACK_INDEX names it, else plays the track at TRACK_INDEX
	 * (the playlist's current track when the intent names none) from its start.
	 */
	private void play(Intent intent) {
		final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// A load is started only when no playlist is held or its id differs; a matching id plays
		// at once from the held playlist.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			loadPlaylist(intent, playlistId);
			return;
		}
		// Example: with current index 4 and no TRACK_INDEX, index is 4; with no playlist the
		// default is 0, and playTrack then returns without playing.
		final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
		// Resumes only when the paused track is the same entry as the one at index; another index,
		// or a changed entry there, starts from the beginning through playTrack.
		if (playerState == PlayerState.Paused && playlist != null && AudioItem.areSameTrack(currentItem, playlist.getItem(index))) {
			playlist.setCurrentIndex(index);
			player.start();
			setPlayerState(PlayerState.Playing);
		} else {
			playTrack(index);
		}
	}

	/**
	 * Asks the playlist's manager to load the playlist named by the PLAY intent. The manager hands
	 * it over through onPlaylistLoaded, which a player without a playlist takes, then broadcasts
	 * PLAYLIST_LOADED under its prefix; the track is played then, unless a screen has handed over a
	 * playlist of its own meanwhile. A manager that cannot load it makes this an error.
	 */
	private void loadPlaylist(Intent intent, final String playlistId) {
		// The old track is released and the playlist dropped first, so the null check in
		// onPlaylistLoaded lets the manager's playlist in.
		releasePlayer();
		playlist = null;
		currentItem = null;
		startTrackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
		autoPlay = true;
		setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
		setPlayerState(PlayerState.Preparing);
		final String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		// The three actions are the prefix followed by broadcast.PLAYLIST_LOADED,
		// broadcast.PLAYLIST_NOT_LOADED and broadcast.ERROR; any of them ends the wait.
		final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// An earlier wait is dropped, so only the latest load's receiver can start a track.
		unregisterPlaylistReceiver();
		playlistReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent result) {
				unregisterPlaylistReceiver();
				// Whatever broadcast arrives, the outcome rests on what onPlaylistLoaded supplied:
				// no playlist is a failure, and a playlist with the awaited id plays
				// startTrackIndex while autoPlay is still set.
				if (playlist == null) {
					fail();
				} else if (autoPlay && playlistId.equals(playlist.id)) {
					autoPlay = false;
					playTrack(startTrackIndex);
				}
			}
		};
		// Registered before the load intent is sent, so the manager's answer cannot arrive ahead
		// of the receiver.
		broadcaster.registerReceiver(playlistReceiver, filter);
		// A cancelled load intent ends the wait and reports the play as failed.
		try {
			((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
		} catch (PendingIntent.CanceledException e) {
			unregisterPlaylistReceiver();
			fail();
		}
	}

	private void unregisterPlaylistReceiver() {
		if (playlistReceiver != null) {
			broadcaster.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
	}

	/** Plays the playlist's track at index from its start: an asset through its file descriptor, anything else by its uri. */
	private void playTrack(int index) {
		// With no playlist, or when getItem gives null, nothing changes, not even the current
		// player.
		final AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			return;
		}
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;
		currentCopy = cachedCopy(item);
		setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		setPlayerState(PlayerState.Preparing);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Assets live under the playlist's folder when it has one: folder "audio" and uri
				// "a.mp3" open "audio/a.mp3".
				final String folder = playlist.folder;
				final AssetFileDescriptor descriptor = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			} else if (currentCopy != null) {
				player.setDataSource(currentCopy);
			} else {
				player.setDataSource(this, Uri.parse(item.uri));
			}
			// prepareAsync returns at once; playback starts in onPrepared, and a failure arrives
			// through onError.
			player.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			fail();
		}
	}

	/**
	 * The file of a remote track's downloaded copy, found in the download cache that the screens
	 * switch to, as SetRingtoneService finds it; null when the cache holds none on disk.
	 */
	private static String cachedCopy(AudioItem item) {
		// Only remote tracks are looked up, in the cache registered as audio_cache.dat; with none
		// registered there is no copy.
		final AudioCacheMap cache = item.isRemote() ? AudioCacheService.getCache("audio_cache.dat") : null;
		if (cache == null || !cache.isCached(item.uri)) {
			return null;
		}
		final String path = cache.getPath(item.uri);
		// The entry must be retained and its file still present; when the file is gone the track
		// streams.
		return new File(path).exists() ? path : null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setPlayerState(PlayerState.Playing);
		// startForeground comes after start, so the notification appears only once playback begins
		// and shows the text playTrack set.
		startForeground(NOTIFICATION_ID, buildNotification());
	}

	/** The end of a track: the playlist's next track as its repeat mode says, else the player stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// When next declines to advance, the service stops and leaves the foreground.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.END_OF_TRACK)) {
			playTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	/** The notification shown while playing; it opens the playlist's screen. */
	private Notification buildNotification() {
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(nowPlayingText)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setOngoing(true);
		if (playlist != null && playlist.ownerClassName != null) {
			// Opens the playlist's owner activity by class name with fromNotification set;
			// FLAG_UPDATE_CURRENT replaces the extras of an earlier intent with request code 0.
			final Intent intent = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}

	private void stop() {
		// The player is released, Stopped broadcast and the notification removed before stopSelf,
		// which ends the service only once no screen is bound.
		releasePlayer();
		setPlayerState(PlayerState.Stopped);
		stopForeground(true);
		stopSelf();
	}

	/** Stops, and tells the screens that the track could not be played. */
	private void fail() {
		// stop runs first, so the Stopped broadcast comes before ERROR; the message names
		// nowPlayingText, which stop leaves in place.
		stop();
		final Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, nowPlayingText));
		broadcast(intent);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * Broadcast on every call, even when the state does not change, with the player type's ordinal
	 * for receivers.
	 */
	private void setPlayerState(PlayerState state) {
		playerState = state;
		if (playlist != null) {
			playlist.playerState = state;
		}
		final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal());
		broadcast(intent);
	}

	private void setNowPlayingText(String text) {
		// null becomes "", so the field is never null.
		nowPlayingText = text != null ? text : "";
		final Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// Every broadcast carries the default category, which the receivers' filters, such as the
		// one in loadPlaylist, also add.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	public Playlist getCurrentPlaylist() {
		return playlist;
	}

	/**
	 * Hands over the playlist without touching the player, so the current track keeps playing.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public boolean isPlaying() {
		return playerState == PlayerState.Playing;
	}

	public boolean isPaused() {
		return playerState == PlayerState.Paused;
	}

	public boolean isStopped() {
		return playerState == PlayerState.Stopped;
	}

	/** Whether a track is ready in the player, so that it has a position and a duration. */
	public boolean hasCurrentTrack() {
		return playerState == PlayerState.Playing || playerState == PlayerState.Paused;
	}

	/** Whether the current track comes over the network, not from a downloaded copy. */
	public boolean isStreaming() {
		return currentItem != null && currentItem.isRemote() && currentCopy == null;
	}

	/** The track the player is on (or was last on), null when none. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The current track's title (its uri when it has none), "" when none. */
	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** The position in the current track in ms, -1 when there is none. */
	public int getCurrentPosition() {
		// The player is asked only when Playing or Paused, since it is null or not yet prepared
		// otherwise.
		return hasCurrentTrack() ? player.getCurrentPosition() : -1;
	}

	/** The current track's length in ms, -1 when it is unknown. */
	public int getDuration() {
		return hasCurrentTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (hasCurrentTrack()) {
			// The position is broadcast at once, without waiting for the player to finish seeking.
			player.seekTo(position);
			final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, position);
			broadcast(intent);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		// Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Screens build their start intents from these strings, since the action constants are
	 * private.
	 */
	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/**
	 * A playlist manager read a fresh playlist from its file: a running player that has no playlist
	 * yet, such as one that asked the manager for it, takes it.
	 */
	public static void onPlaylistLoaded(Playlist playlist) {
		final AudioService service = runningService;
		// A player that already holds a playlist keeps it; nothing plays here, as the receiver in
		// loadPlaylist starts the track.
		if (service != null && service.playlist == null) {
			service.playlist = playlist;
		}
	}

	/**
	 * A playlist manager expanded a playlist anew; the expanded playlist is passed. A running player
	 * that plays a copy of that playlist keeps it: the screen hands the expanded copy over. One that
	 * has no playlist yet takes it.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
		// The same rule as onPlaylistLoaded: only a player without a playlist takes it.
		onPlaylistLoaded(playlist);
	}
}
