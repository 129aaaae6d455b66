/*
 * Runs the shared ScreenDriver scenarios against the Audio591060 screen: play, pause and track
 * info, the cache sync, and the single request to a stream with no status page. Each gets the
 * screen's launcher title, and the play scenario also gets the track title it should show.
 */
package com.dev.app.pro.halim.hafize;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** Audio591060 as a user drives it from the launcher (the steps are ScreenDriver's). */
@RunWith(RobolectricTestRunner.class)
public class Audio591060Test {
	/**
	 * Must stay above the rule, whose initializer reads it.
	 */
	private final Host host = new Host();
	@Rule
	public final ScreenDriver user = new ScreenDriver(host);

	@Test
	public void playsPausesAndShowsTrackInfoFromTheLauncher() {
		user.playPauseAndTrackInfo(R.string.Audio591060_activity_title, "Middle tone");
	}

	@Test
	public void cacheSyncKeepsTheCopiesOnDisk() throws IOException {
		user.cacheSyncKeepsTheCopiesOnDisk(R.string.Audio591060_activity_title);
	}

	/** A stream whose page is no status page is asked once: then its info shows at once, with no status. */
	@Test
	public void aStreamWithNoStatusPageIsNotAskedAgain() throws IOException {
		user.aStreamWithNoStatusPageIsAskedOnce(R.string.Audio591060_activity_title);
	}
}
