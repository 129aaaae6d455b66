package com.dev.app.pro.halim.hafize;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.StreamServer;

/** Audio595879 as a user drives it from the launcher (the steps are Audio591055Test's). */
@RunWith(RobolectricTestRunner.class)
public class Audio595879Test {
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
		Audio591055Test.playPauseAndTrackInfo(host, R.string.Audio595879_activity_title, "Low tone");
	}

	@Test
	public void cacheSyncKeepsTheCopiesOnDisk() throws IOException {
		Audio591055Test.cacheSyncKeepsTheCopiesOnDisk(host, R.string.Audio595879_activity_title);
	}

	/** An asset that cannot be opened still shows its own title and description. */
	static void anAssetThatCannotBeOpenedShowsItsOwnDetails(Host host, int titleRes) {
		Activity screen = Audio591055Test.open(host, titleRes);
		((PlaylistAdapter) Audio591055Test.rows(screen).getAdapter()).getItem(1).uri = "gone.mp3";
		assertEquals("Tagged sound|A short silent sound with artist, album and year tags", Audio591055Test.trackInfo(host, screen, 1));
	}

	@Test
	public void anAssetThatCannotBeOpenedShowsItsOwnDetails() {
		anAssetThatCannotBeOpenedShowsItsOwnDetails(host, R.string.Audio595879_activity_title);
	}

	/** A stream whose page is no status page is asked once: then its info shows at once, with no status. */
	static void aStreamWithNoStatusPageIsAskedOnce(Host host, int titleRes) throws IOException {
		AtomicInteger asked = new AtomicInteger();
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", exchange -> {
			asked.incrementAndGet();
			byte[] page = "<html><body>Welcome</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		web.start();
		System.setProperty("http.proxyPort", String.valueOf(web.getAddress().getPort()));
		try {
			Activity screen = Audio591055Test.open(host, titleRes);
			for (int i = 0; i < 2; i++) {
				assertEquals("Local stream|A live stream from this machine", Audio591055Test.trackInfo(host, screen, 2));
			}
			assertEquals(1, asked.get());
		} finally {
			web.stop(0);
		}
	}

	@Test
	public void aStreamWithNoStatusPageIsAskedOnce() throws IOException {
		aStreamWithNoStatusPageIsAskedOnce(host, R.string.Audio595879_activity_title);
	}
}
