/*
 * Opens the Audio591063 screen and checks it as a user sees it. The first test reads the row
 * titles, plays the second row, checks the shown track title and the service's paused flag, then
 * opens the asset and stream dialogs. The second test advances the main looper's clock to check
 * the elapsed-time view, first while playing and then while paused.
 */
package com.dev.app.pro.halim.hafize;

import static com.dev.app.pro.halim.hafize.ScreenDriver.rows;
import static com.dev.app.pro.halim.hafize.ScreenDriver.shown;
import static com.dev.app.pro.halim.hafize.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Audio591063 as a user drives it, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio591063Test {
	private final Host host = new Host();
	@Rule
	public final ScreenDriver user = new ScreenDriver(host);

	/** Opens Audio591063 from the launcher and waits for its three rows. */
	private Audio591063 open() {
		// The cast holds because the launcher title belongs to this screen; a wrong title makes it
		// throw ClassCastException.
		return (Audio591063) user.open(R.string.Audio591063_activity_title, 3);
	}

	@Test
	public void opensWithItsPlaylistPlaysPausesAndShowsTrackInfo() {
		Audio591063 screen = open();
		assertEquals("Tagged track", text(rows(screen).getChildAt(0), R.id.row_title));
		assertEquals("Local stream", text(rows(screen).getChildAt(2), R.id.row_title));
		user.play(screen, 1);
		// The playing track's title is read from the screen's own track view rather than from a
		// row.
		assertEquals("Middle tone", text(screen, R.id.track_title));
		user.pause(screen);
		// Pausing is checked on the service the host holds, not on any view.
		assertTrue(host.service(AudioService.class).isPaused());
		user.chooseFromRowMenu(screen, 0, 6);
		assertEquals("Tagged track", user.dialogText(R.id.title_text));
		assertEquals("A short silent track with artist, album and year tags", user.dialogText(R.id.description_text));
		ShadowDialog.getLatestDialog().dismiss();
		user.chooseFromRowMenu(screen, 2, 6);
		host.waitFor(() -> user.dialogText(R.id.shoutcast_text).length() > 0);
		assertEquals("Local stream\n\nLocal stream", user.dialogText(R.id.title_text));
		assertTrue(user.dialogText(R.id.shoutcast_text).startsWith("The stream is online.\nListeners: "));
	}

	/** The elapsed time stands while a track plays and blinks while it is paused. */
	@Test
	public void theTimeBlinksOnlyWhilePaused() {
		Audio591063 screen = open();
		user.play(screen, 1);
		// 600 ms of main-looper time lets anything the screen scheduled in that span run before
		// the time view is checked.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertTrue(shown(screen, R.id.time_current));
		user.pause(screen);
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		// INVISIBLE, not GONE: the view keeps its space in the layout while it is hidden.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
	}
}
