/*
 * Drives the Audio591050 screen, whose three rows are two tones and a live stream, through
 * ScreenDriver and Host under Robolectric. As in Audio591044Test, heard records the manager's
 * loaded and expanded broadcasts and the ringtone success by the part after the last dot. The
 * tests cover playing, transport controls, reopening onto the playing track, the options menu and
 * indicators, the row menu's alarm, ringtone and cache actions, and stream info with and without
 * its server. Row and menu positions are fixed, so reordering the playlist or either menu changes
 * what the tests exercise.
 */
package com.dev.app.pro.halim.hafize;

import static com.dev.app.pro.halim.hafize.ScreenDriver.rows;
import static com.dev.app.pro.halim.hafize.ScreenDriver.shown;
import static com.dev.app.pro.halim.hafize.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Audio591050 as a user drives it: opened from the launcher, its rows, controls, menus and track info. */
@RunWith(RobolectricTestRunner.class)
public class Audio591050Test {
	/**
	 * This screen's own manager prefix, so the broadcasts of other screens are not heard.
	 */
	private static final String MANAGER = "com.dev.app.pro.halim.hafize.Audio591050.PlaylistManager.broadcast.";

	/**
	 * host comes first because the rule is built with it.
	 */
	private final Host host = new Host();
	@Rule
	public final ScreenDriver user = new ScreenDriver(host);
	private List<String> heard;

	@Before
	public void listen() {
		heard = user.hear(MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_EXPANDED",
				"com.dev.app.pro.halim.hafize.SetRingtoneService.RINGTONE_SET");
	}

	/** Opens Audio591050 from the launcher and waits for its three rows. */
	private Audio591050 open() {
		// 3 is the number of rows to wait for.
		return (Audio591050) user.open(R.string.Audio591050_activity_title, 3);
	}

	@Test
	public void opensWithItsPlaylistPlaysATrackAndShowsTrackInfo() {
		Audio591050 screen = open();
		assertEquals("Low tone", text(rows(screen).getChildAt(0), R.id.row_title));
		// Row 2 is the live stream, titled "Live stream" in the list.
		assertEquals("Live stream", text(rows(screen).getChildAt(2), R.id.row_title));
		user.play(screen, 1);
		// Row 1 here is "High tone".
		assertEquals("High tone", text(screen, R.id.track_title));
		assertEquals("0:10", text(screen, R.id.time_total));
		assertEquals("Playing", text(rows(screen).getChildAt(1), R.id.row_state));
		user.chooseFromRowMenu(screen, 0, 6);
		assertEquals("Low tone", user.dialogText(R.id.title_text));
		assertEquals("Half a second at 330 Hz", user.dialogText(R.id.description_text));
		ShadowDialog.getLatestDialog().dismiss();
		user.chooseFromRowMenu(screen, 2, 6);
		host.waitFor(() -> user.dialogText(R.id.shoutcast_text).length() > 0);
		// The row title "Live stream" comes first, then the server's own title "Local stream".
		assertEquals("Live stream\n\nLocal stream", user.dialogText(R.id.title_text));
		assertTrue(user.dialogText(R.id.shoutcast_text).startsWith("The stream is online.\nListeners: "));
	}

	@Test
	public void pauseResumeNextPreviousAndSeekWork() {
		Audio591050 screen = open();
		user.play(screen, 0);
		user.pause(screen);
		// After a pause the pause button is hidden again.
		assertFalse(shown(screen, R.id.pause));
		assertEquals("Paused", text(rows(screen).getChildAt(0), R.id.row_state));
		screen.findViewById(R.id.play).performClick();
		host.waitFor(() -> shown(screen, R.id.pause));
		screen.findViewById(R.id.next).performClick();
		// Next from row 0 lands on "High tone".
		host.waitFor(() -> "High tone".equals(text(screen, R.id.track_title)) && shown(screen, R.id.pause));
		screen.findViewById(R.id.prev).performClick();
		host.waitFor(() -> "Low tone".equals(text(screen, R.id.track_title)) && shown(screen, R.id.pause));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		host.waitFor(() -> "0:05".equals(text(screen, R.id.time_current)));
		// A progress of 5000 with fromUser true must move the service to 5000 ms.
		assertEquals(5000, host.service(AudioService.class).getCurrentPosition());
	}

	@Test
	public void openedAgainTheScreenTakesItsSavedPlaylistOnTheTrackThatPlays() {
		// The first opening expands and saves the playlist, and its row 1 keeps playing after the
		// activities close.
		user.play(open(), 1);
		host.closeActivities();
		Audio591050 again = open();
		// Checked before waiting, so LOADED must already have been heard when open returns.
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_LOADED]", heard.toString());
		host.waitFor(() -> shown(again, R.id.pause));
		assertEquals("High tone", text(again, R.id.track_title));
		assertEquals("Playing", text(rows(again).getChildAt(1), R.id.row_state));
	}

	@Test
	public void theOptionsAndIndicatorsSetThePlayersModesShareTheTrackAndRefresh() {
		Audio591050 screen = open();
		AudioService player = host.service(AudioService.class);
		// A track plays first, so share has a title to send and refresh can be checked to keep the
		// row's state.
		user.play(screen, 0);
		user.chooseOption(screen, R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		repeat.performClick();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		user.chooseOption(screen, R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		user.chooseOption(screen, R.id.share);
		assertEquals("Listening to Low tone", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		user.chooseOption(screen, R.id.refresh);
		// The first opening's EXPANDED plus the one from refresh.
		host.waitFor(() -> heard.size() == 2);
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_EXPANDED]", heard.toString());
		// Row 0 still says Playing after the list is rebuilt.
		assertEquals("Playing", text(rows(screen).getChildAt(0), R.id.row_state));
	}

	@Test
	public void theRowMenuSetsATrackAsAlarmButNoStreamAndReachesTheCache() {
		// Robolectric's external storage is set to mounted before the screen opens.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Audio591050 screen = open();
		// Row menu item 3 sets row 0 as alarm. After the permission grant, RINGTONE_SET arrives
		// and the alarm default is no longer null.
		user.chooseFromRowMenu(screen, 0, 3);
		host.allowRequestedPermissions(screen);
		host.waitFor(() -> heard.contains("RINGTONE_SET"));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
		// Item 1 on the stream row only shows a toast, so no ringtone is set for a stream.
		user.chooseFromRowMenu(screen, 2, 1);
		assertEquals("A live stream cannot be set as ringtone.", ShadowToast.getTextOfLatestToast());
		AudioCacheService cache = host.service(AudioCacheService.class);
		user.chooseFromRowMenu(screen, 1, 18);
		// This screen's row 1 is cached under the file name Audio591044_3.wav.
		assertTrue(cache.isAvailable("Audio591044_3.wav"));
	}

	@Test
	public void trackInfoOfAStreamWhoseServerIsGoneStillShowsItsTitle() {
		Audio591050 screen = open();
		// With the server gone, the dialog keeps the row title and hides the shoutcast text.
		user.stream.stop();
		user.chooseFromRowMenu(screen, 2, 6);
		assertEquals("Live stream", user.dialogText(R.id.title_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
	}
}
