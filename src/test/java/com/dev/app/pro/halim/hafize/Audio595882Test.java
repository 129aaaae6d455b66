package com.dev.app.pro.halim.hafize;

import static com.dev.app.pro.halim.hafize.Audio595881Test.chooseFromRowMenu;
import static com.dev.app.pro.halim.hafize.Audio595881Test.dialogText;
import static com.dev.app.pro.halim.hafize.Audio595881Test.open;
import static com.dev.app.pro.halim.hafize.Audio595881Test.rows;
import static com.dev.app.pro.halim.hafize.Audio595881Test.shown;
import static com.dev.app.pro.halim.hafize.Audio595881Test.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** Audio595882 as a user drives it from the launcher: play, pause, track info of an asset and of the live stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio595882Test {
	private Host host;
	private stubs.StreamServer stream;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		AudioService.runningService = null;
		stream = Host.startStream();
	}

	@After
	public void tearDown() {
		host.closeActivities();
		Host.stopStream(stream);
	}

	@Test
	public void playsPausesAndShowsTrackInfo() {
		Activity screen = open(host, R.string.Audio595882_activity_title);
		assertEquals("Middle tone", text(rows(screen).getChildAt(0), R.id.row_title));
		rows(screen).getChildAt(0).performClick();
		host.waitFor(() -> shown(screen, R.id.pause));
		assertEquals("Playing", text(rows(screen).getChildAt(0), R.id.row_state));
		screen.findViewById(R.id.pause).performClick();
		host.waitFor(() -> shown(screen, R.id.play));
		assertEquals("Paused", text(rows(screen).getChildAt(0), R.id.row_state));

		chooseFromRowMenu(host, screen, 1, 6);
		assertEquals("Tagged track", dialogText(host, R.id.title_text));
		assertEquals("Hafize Test Artist", dialogText(host, R.id.artist_text));
		ShadowDialog.getLatestDialog().dismiss();
		chooseFromRowMenu(host, screen, 2, 6);
		host.waitFor(() -> dialogText(host, R.id.shoutcast_text).length() > 0);
		assertEquals("Local stream\n\nLocal stream", dialogText(host, R.id.title_text));
		assertTrue(dialogText(host, R.id.shoutcast_text).startsWith("The stream is online.\nListeners: "));
	}

	/** A stream whose page is no status page is asked once; its info then shows without asking again. */
	@Test
	public void aStreamWithNoStatusPageIsNotAskedAgain() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/stream", exchange -> {
			asked.incrementAndGet();
			byte[] page = "<html><body>Welcome</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		web.start();
		// this server stands where the stream's machine is, as Host.startStream sets it
		System.setProperty("http.proxyPort", String.valueOf(web.getAddress().getPort()));
		try {
			Activity screen = open(host, R.string.Audio595882_activity_title);
			for (int i = 0; i < 2; i++) {
				chooseFromRowMenu(host, screen, 2, 6);
				assertEquals("Local stream", dialogText(host, R.id.title_text));
				assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
				ShadowDialog.getLatestDialog().dismiss();
			}
			assertEquals(1, asked.get());
		} finally {
			web.stop(0);
		}
	}
}
