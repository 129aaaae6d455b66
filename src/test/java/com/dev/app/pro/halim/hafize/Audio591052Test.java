/*
 * Drives the Audio591052 screen through a ScreenDriver rule that shares this test's Host, as a
 * user would from the launcher. The first test plays the second row, pauses it and reads its state
 * text, then opens the menus of an asset row and of the stream row and checks the fields of each
 * dialog. The second test hands the shared cache-sync steps the screen's title. The last test
 * counts the requests a local server gets when it serves no status page, and expects one request
 * across two openings of the stream's menu.
 */
package com.dev.app.pro.halim.hafize;

import static com.dev.app.pro.halim.hafize.ScreenDriver.rows;
import static com.dev.app.pro.halim.hafize.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

/** Audio591052 as a user drives it from the launcher: play, pause, track info of an asset and of the live stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio591052Test {
	/**
	 * Declared before the rule so the driver gets a built host; field initializers run in order,
	 * and a later declaration would hand it null.
	 */
	private final Host host = new Host();
	@Rule
	public final ScreenDriver user = new ScreenDriver(host);

	@Test
	public void playsPausesAndShowsTrackInfo() {
		user.readTaggedAssetsArtist();
		Activity screen = user.open(R.string.Audio591052_activity_title, 3);
		assertEquals("Tagged silence", text(rows(screen).getChildAt(0), R.id.row_title));
		user.play(screen, 1);
		assertEquals("Playing", text(rows(screen).getChildAt(1), R.id.row_state));
		user.pause(screen);
		assertEquals("Paused", text(rows(screen).getChildAt(1), R.id.row_state));

		user.chooseFromRowMenu(screen, 0, 6);
		assertEquals("Tagged silence", user.dialogText(R.id.title_text));
		assertEquals("Hafize Test Artist", user.dialogText(R.id.artist_text));
		ShadowDialog.getLatestDialog().dismiss();
		user.chooseFromRowMenu(screen, 2, 6);
		// The stream's status shows up after the dialog does, so the test polls until its text is
		// not empty before it reads any field.
		host.waitFor(() -> user.dialogText(R.id.shoutcast_text).length() > 0);
		// The stream dialog's title holds the stream's name twice, with a blank line between.
		assertEquals("Local stream\n\nLocal stream", user.dialogText(R.id.title_text));
		assertTrue(user.dialogText(R.id.shoutcast_text).startsWith("The stream is online.\nListeners: "));
	}

	/** The cache sync asks the cache for a copy's path by its track's uri. */
	@Test
	public void cacheSyncKeepsTheCopiesOnDisk() throws java.io.IOException {
		user.cacheSyncKeepsTheCopiesOnDisk(R.string.Audio591052_activity_title);
	}

	/** A stream whose page is no status page is asked once (the helper keeps it as lastBadUrl); its info then shows without asking. */
	@Test
	public void aStreamWithNoStatusPageIsNotAskedAgain() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		HttpServer web = ScreenDriver.serveNoStatusPage(asked);
		try {
			user.readTaggedAssetsArtist();
			Activity screen = user.open(R.string.Audio591052_activity_title, 3);
			// The stream row's menu opens twice, so a second request to the server would lift the
			// count above one.
			for (int i = 0; i < 2; i++) {
				user.chooseFromRowMenu(screen, 2, 6);
				assertEquals("Local stream", user.dialogText(R.id.title_text));
				ShadowDialog.getLatestDialog().dismiss();
			}
			assertEquals(1, asked.get());
		} finally {
			// Stopping the server with no delay in finally frees its port even when an assertion
			// fails.
			web.stop(0);
		}
	}
}
