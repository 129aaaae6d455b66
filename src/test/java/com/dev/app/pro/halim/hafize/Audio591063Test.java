package com.dev.app.pro.halim.hafize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Audio591063 as a user drives it, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio591063Test {
	private Host host;
	private stubs.StreamServer stream;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		AudioService.runningService = null;
		stream = Host.startStream();
	}

	@After
	public void tearDown() {
		host.closeActivities();
		Host.stopStream(stream);
	}

	/** Starts the app, taps Audio591063 in the launcher's list and waits for its rows. */
	private Audio591063 open() {
		Activity launcher = host.launch();
		ListView screens = (ListView) launcher.findViewById(R.id.screens);
		for (int i = 0; i < screens.getCount(); i++) {
			if (screens.getItemAtPosition(i).toString().equals(launcher.getString(R.string.Audio591063_activity_title))) {
				screens.performItemClick(screens.getChildAt(i), i, i);
			}
		}
		Audio591063 screen = (Audio591063) host.startedActivity();
		host.waitFor(() -> rows(screen).getChildCount() == 3);
		return screen;
	}

	private static RecyclerView rows(Activity screen) {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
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

	/** The text of a view of the latest dialog once that dialog shows it. */
	private String dialogText(int id) {
		host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(id) != null);
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void opensWithItsPlaylistPlaysPausesAndShowsTrackInfo() {
		Audio591063 screen = open();
		assertEquals("Tagged track", text(rows(screen).getChildAt(0), R.id.row_title));
		assertEquals("Local stream", text(rows(screen).getChildAt(2), R.id.row_title));
		rows(screen).getChildAt(1).performClick();
		host.waitFor(() -> shown(screen, R.id.pause));
		assertEquals("Middle tone", text(screen.getWindow().getDecorView(), R.id.track_title));
		screen.findViewById(R.id.pause).performClick();
		host.waitFor(() -> shown(screen, R.id.play));
		assertTrue(host.service(AudioService.class).isPaused());
		chooseFromRowMenu(screen, 0, 6);
		assertEquals("Tagged track", dialogText(R.id.title_text));
		assertEquals("A short silent track with artist, album and year tags", dialogText(R.id.description_text));
		ShadowDialog.getLatestDialog().dismiss();
		chooseFromRowMenu(screen, 2, 6);
		host.waitFor(() -> dialogText(R.id.shoutcast_text).length() > 0);
		assertEquals("Local stream\n\nLocal stream", dialogText(R.id.title_text));
		assertTrue(dialogText(R.id.shoutcast_text).startsWith("The stream is online.\nListeners: "));
	}

	/** The elapsed time stands while a track plays and blinks while it is paused. */
	@Test
	public void theTimeBlinksOnlyWhilePaused() {
		Audio591063 screen = open();
		rows(screen).getChildAt(1).performClick();
		host.waitFor(() -> shown(screen, R.id.pause));
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertTrue(shown(screen, R.id.time_current));
		screen.findViewById(R.id.pause).performClick();
		host.waitFor(() -> shown(screen, R.id.play));
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
	}
}
