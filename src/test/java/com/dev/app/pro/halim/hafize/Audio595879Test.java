/*
 * Runs four shared ScreenDriver scenarios against the Audio595879 screen, each given the screen's
 * launcher title: play, pause and track info (which also gets the track title to expect), the
 * cache sync, an asset that cannot be opened, and a stream with no status page that is asked only
 * once.
 */
package com.dev.app.pro.halim.hafize;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** Audio595879 as a user drives it from the launcher (the steps are ScreenDriver's). */
@RunWith(RobolectricTestRunner.class)
public class Audio595879Test {
	/**
	 * Declared before the rule that is built from it, so the rule never gets null.
	 */
	private final Host host = new Host();
	@Rule
	public final ScreenDriver user = new ScreenDriver(host);

	@Test
	public void playsPausesAndShowsTrackInfoFromTheLauncher() {
		user.playPauseAndTrackInfo(R.string.Audio595879_activity_title, "Low tone");
	}

	@Test
	public void cacheSyncKeepsTheCopiesOnDisk() throws IOException {
		user.cacheSyncKeepsTheCopiesOnDisk(R.string.Audio595879_activity_title);
	}

	@Test
	public void anAssetThatCannotBeOpenedShowsItsOwnDetails() {
		user.anAssetThatCannotBeOpenedShowsItsOwnDetails(R.string.Audio595879_activity_title);
	}

	@Test
	public void aStreamWithNoStatusPageIsAskedOnce() throws IOException {
		user.aStreamWithNoStatusPageIsAskedOnce(R.string.Audio595879_activity_title);
	}
}
