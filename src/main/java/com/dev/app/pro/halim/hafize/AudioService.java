package com.dev.app.pro.halim.hafize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service. So far it holds what the playlist managers and the playlist call on it: the
 * player states and the two hooks through which a manager tells a running player about a playlist.
 */
public class AudioService extends Service {

	public enum PlayerState { Preparing, Stopped, Playing, Paused }

	/** The running player, null when none is running. */
	static AudioService runningService;

	/** The playlist the player plays, null until it is handed one. */
	Playlist playlist;

	@Override
	public void onCreate() {
		super.onCreate();
		runningService = this;
	}

	@Override
	public void onDestroy() {
		if (runningService == this) {
			runningService = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * A playlist manager read a fresh playlist from its file: a running player that has no playlist
	 * yet, such as one that asked the manager for it, takes it.
	 */
	public static void onPlaylistLoaded(Playlist playlist) {
		final AudioService service = runningService;
		if (service != null && service.playlist == null) {
			service.playlist = playlist;
		}
	}

	/**
	 * A playlist manager expanded a playlist anew; the playlist it started from is passed. A running
	 * player that plays a copy of that playlist keeps it: the screen hands the expanded copy over.
	 * One that has no playlist yet takes it, so that it knows which playlist comes.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
		onPlaylistLoaded(playlist);
	}
}
