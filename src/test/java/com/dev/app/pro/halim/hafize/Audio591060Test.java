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

/** Audio591060 as a user drives it from the launcher (the steps are Audio591055Test's). */
@RunWith(RobolectricTestRunner.class)
public class Audio591060Test {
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
		Audio591055Test.playPauseAndTrackInfo(host, R.string.Audio591060_activity_title, "Middle tone");
	}

	@Test
	public void cacheSyncKeepsTheCopiesOnDisk() throws IOException {
		Audio591055Test.cacheSyncKeepsTheCopiesOnDisk(host, R.string.Audio591060_activity_title);
	}

	/** A stream whose page is no status page is asked once: then its info shows at once, with no status. */
	@Test
	public void aStreamWithNoStatusPageIsNotAskedAgain() throws IOException {
		AtomicInteger asked = new AtomicInteger();
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", exchange -> {
			asked.incrementAndGet();
			byte[] page = "<html><body>Welcome to our radio</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		web.start();
		System.setProperty("http.proxyPort", String.valueOf(web.getAddress().getPort()));
		Activity screen = Audio591055Test.open(host, R.string.Audio591060_activity_title);
		assertEquals("Local stream|A live stream from this machine", Audio591055Test.trackInfo(host, screen, 2));
		assertEquals("Local stream|A live stream from this machine", Audio591055Test.trackInfo(host, screen, 2));
		assertEquals(1, asked.get());
		web.stop(0);
	}
}
