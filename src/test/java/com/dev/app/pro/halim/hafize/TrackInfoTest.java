/*
 * Runs MetadataFetchTask, AssetMetadataTask and StreamMetadataTask against local HTTP servers and
 * the MediaMetadataRetriever shadow, and records every callback, in arrival order, in the one list
 * told. The status tests assert the whole sequence, so any error call must come before the final
 * ShoutcastMetadata. The tag tests record "artist/album/year" strings, or null. @After stops both
 * servers so that no port or thread outlives a test.
 */
package com.dev.app.pro.halim.hafize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StreamServer;

/** The track-info tasks, each run as a screen runs it, with a callback like the screens' helpers. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private final Host host = new Host();
	/** What the screen was told, in order. */
	private final List<Object> told = new ArrayList<>();
	private final MetadataFetchTask.LoadCallback screen = new MetadataFetchTask.LoadCallback() {
		@Override
		public void onLoaded(ShoutcastMetadata metadata) {
			told.add(metadata);
		}

		@Override
		public void onError(String page, int code) {
			told.add(page + " " + code);
		}
	};
	private final TrackInfoListener tagScreen = new TrackInfoListener() {
		@Override
		public void onTrackInfoLoaded(TrackInfo info) {
			// The fields are joined with "/", so a missing tag shows as "null"; an artist with no
			// album or year gives "Artist/null/null".
			told.add(info == null ? null : info.artist + "/" + info.album + "/" + info.year);
		}
	};
	private StreamServer streamServer;
	private HttpServer webServer;

	@After
	public void stopServers() {
		if (streamServer != null) {
			streamServer.stop();
		}
		if (webServer != null) {
			webServer.stop(0);
			// Cleared so that a second stopServers call, made mid-test and again in @After, does
			// not stop the server twice.
			webServer = null;
		}
	}

	private List<Object> fetch(String uri) {
		// told is shared between calls, so a test that fetches twice must clear it in between, or
		// the second wait ends at once on the first result.
		new MetadataFetchTask(screen).execute(new String[] { uri });
		// onLoaded comes last, after any onError
		host.waitFor(() -> !told.isEmpty() && told.get(told.size() - 1) instanceof ShoutcastMetadata);
		return told;
	}

	/** A web server on this machine that answers every request with the given code and page. */
	private String web(int code, String page) throws Exception {
		webServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		webServer.createContext("/", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(code, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		webServer.start();
		return "http://127.0.0.1:" + webServer.getAddress().getPort() + "/radio";
	}

	@Test
	public void liveStreamShowsItsServersStatus() throws Exception {
		streamServer = new StreamServer(0, "Hafize FM, live", 5);
		String uri = "http://127.0.0.1:" + streamServer.port() + "/stream";
		URLConnection player = new URL(uri).openConnection();
		player.setRequestProperty("Accept", "audio/*");
		try (InputStream listener = player.getInputStream()) {
			ShoutcastMetadata status = (ShoutcastMetadata) fetch(uri).get(0);
			assertEquals("Hafize FM, live", status.getTitle());
			assertEquals(Arrays.asList(1, 1, 1, 1, 5, 64), Arrays.asList(status.status, status.currentListeners,
					status.uniqueListeners, status.peakListeners, status.maxListeners, status.bitrate));
		}
	}

	@Test
	public void pageThatIsNoStatusPageGivesTheErrorThenNoStatus() throws Exception {
		String uri = web(200, "<html><body>Welcome to our radio</body></html>");
		// empty() is compared by reference, as the screens do
		assertEquals(Arrays.asList(uri + " -1", ShoutcastMetadata.empty()), fetch(uri));
	}

	@Test
	public void assetTagsAreRead() throws Exception {
		AssetFileDescriptor asset = host.app.getAssets().openFd("tagged.mp3");
		// the host's part: the tags that the file holds, as a device reads them
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		// The key is built from the same descriptor, offset and length that the task reads, so the
		// shadow returns these values to it.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Hafize Test Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hafize Test Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		new AssetMetadataTask(tagScreen).execute(new AssetFileDescriptor[] { asset });
		host.waitFor(() -> !told.isEmpty());
		assertEquals(Arrays.asList("Hafize Test Artist/Hafize Test Album/2019"), told);
	}

	@Test
	public void remoteFileTagsAreReadAndAnUnreadableFileGivesNone() throws Exception {
		String uri = "http://127.0.0.1:8000/song.mp3";
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		// Setting the bad path as the data source throws, and the task then reports null instead
		// of failing.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"), new IllegalArgumentException());
		new StreamMetadataTask(tagScreen).execute(new String[] { uri });
		new StreamMetadataTask(tagScreen).execute(new String[] { "/sdcard/bad.mp3" });
		host.waitFor(() -> told.size() == 2);
		assertEquals(Arrays.asList("Artist/null/null", null), told);
	}

	@Test
	public void cancelledFetchTellsTheScreenNothing() throws Exception {
		streamServer = new StreamServer(0, "Hafize FM", 5);
		MetadataTask task = new MetadataFetchTask(screen);
		task.execute(new String[] { "http://127.0.0.1:" + streamServer.port() + "/stream" });
		// Cancelled right after execute, so neither callback may run, even if the request
		// finishes.
		task.cancel(true);
		host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertTrue(task.isCancelled());
		assertTrue(told.isEmpty());
	}

	/** The page's values are read by their place; a page with no body, or a word for a number, is no status page. */
	@Test
	public void statusPageRules() throws Exception {
		// Spaces around values are trimmed: " 0, 3,2 ,4,10,128, Night " gives status 0, current 3,
		// unique 2, peak 4, max 10, bitrate 128 and title "Night".
		ShoutcastMetadata status = (ShoutcastMetadata) fetch(web(200, "<html><body> 0, 3,2 ,4,10,128, Night </body></html>")).get(0);
		assertEquals(Arrays.asList("Night", 0, 3, 2, 4, 10, 128), Arrays.asList(status.getTitle(), status.status,
				status.currentListeners, status.uniqueListeners, status.peakListeners, status.maxListeners, status.bitrate));
		for (String page : new String[] { "<body>1,2,three,4,5,6,Night</body>", "1,2,3,4,5,6,Night" }) {
			told.clear();
			// Each page gets a fresh server on a new port, so the expected URI changes each time.
			stopServers();
			String uri = web(200, page);
			assertEquals(page, Arrays.asList(uri + " -1", ShoutcastMetadata.empty()), fetch(uri));
		}
	}

	/** Each failure tells its code: the HTTP code, -2 for no answer, -3 for no http address. */
	@Test
	public void failureCodes() throws Exception {
		String uri = web(404, "<html><body>Not found</body></html>");
		assertEquals(Arrays.asList(uri + " 404", ShoutcastMetadata.empty()), fetch(uri));
		// With the server stopped, the same URI gets no answer, which gives code -2.
		stopServers();
		told.clear();
		assertEquals(Arrays.asList(uri + " -2", ShoutcastMetadata.empty()), fetch(uri));
		told.clear();
		// The error carries the address as given, so "radio" is reported as "radio -3".
		assertEquals(Arrays.asList("radio -3", ShoutcastMetadata.empty()), fetch("radio"));
	}
}
