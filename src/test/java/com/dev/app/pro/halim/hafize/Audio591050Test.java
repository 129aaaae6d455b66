package com.dev.app.pro.halim.hafize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Audio591050 as a user drives it: opened from the launcher, its rows, controls, menus and track info. */
@RunWith(RobolectricTestRunner.class)
public class Audio591050Test {
	private static final String MANAGER = "com.dev.app.pro.halim.hafize.Audio591050.PlaylistManager.broadcast.";

	private Host host;
	private stubs.StreamServer stream;
	private final List<String> heard = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		host = new Host();
		AudioService.runningService = null;
		stream = Host.startStream();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] { MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_EXPANDED",
				"com.dev.app.pro.halim.hafize.SetRingtoneService.RINGTONE_SET" }) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		host.closeActivities();
		Host.stopStream(stream);
	}

	/** Starts the app, taps Audio591050 in the launcher's list and waits for its rows. */
	private Audio591050 open() {
		Activity launcher = host.launch();
		ListView screens = (ListView) launcher.findViewById(R.id.screens);
		for (int i = 0; i < screens.getCount(); i++) {
			if (screens.getItemAtPosition(i).toString().equals(launcher.getString(R.string.Audio591050_activity_title))) {
				screens.performItemClick(screens.getChildAt(i), i, i);
			}
		}
		Audio591050 screen = (Audio591050) host.startedActivity();
		host.waitFor(() -> rows(screen).getChildCount() == 3);
		return screen;
	}

	private static RecyclerView rows(Activity screen) {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private static boolean shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Taps a row and waits until its track plays. */
	private void play(Activity screen, int row) {
		rows(screen).getChildAt(row).performClick();
		host.waitFor(() -> shown(screen, R.id.pause));
	}

	/** Long-presses a row and taps the item of its context menu that is in the given group. */
	private void chooseFromRowMenu(Activity screen, int row, int group) {
		rows(screen).getChildAt(row).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			if (((MenuItem) menu.getListView().getItemAtPosition(i)).getGroupId() == group) {
				shadowOf(menu).clickOnItem(i);
				host.run();
				return;
			}
		}
		throw new AssertionError("no item of group " + group);
	}

	/** Chooses an item of the screen's options menu, in the toolbar. */
	private void chooseOption(Activity screen, int id) {
		((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
		host.run();
	}

	/** The text of a view of the latest dialog once that dialog shows it. */
	private String dialogText(int id) {
		host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(id) != null);
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void opensWithItsPlaylistPlaysATrackAndShowsTrackInfo() {
		Audio591050 screen = open();
		assertEquals("Low tone", text(rows(screen).getChildAt(0), R.id.row_title));
		assertEquals("Live stream", text(rows(screen).getChildAt(2), R.id.row_title));
		play(screen, 1);
		assertEquals("High tone", text(screen, R.id.track_title));
		assertEquals("0:10", text(screen, R.id.time_total));
		assertEquals("Playing", text(rows(screen).getChildAt(1), R.id.row_state));
		chooseFromRowMenu(screen, 0, 6);
		assertEquals("Low tone", dialogText(R.id.title_text));
		assertEquals("Half a second at 330 Hz", dialogText(R.id.description_text));
		ShadowDialog.getLatestDialog().dismiss();
		chooseFromRowMenu(screen, 2, 6);
		host.waitFor(() -> dialogText(R.id.shoutcast_text).length() > 0);
		assertEquals("Live stream\n\nLocal stream", dialogText(R.id.title_text));
		assertTrue(dialogText(R.id.shoutcast_text).startsWith("The stream is online.\nListeners: "));
	}

	@Test
	public void pauseResumeNextPreviousAndSeekWork() {
		Audio591050 screen = open();
		play(screen, 0);
		screen.findViewById(R.id.pause).performClick();
		host.waitFor(() -> shown(screen, R.id.play));
		assertFalse(shown(screen, R.id.pause));
		assertEquals("Paused", text(rows(screen).getChildAt(0), R.id.row_state));
		screen.findViewById(R.id.play).performClick();
		host.waitFor(() -> shown(screen, R.id.pause));
		screen.findViewById(R.id.next).performClick();
		host.waitFor(() -> "High tone".equals(text(screen, R.id.track_title)) && shown(screen, R.id.pause));
		screen.findViewById(R.id.prev).performClick();
		host.waitFor(() -> "Low tone".equals(text(screen, R.id.track_title)) && shown(screen, R.id.pause));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		host.waitFor(() -> "0:05".equals(text(screen, R.id.time_current)));
		assertEquals(5000, host.service(AudioService.class).getCurrentPosition());
	}

	@Test
	public void openedAgainTheScreenTakesItsSavedPlaylistOnTheTrackThatPlays() {
		play(open(), 1);
		host.closeActivities();
		Audio591050 again = open();
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_LOADED]", heard.toString());
		host.waitFor(() -> shown(again, R.id.pause));
		assertEquals("High tone", text(again, R.id.track_title));
		assertEquals("Playing", text(rows(again).getChildAt(1), R.id.row_state));
	}

	@Test
	public void theOptionsAndIndicatorsSetThePlayersModesShareTheTrackAndRefresh() {
		Audio591050 screen = open();
		AudioService player = host.service(AudioService.class);
		play(screen, 0);
		chooseOption(screen, R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		repeat.performClick();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		chooseOption(screen, R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		chooseOption(screen, R.id.share);
		assertEquals("Listening to Low tone", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		chooseOption(screen, R.id.refresh);
		host.waitFor(() -> heard.size() == 2);
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_EXPANDED]", heard.toString());
		assertEquals("Playing", text(rows(screen).getChildAt(0), R.id.row_state));
	}

	@Test
	public void theRowMenuSetsATrackAsAlarmButNoStreamAndReachesTheCache() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Audio591050 screen = open();
		chooseFromRowMenu(screen, 0, 3);
		host.allowRequestedPermissions(screen);
		host.waitFor(() -> heard.contains("RINGTONE_SET"));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
		chooseFromRowMenu(screen, 2, 1);
		assertEquals("A live stream cannot be set as ringtone.", ShadowToast.getTextOfLatestToast());
		AudioCacheService cache = host.service(AudioCacheService.class);
		chooseFromRowMenu(screen, 1, 18);
		assertTrue(cache.isAvailable("Audio591044_3.wav"));
	}

	@Test
	public void trackInfoOfAStreamWhoseServerIsGoneStillShowsItsTitle() {
		Audio591050 screen = open();
		stream.stop();
		chooseFromRowMenu(screen, 2, 6);
		assertEquals("Live stream", dialogText(R.id.title_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
	}
}
