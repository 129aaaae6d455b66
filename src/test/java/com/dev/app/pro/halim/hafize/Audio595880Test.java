package com.dev.app.pro.halim.hafize;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import stubs.StreamServer;

/** Audio595880 as a user drives it from the launcher (the steps are Audio591055Test's and Audio595879Test's). */
@RunWith(RobolectricTestRunner.class)
public class Audio595880Test {
	private final Host host = new Host();
	private StreamServer stream;

	@Before
	public void startStream() throws IOException {
		stream = Host.startStream();
	}

	@After
	public void tearDown() {
		host.closeActivities();
		Host.stopStream(stream);
	}

	@Test
	public void playsPausesAndShowsTrackInfoFromTheLauncher() {
		Audio591055Test.playPauseAndTrackInfo(host, R.string.Audio595880_activity_title, "Low tone");
	}

	@Test
	public void cacheSyncKeepsTheCopiesOnDisk() throws IOException {
		Audio591055Test.cacheSyncKeepsTheCopiesOnDisk(host, R.string.Audio595880_activity_title);
	}

	@Test
	public void anAssetThatCannotBeOpenedShowsItsOwnDetails() {
		Audio595879Test.anAssetThatCannotBeOpenedShowsItsOwnDetails(host, R.string.Audio595880_activity_title);
	}

	@Test
	public void aStreamWithNoStatusPageIsAskedOnce() throws IOException {
		Audio595879Test.aStreamWithNoStatusPageIsAskedOnce(host, R.string.Audio595880_activity_title);
	}
}
