/*
 * Drives the Audio591046 screen through ScreenDriver and Host, opening it from the launcher with
 * three rows. The tests play and pause a row, read the info dialogs of a tagged asset and of the
 * live stream, run the shared cache sync check, and step the main looper to see the time blink.
 */
package com.dev.app.pro.halim.hafize;

import static com.dev.app.pro.halim.hafize.ScreenDriver.rows;
import static com.dev.app.pro.halim.hafize.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Audio591046 as a user drives it from the launcher: play, pause, track info of an asset and of the live stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio591046Test {
	private final Host host = new Host();
	@Rule
	public final ScreenDriver user = new ScreenDriver(host);

	@Test
	public void playsPausesAndShowsTrackInfo() {
		// Called before the screen opens, because the artist check on row 0's info depends on it.
		user.readTaggedAssetsArtist();
		Activity screen = user.open(R.string.Audio591046_activity_title, 3);
		assertEquals("Tagged silence", text(rows(screen).getChildAt(0), R.id.row_title));
		user.play(screen, 1);
		assertEquals("Playing", text(rows(screen).getChildAt(1), R.id.row_state));
		user.pause(screen);
		assertEquals("Paused", text(rows(screen).getChildAt(1), R.id.row_state));

		// Row menu item 6 opens the info dialog, and for this asset it shows the tagged artist.
		user.chooseFromRowMenu(screen, 0, 6);
		assertEquals("Tagged silence", user.dialogText(R.id.title_text));
		assertEquals("Hafize Test Artist", user.dialogText(R.id.artist_text));
		ShadowDialog.getLatestDialog().dismiss();
		user.chooseFromRowMenu(screen, 2, 6);
		// The stream's status arrives later, so the test waits for its text.
		host.waitFor(() -> user.dialogText(R.id.shoutcast_text).length() > 0);
		assertEquals("Local stream\n\nLocal stream", user.dialogText(R.id.title_text));
		assertTrue(user.dialogText(R.id.shoutcast_text).startsWith("The stream is online.\nListeners: "));
	}

	/** The cache sync asks the cache for a copy's path by its track's uri. */
	@Test
	public void cacheSyncKeepsTheCopiesOnDisk() throws java.io.IOException {
		// Runs the cache sync check that ScreenDriver shares between screens, here on this
		// screen's launcher entry.
		user.cacheSyncKeepsTheCopiesOnDisk(R.string.Audio591046_activity_title);
	}

	/** The current time stays shown while playing and blinks while paused. */
	@Test
	public void theTimeBlinksOnlyWhilePaused() {
		user.readTaggedAssetsArtist();
		Activity screen = user.open(R.string.Audio591046_activity_title, 3);
		user.play(screen, 1);
		// idleFor moves the main looper's clock 600 ms on, so any blink callback due in that time
		// runs; while playing, the time stays visible.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		user.pause(screen);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// After a pause, the same 600 ms leaves the time hidden.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
	}
}
