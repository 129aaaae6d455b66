package com.dev.app.pro.halim.hafize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.StreamServer;

/** Audio591060 from the launcher: its playlist, play, pause, and track info through its helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio591060Test {
	private final Host host = new Host();
	private StreamServer streamServer;

	@Before
	public void startStreamServer() throws IOException {
		streamServer = Host.startStream();
	}

	@After
	public void stopStreamServer() {
		Host.stopStream(streamServer);
	}

	@Test
	public void cacheSyncKeepsTheCopiesOnDisk() throws IOException {
		Audio591055Test.cacheSyncKeepsTheCopiesOnDisk(host, R.string.Audio591060_activity_title);
	}

	/** A stream whose page is no status page is not asked again: its info then shows at once, with no status. */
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

	@Test
	public void playsPausesAndShowsTrackInfoFromTheLauncher() {
		Activity screen = Audio591055Test.open(host, R.string.Audio591060_activity_title);
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(3, rows.getAdapter().getItemCount());
		rows.getChildAt(0).performClick();
		AudioService player = host.service(AudioService.class);
		host.waitFor(player::isPlaying);
		assertEquals("Middle tone", player.getCurrentItem().title);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		screen.findViewById(R.id.pause).performClick();
		host.waitFor(player::isPaused);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		assertEquals("Tagged sound|A short silent sound with artist, album and year tags", Audio591055Test.trackInfo(host, screen, 1));
		String stream = Audio591055Test.trackInfo(host, screen, 2);
		assertTrue(stream, stream.startsWith("Local stream\n\nLocal stream|The stream is online."));
		assertTrue(stream, stream.endsWith("|A live stream from this machine"));
	}
}
