/*
 * Runs the shared ScreenDriver scenarios against the Audio591055 screen. Each is given the
 * screen's launcher title, and the play scenario is also given the track title it should show
 * while playing.
 */
package com.dev.app.pro.halim.hafize;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** Audio591055 as a user drives it from the launcher: its playlist, play, pause, track info, cache. */
@RunWith(RobolectricTestRunner.class)
public class Audio591055Test {
	/**
	 * Built before the rule, which takes it in its constructor.
	 */
	private final Host host = new Host();
	@Rule
	public final ScreenDriver user = new ScreenDriver(host);

	@Test
	public void playsPausesAndShowsTrackInfoFromTheLauncher() {
		user.playPauseAndTrackInfo(R.string.Audio591055_activity_title, "Low tone");
	}

	@Test
	public void cacheSyncKeepsTheCopiesOnDisk() throws IOException {
		user.cacheSyncKeepsTheCopiesOnDisk(R.string.Audio591055_activity_title);
	}
}
