package com.dev.app.pro.halim.hafize;

import static com.dev.app.pro.halim.hafize.Audio595881Test.close;
import static com.dev.app.pro.halim.hafize.Audio595881Test.open;
import static com.dev.app.pro.halim.hafize.Audio595881Test.row;
import static com.dev.app.pro.halim.hafize.Audio595881Test.text;
import static com.dev.app.pro.halim.hafize.Audio595881Test.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.StreamServer;

/** Audio595882 from the launcher: its playlist, play, pause, track info for an asset and the live stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio595882Test {
	private StreamServer streamServer;
	private HttpServer webServer;
	private Activity screen;

	@After
	public void stop() {
		if (streamServer != null) {
			Host.stopStream(streamServer);
		}
		if (webServer != null) {
			webServer.stop(0);
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("http.nonProxyHosts");
		}
		close(screen);
	}

	@Test
	public void playsPausesAndShowsTrackInfo() throws Exception {
		streamServer = Host.startStream();
		Host host = new Host();
		screen = open(host, R.string.Audio595882_activity_title);
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals("Middle tone", row(rows, 0));

		rows.getChildAt(0).performClick();
		AudioService player = host.service(AudioService.class);
		host.waitFor(player::isPlaying);
		assertEquals("Middle tone Playing", row(rows, 0));
		screen.findViewById(R.id.pause).performClick();
		host.waitFor(player::isPaused);
		assertEquals("Middle tone Paused", row(rows, 0));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		AlertDialog info = trackInfo(host, rows, 1);
		assertEquals("Tagged track", text(info, R.id.title_text));
		assertEquals("Hafize Test Artist", text(info, R.id.artist_text));
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		info = trackInfo(host, rows, 2);
		assertEquals("Local stream", text(info, R.id.title_text).split("\\n")[0]);
		assertTrue(text(info, R.id.shoutcast_text), text(info, R.id.shoutcast_text).contains("Max listeners: 32"));
	}

	/** A stream whose page is no status page is asked once; its info then shows without asking again. */
	@Test
	public void streamWithNoStatusPageIsNotAskedAgain() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		webServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		webServer.createContext("/stream", exchange -> {
			asked.incrementAndGet();
			byte[] page = "<html><body>Welcome</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		webServer.start();
		// reached as the stream's machine, as Host.startStream does it
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(webServer.getAddress().getPort()));
		System.setProperty("http.nonProxyHosts", "");
		Host host = new Host();
		screen = open(host, R.string.Audio595882_activity_title);
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		for (int i = 0; i < 2; i++) {
			AlertDialog info = trackInfo(host, rows, 2);
			assertEquals("Local stream", text(info, R.id.title_text));
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
			info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		assertEquals(1, asked.get());
	}
}
