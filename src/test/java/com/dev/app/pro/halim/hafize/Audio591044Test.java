/*
 * Drives the Audio591044 screen as a user would, under Robolectric. ScreenDriver opens the screen
 * from the launcher, taps rows and menu items and reads view text, while Host waits for conditions
 * and hands out the running services. Before each test, heard starts recording the playlist
 * manager's loaded and expanded broadcasts and SetRingtoneService's success, each under the part
 * of its action after the last dot and in the order they arrive. Rows and row menu items are
 * chosen by position, so reordering the playlist or the menu changes what each test does.
 */
package com.dev.app.pro.halim.hafize;

import static com.dev.app.pro.halim.hafize.ScreenDriver.rows;
import static com.dev.app.pro.halim.hafize.ScreenDriver.shown;
import static com.dev.app.pro.halim.hafize.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Audio591044 as a user drives it: opened from the launcher, its rows, controls and menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio591044Test {
	/**
	 * Action prefix of this screen's playlist manager; it contains the screen's name, so each
	 * screen's test hears only its own manager.
	 */
	private static final String MANAGER = "com.dev.app.pro.halim.hafize.Audio591044.PlaylistManager.broadcast.";

	/**
	 * host must be declared before user, because fields initialise in order and the rule is built
	 * with host.
	 */
	private final Host host = new Host();
	@Rule
	public final ScreenDriver user = new ScreenDriver(host);
	private List<String> heard;

	@Before
	public void listen() {
		// Registered before each test, so the broadcasts from the first opening are caught.
		heard = user.hear(MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_EXPANDED",
				"com.dev.app.pro.halim.hafize.SetRingtoneService.RINGTONE_SET");
	}

	/** Opens Audio591044 from the launcher and waits for its four rows. */
	private Audio591044 open() {
		// 4 is the number of rows to wait for. The cast fails if the launcher entry opens a
		// different screen.
		return (Audio591044) user.open(R.string.Audio591044_activity_title, 4);
	}

	@Test
	public void theFirstOpeningExpandsTheArraysAndTheNextLoadsTheSavedFile() {
		Audio591044 screen = open();
		assertEquals("Low tone", text(rows(screen).getChildAt(0), R.id.row_title));
		assertEquals("Local stream", text(rows(screen).getChildAt(3), R.id.row_title));
		// On a fresh install the playlist comes from expanding the arrays, so only EXPANDED has
		// been heard at this point.
		assertEquals("[PLAYLIST_EXPANDED]", heard.toString());
		open();
		// The second opening adds LOADED rather than another EXPANDED, which shows that the
		// expansion was saved to a file and that the file was read.
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_LOADED]", heard.toString());
	}

	@Test
	public void tappingARowPlaysIt() {
		Audio591044 screen = open();
		user.play(screen, 1);
		// While a track plays the play button is hidden. The total 0:10 is the length the player
		// reports, and only the played row shows a state.
		assertFalse(shown(screen, R.id.play));
		assertEquals("Middle tone", text(screen, R.id.track_title));
		assertEquals("0:00", text(screen, R.id.time_current));
		assertEquals("0:10", text(screen, R.id.time_total));
		assertEquals("Playing", text(rows(screen).getChildAt(1), R.id.row_state));
		assertEquals("", text(rows(screen).getChildAt(0), R.id.row_state));
	}

	@Test
	public void pauseResumeNextPreviousAndSeekWork() {
		Audio591044 screen = open();
		user.play(screen, 0);
		user.pause(screen);
		assertEquals("Paused", text(rows(screen).getChildAt(0), R.id.row_state));
		screen.findViewById(R.id.play).performClick();
		// waitFor gives the service's new state time to reach the screen before the check runs.
		host.waitFor(() -> shown(screen, R.id.pause));
		screen.findViewById(R.id.next).performClick();
		// Next from row 0 moves to row 1, "Middle tone"; prev then comes back to "Low tone".
		host.waitFor(() -> "Middle tone".equals(text(screen, R.id.track_title)) && shown(screen, R.id.pause));
		screen.findViewById(R.id.prev).performClick();
		host.waitFor(() -> "Low tone".equals(text(screen, R.id.track_title)) && shown(screen, R.id.pause));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, as a drag would do. 5000 ms shows as
		// 0:05, and the service's position must match it.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		host.waitFor(() -> "0:05".equals(text(screen, R.id.time_current)));
		assertEquals(5000, host.service(AudioService.class).getCurrentPosition());
	}

	@Test
	public void theShuffleAndRepeatItemsChangeTheModeTheIconAndSaySo() {
		Audio591044 screen = open();
		AudioService player = host.service(AudioService.class);
		ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
		// The tint before shuffle is kept so the test can show that it changes when shuffle turns
		// on.
		ColorFilter shuffleOff = shuffle.getColorFilter();
		user.chooseOption(screen, R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		assertFalse(shuffleOff.equals(shuffle.getColorFilter()));
		ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		// One tap from the starting mode gives ONE_TRACK, along with its icon and a toast.
		repeat.performClick();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		// Repeat-all from the menu switches the indicator back to the plain repeat icon.
		user.chooseOption(screen, R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void shareSendsTheListeningToText() {
		Audio591044 screen = open();
		user.play(screen, 1);
		user.chooseOption(screen, R.id.share);
		// getNextStartedActivity removes each started intent as it is read, so the next call sees
		// the next share.
		Intent share = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Middle tone", share.getStringExtra(Intent.EXTRA_TEXT));
		// Row menu item 4 shares that row's track, "High tone", while row 1 keeps playing.
		user.chooseFromRowMenu(screen, 2, 4);
		assertEquals("Listening to High tone", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsAnAssetsAndTheLiveStreamsDetails() {
		Audio591044 screen = open();
		// Row menu item 6 opens the info dialog; for an asset it shows the title and the
		// description.
		user.chooseFromRowMenu(screen, 0, 6);
		assertEquals("Low tone", user.dialogText(R.id.title_text));
		assertEquals("Half a second at 330 Hz", user.dialogText(R.id.description_text));
		ShadowDialog.getLatestDialog().dismiss();
		user.chooseFromRowMenu(screen, 3, 6);
		// The stream's status arrives later, so the test waits for the shoutcast text to fill in.
		host.waitFor(() -> user.dialogText(R.id.shoutcast_text).length() > 0);
		// The title text is the row title, a blank line, then the title the server reports; here
		// both are "Local stream".
		assertEquals("Local stream\n\nLocal stream", user.dialogText(R.id.title_text));
		// "online" means the server's status field was not 0.
		assertTrue(user.dialogText(R.id.shoutcast_text).startsWith("The stream is online.\nListeners: "));
	}

	@Test
	public void setAsRingtoneReachesSetRingtoneService() {
		// Robolectric's external storage is set to mounted before the screen opens.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Audio591044 screen = open();
		// Row menu item 1 sets the track as ringtone. The screen requests a permission, and the
		// test grants it before waiting for RINGTONE_SET.
		user.chooseFromRowMenu(screen, 0, 1);
		host.allowRequestedPermissions(screen);
		host.waitFor(() -> heard.contains("RINGTONE_SET"));
	}

	@Test
	public void refreshExpandsThePlaylistAgain() {
		Audio591044 screen = open();
		user.chooseOption(screen, R.id.refresh);
		// A size of 2 counts the first opening's EXPANDED plus the one from refresh.
		host.waitFor(() -> heard.size() == 2);
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_EXPANDED]", heard.toString());
		// Refresh expands the arrays again instead of loading the saved file, and the rebuilt list
		// still shows row 2.
		assertEquals("High tone", text(rows(screen).getChildAt(2), R.id.row_title));
	}

	@Test
	public void aCacheActionReachesAudioCacheService() {
		Audio591044 screen = open();
		AudioCacheService cache = host.service(AudioCacheService.class);
		// The cache is asked by file name, and this file is not available before the row action.
		assertFalse(cache.isAvailable("Audio591044_2.wav"));
		user.chooseFromRowMenu(screen, 1, 18);
		// Row menu item 18 is the cache action. The check runs without waitFor, so the cache must
		// record the file before chooseFromRowMenu returns.
		assertTrue(cache.isAvailable("Audio591044_2.wav"));
	}

	@Test
	public void openedAgainTheScreenShowsTheTrackThatPlays() {
		Audio591044 screen = open();
		user.play(screen, 1);
		// The activities close while the service keeps playing, so the new screen must take the
		// current track from the service.
		host.closeActivities();
		Audio591044 again = open();
		host.waitFor(() -> shown(again, R.id.pause));
		assertEquals("Middle tone", text(again, R.id.track_title));
		assertEquals("Playing", text(rows(again).getChildAt(1), R.id.row_state));
	}

	@Test
	public void trackInfoOfAStreamWhoseServerIsGoneStillShowsItsTitle() {
		Audio591044 screen = open();
		// With the stream server stopped, the status read fails.
		user.stream.stop();
		user.chooseFromRowMenu(screen, 3, 6);
		// The title is checked at once, and it stays the row title alone when the server cannot be
		// reached.
		assertEquals("Local stream", user.dialogText(R.id.title_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
	}

	/** A remote track that its row's menu downloads to play plays from the copy, playing, not streaming; one with no copy streams. */
	@Test
	public void aTrackDownloadedToPlayPlaysFromItsCopy() throws Exception {
		HttpServer web = ScreenDriver.serve("audio/mpeg", new byte[1000], new AtomicInteger());
		try {
			String song = "http://127.0.0.1:8000/song.mp3";
			String other = "http://127.0.0.1:8000/other.mp3";
			Playlist.PlaylistBuilder saved = new Playlist.PlaylistBuilder(host.app);
			saved.id = "Audio591044/playlist_1030397_532887_591044";
			saved.items.add(new AudioItem(song, "Song", null, AudioItem.TrackType.FILE));
			saved.items.add(new AudioItem(other, "Other", null, AudioItem.TrackType.FILE));
			// The saved playlist, holding two remote FILE tracks, is written under the screen's
			// playlist file before opening, so the screen loads it and shows 2 rows.
			new Playlist.PlaylistLoader(saved.build()).write(host.app, "Audio591044_playlist.json");
			List<ShadowMediaPlayer> players = new ArrayList<>();
			// Each MediaPlayer's shadow is recorded as it is created, so the last entry shows what
			// the service last played.
			ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
			Audio591044 screen = (Audio591044) user.open(R.string.Audio591044_activity_title, 2);
			AudioCacheService cache = host.service(AudioCacheService.class);
			AudioService player = host.service(AudioService.class);
			// Row menu item 11 downloads row 0 and then plays it; the wait lasts until playback
			// has started and the row says Playing.
			user.chooseFromRowMenu(screen, 0, 11);
			host.waitFor(() -> player.isPlaying() && "Playing".equals(text(rows(screen).getChildAt(0), R.id.row_state)));
			// The source is the song's cache path, not its URL.
			assertEquals(DataSource.toDataSource(cache.getCachePath(song)), players.get(players.size() - 1).getDataSource());
			assertFalse("what the screen's cache sync reads", player.isStreaming());
			user.play(screen, 1);
			// Row 1 has no copy, so it plays from its URL and counts as streaming.
			assertEquals(DataSource.toDataSource(other), players.get(players.size() - 1).getDataSource());
			assertTrue(player.isStreaming());
		} finally {
			// Stopping in finally frees port 8000 for later tests even when an assertion fails.
			web.stop(0);
		}
	}
}
