/*
 * Tests the player service as the screens use it: bound once in setUp, handed a playlist, then
 * driven by service intents, with its local broadcasts recorded in heard. Each send or playFor
 * clears heard, runs the host and leaves only what that step caused, so every assertion compares
 * one step's broadcasts in order. The main looper's clock is advanced to reach the end of a track.
 * The last test builds the play intent that names a playlist by its id, together with a pending
 * intent to the playlist manager, and checks it both before and after the playlist file exists.
 */
package com.dev.app.pro.halim.hafize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player, bound, driven and heard as the screens do it (Audio591044's calls). */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String EXTRA = "com.dev.app.pro.halim.hafize.extra.";
	private static final String BROADCAST = "com.dev.app.pro.halim.hafize.broadcast.";
	/**
	 * The id the built playlists carry and that the download-and-play intent names.
	 */
	private static final String PLAYLIST_ID = "Audio591044/playlist_1030397_532887_591044";

	private final Host host = new Host();
	/** What the player broadcast: a STATE_CHANGED as its state's name, any other by its action's last word. */
	private final List<String> heard = new ArrayList<>();
	/**
	 * Overwritten by every broadcast, so it holds the latest one's message, or null when that
	 * broadcast had none.
	 */
	private String errorMessage;
	/**
	 * -1 until a broadcast carries SEEK_POSITION; an intent without it keeps the previous value.
	 */
	private int seekPosition = -1;
	private AudioService service;

	@Before
	public void setUp() {
		final IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" }) {
			filter.addAction(BROADCAST + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Cutting the prefix leaves the action's last word, for example POSITION_CHANGED.
				final String action = intent.getAction().substring(BROADCAST.length());
				heard.add(action.equals("STATE_CHANGED") ? intent.getStringExtra(EXTRA + "STATE") : action);
				errorMessage = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
				seekPosition = intent.getIntExtra(EXTRA + "SEEK_POSITION", seekPosition);
			}
		}, filter);
		final Intent bindIntent = new Intent("com.dev.app.pro.halim.hafize.audio.action.START", null, host.app, AudioService.class);
		bindIntent.putExtra(EXTRA + "PLAYER_TYPE", 0);
		host.app.bindService(bindIntent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Running the host delivers the connection, so service is set before any test body runs.
		host.run();
	}

	/** Audio591044's playlist as the screen builds it from its arrays: three assets, then a live stream. */
	private Playlist playlist() {
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
		builder.id = PLAYLIST_ID;
		builder.fromResources(host.app, R.array.Audio591044_track_files, R.array.Audio591044_track_titles,
				R.array.Audio591044_track_descriptions, R.array.Audio591044_track_types);
		builder.ownerClassName = "com.dev.app.pro.halim.hafize.Audio591044";
		return builder.build();
	}

	/** Hands the playlist over and plays a track of it, as the screen's playTrack does. */
	private void playTrack(Playlist playlist, int trackIndex) {
		service.setPlaylist(playlist);
		service.startTrackIndex = 0;
		service.setAutoPlay(false);
		// The play action is asked of the service, and the track comes in the intent's TRACK_INDEX
		// extra.
		send(new Intent(service.getPlayAction(), null, host.app, service.getClass()).putExtra(EXTRA + "TRACK_INDEX", trackIndex));
	}

	private void send(Intent intent) {
		// Broadcasts from earlier steps are dropped, so each check sees only what this intent
		// caused.
		heard.clear();
		host.app.startService(intent);
		host.run();
	}

	private void send(String action) {
		send(new Intent(action, null, host.app, service.getClass()));
	}

	/** Lets the current track play on for ms. */
	private void playFor(int ms) {
		heard.clear();
		// Advancing the main looper's clock by ms lets the player's timed work up to that point
		// run; host.run then delivers what followed from it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.run();
	}

	@Test
	public void playsPausesResumesMovesOnSeeksAndStopsAsAScreenDrivesIt() {
		final Playlist playlist = playlist();
		playTrack(playlist, 0);
		// Starting a track is heard as the text change, the track change, Preparing and then
		// Playing, in that order.
		assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "Preparing", "Playing"), heard);
		assertEquals("Low tone", service.getNowPlayingText());
		assertTrue(service.isPlaying());
		assertEquals(Host.MEDIA_DURATION, service.getDuration());
		assertTrue(service.getCurrentPlaylist().isSamePlaylist(playlist));
		assertEquals("the notification while playing", 1, shadowOf(host.app.getSystemService(NotificationManager.class)).size());

		send(service.getPauseAction());
		assertEquals(List.of("Paused"), heard);
		// A play naming the current index while paused resumes the track, so only Playing is
		// heard.
		send(new Intent("com.dev.app.pro.halim.hafize.audio.action.PLAY", null, host.app, AudioService.class)
				.putExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex()));
		assertEquals("resumed, not started again", List.of("Playing"), heard);

		send(service.getNextAction());
		assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "Preparing", "Playing"), heard);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("Middle tone", service.getNowPlayingText());

		heard.clear();
		// seekTo is a direct call, not an intent, so heard is cleared by hand and the host is run
		// to deliver the broadcast.
		service.seekTo(4000);
		host.run();
		assertEquals(List.of("POSITION_CHANGED"), heard);
		assertEquals(4000, seekPosition);
		assertEquals(4000, service.getCurrentPosition());

		send(service.getStopAction());
		assertEquals(List.of("Stopped"), heard);
		assertFalse(service.hasCurrentTrack());
		// With no current track, the position reads -1.
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void aTrackThatCannotBePlayedGivesError() {
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
		builder.id = PLAYLIST_ID;
		builder.items.add(new AudioItem("missing.wav", "Missing tone", null, AudioItem.TrackType.ASSET));
		builder.items.add(new AudioItem("/no/such/file.wav", "Missing file", null, AudioItem.TrackType.FILE));
		final Playlist playlist = builder.build();
		for (int track = 0; track < 2; track++) {
			playTrack(playlist, track);
			// A missing asset and a missing file fail the same way: after Preparing the player
			// goes to Stopped and then reports ERROR with the track's title in it.
			assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "Preparing", "Stopped", "ERROR"), heard);
			assertEquals("Unable to play " + playlist.getItem(track).title, errorMessage);
		}
	}

	@Test
	public void theEndOfATrackGoesOnAsTheRepeatModeSays() {
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
		builder.id = PLAYLIST_ID;
		builder.items.add(new AudioItem("Audio591044_1.wav", "Low tone", null, AudioItem.TrackType.ASSET));
		builder.items.add(new AudioItem("Audio591044_2.wav", "Middle tone", null, AudioItem.TrackType.ASSET));
		final Playlist playlist = builder.build();
		playTrack(playlist, 0);
		// One MEDIA_DURATION is enough to reach the end of a track.
		playFor(Host.MEDIA_DURATION);
		assertEquals("OFF: the next track", List.of("NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "Preparing", "Playing"), heard);
		assertEquals(1, playlist.getCurrentIndex());
		playFor(Host.MEDIA_DURATION);
		// At the end of the last track with repeat OFF, only Stopped is heard.
		assertEquals("OFF: the player stops after the last track", List.of("Stopped"), heard);

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		playTrack(playlist, 0);
		playFor(Host.MEDIA_DURATION);
		assertEquals("ONE_TRACK: the same track again", List.of("NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "Preparing", "Playing"), heard);
		assertEquals(0, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Starting at the last track (index 1) shows the wraparound: after its end the index is 0
		// and playing goes on.
		playTrack(playlist, 1);
		playFor(Host.MEDIA_DURATION);
		assertEquals("ALL_TRACKS: the first track after the last", 0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	/** Audio591044's download-and-play intent (context menu group 11), as the cache sends it once the download is done. */
	private Intent downloadAndPlayIntent() {
		final Intent playIntent = new Intent("com.dev.app.pro.halim.hafize.audio.action.PLAY", null, host.app, AudioService.class);
		playIntent.putExtra(EXTRA + "TRACK_INDEX", 1);
		playIntent.putExtra(EXTRA + "PLAYER_TYPE", 0);
		playIntent.putExtra(EXTRA + "PLAYLIST_ID", PLAYLIST_ID);
		playIntent.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio591044_PlaylistManager.getActionPrefix());
		playIntent.putExtra(EXTRA + "TITLE", "Middle tone");
		final Intent plmIntent = Audio591044_PlaylistManager.createLoadIntent(host.app, "Audio591044_playlist.json");
		// The pending intent wraps a playlist-manager load of Audio591044_playlist.json, which is
		// how a player that does not hold PLAYLIST_ID gets it read.
		playIntent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 2, plmIntent, 0));
		return playIntent;
	}

	@Test
	public void aPlayNamingAPlaylistThePlayerDoesNotHoldHasItsManagerLoadItFirst() throws Exception {
		send(downloadAndPlayIntent());
		// Before the file exists the load finds nothing, so no TRACK_CHANGED is heard and the play
		// ends in ERROR.
		assertEquals("no playlist file", List.of("NOW_PLAYING_TEXT_CHANGED", "Preparing", "Stopped", "ERROR"), heard);
		assertEquals("Unable to play Middle tone", errorMessage);

		// Writes the playlist under the file name the load intent asks for.
		new Playlist.PlaylistLoader(playlist()).write(host.app, "Audio591044_playlist.json");
		send(downloadAndPlayIntent());
		// Loading and then playing takes more than one host run, so the test polls until the
		// service plays.
		host.waitFor(() -> service.isPlaying());
		assertEquals(PLAYLIST_ID, service.getCurrentPlaylist().id);
		assertEquals(1, service.getCurrentPlaylist().getCurrentIndex());
		assertEquals("Middle tone", service.getNowPlayingText());
	}
}
