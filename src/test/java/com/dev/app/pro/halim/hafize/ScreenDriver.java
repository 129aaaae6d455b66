/*
 * Test helpers that open screens through the launcher's list, find rows and views, tap menu items
 * and then wait on a Host until the asynchronous result shows. As an ExternalResource, its before
 * and after bracket each test, so host work and the stream field are live only between them. Most
 * steps end in host.waitFor or host.run, because a tap only starts work that the host must still
 * carry out. The last four methods are whole scenarios that several screens' tests call with their
 * own title. Each expects exactly three rows, with the tagged asset at row 1 and the live stream
 * at row 2.
 */
package com.dev.app.pro.halim.hafize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The screens' tests drive the app through it as a user does: a screen opened from the launcher, its
 * rows and views, its rows' context menus, its options and the track-info dialog, and the steps that
 * several screens' tests share. As a test's @Rule it starts each test with no player service left
 * and the stand-in stream server running (Host.startStream), and ends it as the user leaves the app.
 */
final class ScreenDriver extends ExternalResource {
	final Host host;
	/**
	 * Set in before and stopped in after; it is null until the rule has run.
	 */
	stubs.StreamServer stream;

	ScreenDriver(Host host) {
		this.host = host;
	}

	@Override
	protected void before() throws IOException {
		// The field is static, so it outlives a test; clearing it keeps a service from an earlier
		// test in the same JVM out of this one.
		AudioService.runningService = null;
		stream = Host.startStream();
	}

	@Override
	protected void after() {
		// The screens close first, while the server still answers, and only then is the server
		// stopped.
		host.closeActivities();
		Host.stopStream(stream);
	}

	/** Starts the app and taps the screen of the given title in the launcher's list; the screen that opens. */
	Activity openFromLauncher(int title) {
		Activity launcher = host.launch();
		ListView screens = (ListView) launcher.findViewById(R.id.screens);
		// Every row whose text equals the title is clicked, and getChildAt(i) assumes the list is
		// unscrolled so that child i is position i. With no match nothing is clicked, and
		// startedActivity has no new screen to give.
		for (int i = 0; i < screens.getCount(); i++) {
			if (launcher.getString(title).equals(screens.getItemAtPosition(i).toString())) {
				screens.performItemClick(screens.getChildAt(i), i, i);
			}
		}
		return host.startedActivity();
	}

	/** Opens the screen of the given title from the launcher and waits until its rows show. */
	Activity open(int title, int rowCount) {
		Activity screen = openFromLauncher(title);
		// The wait ends only when the laid-out child count equals rowCount exactly, so a screen
		// that lays out more or fewer rows never satisfies it.
		host.waitFor(() -> rows(screen).getChildCount() == rowCount);
		return screen;
	}

	static RecyclerView rows(Activity screen) {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	static boolean shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Taps a row and waits until its track plays. */
	void play(Activity screen, int row) {
		// The row index counts laid-out children, which matches the adapter position only while
		// the list has not scrolled.
		rows(screen).getChildAt(row).performClick();
		host.waitFor(() -> shown(screen, R.id.pause));
	}

	/** Taps pause and waits until the play button shows. */
	void pause(Activity screen) {
		screen.findViewById(R.id.pause).performClick();
		host.waitFor(() -> shown(screen, R.id.play));
	}

	/** Long-presses a row and taps the item of its context menu that is in the given group. */
	void chooseFromRowMenu(Activity screen, int row, int group) {
		tapRowMenuItem(screen, row, group);
		// Runs what the tap started; a test that must look at the state in between calls
		// tapRowMenuItem instead.
		host.run();
	}

	/** As chooseFromRowMenu, but the host does not yet run what the tap started. */
	void tapRowMenuItem(Activity screen, int row, int group) {
		rows(screen).getChildAt(row).performLongClick();
		// The long press shows the context menu as a dialog, so the newest dialog is taken as the
		// menu; the cast fails if some other kind of dialog is newer.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			// Items are matched by group id, not by title or position, and the first match is
			// clicked; if none matches, the AssertionError below names the group.
			if (((MenuItem) menu.getListView().getItemAtPosition(i)).getGroupId() == group) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no item of group " + group);
	}

	/** Chooses an item of the screen's options menu, in the toolbar. */
	void chooseOption(Activity screen, int id) {
		((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
		host.run();
	}

	/** The text of a view of the latest dialog once that dialog shows it. */
	String dialogText(int id) {
		// All three conditions are needed: a dialog exists, it is showing, and its layout already
		// holds the view, which may appear only after the dialog is shown.
		host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(id) != null);
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	/**
	 * Chooses "track info" in a row's context menu and returns what the info dialog shows: its
	 * title, then the artist, the stream's status and the description where shown.
	 */
	String trackInfo(Activity screen, int row) {
		chooseFromRowMenu(screen, row, 6);
		// The wait is for a support-library AlertDialog only, so the context menu's framework
		// AlertDialog, still the newest dialog right after the tap, does not end it.
		host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog info = ShadowDialog.getLatestDialog();
		String text = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
		for (int id : new int[] { R.id.artist_text, R.id.shoutcast_text, R.id.description_text }) {
			TextView view = (TextView) info.findViewById(id);
			// Only visible views add "|" and their text. For the tagged asset the artist and
			// status are hidden, so the title and description give "Tagged sound|A short silent
			// sound…".
			text += view.getVisibility() == View.VISIBLE ? "|" + view.getText() : "";
		}
		// Dismissed so that the next trackInfo call waits for a fresh dialog, instead of at once
		// finding this one still showing.
		info.dismiss();
		return text;
	}

	/** The last word of each of the given broadcasts that the app sends from now on. */
	List<String> hear(String... actions) {
		// The list fills as broadcasts arrive, after this method returns. The receiver is never
		// unregistered, so it keeps collecting for the rest of the test; an action
		// "a.b.RINGTONE_SET" is kept as "RINGTONE_SET".
		List<String> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		// An intent matches only if every category it carries is in the filter, so adding DEFAULT
		// lets intents that carry it match, while intents with no category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : actions) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
		return heard;
	}

	/** The host's part: the artist tag of the asset tagged.mp3, as a device reads it from the file. */
	void readTaggedAssetsArtist() {
		// The data-source key of a descriptor is built from its offset alone. The key made here
		// therefore equals the one the app builds from its own descriptor of the same asset,
		// although the two FileDescriptor objects differ.
		DataSource.setFileDescriptorTransform((fd, offset) -> "java.io.FileDescriptor@" + offset);
		try (AssetFileDescriptor asset = host.app.getAssets().openFd("tagged.mp3")) {
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
					asset.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Hafize Test Artist");
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Starts a web server that stands where the stream's machine is, as Host.startStream sets it, and
	 * answers every request with body, of the given content type if one is given; asked counts the requests.
	 */
	static HttpServer serve(String type, byte[] body, AtomicInteger asked) throws IOException {
		// Port 0 lets the system pick a free port.
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", exchange -> {
			asked.incrementAndGet();
			if (type != null) {
				exchange.getResponseHeaders().set("Content-Type", type);
			}
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		web.start();
		// The property is JVM-wide and this method never resets it, so it stays at this server's
		// port after the server stops, until something sets it again.
		System.setProperty("http.proxyPort", String.valueOf(web.getAddress().getPort()));
		return web;
	}

	/** As serve: every request is answered with a page that is no status page. */
	static HttpServer serveNoStatusPage(AtomicInteger asked) throws IOException {
		return serve(null, "<html><body>Welcome</body></html>".getBytes(StandardCharsets.UTF_8), asked);
	}

	/** Plays the first row, pauses it, and shows the info of the tagged asset and of the live stream. */
	void playPauseAndTrackInfo(int title, String firstTitle) {
		// Row 0 is the first track; the title check uses the player service's current item rather
		// than the screen's text.
		Activity screen = open(title, 3);
		rows(screen).getChildAt(0).performClick();
		AudioService player = host.service(AudioService.class);
		host.waitFor(() -> player.isPlaying() && shown(screen, R.id.pause));
		assertEquals(firstTitle, player.getCurrentItem().title);
		screen.findViewById(R.id.pause).performClick();
		host.waitFor(() -> player.isPaused() && shown(screen, R.id.play));

		assertEquals("Tagged sound|A short silent sound with artist, album and year tags", trackInfo(screen, 1));
		String live = trackInfo(screen, 2);
		// Only the start and the end are fixed, because the listener counts between them depend on
		// the server's live state.
		assertTrue(live, live.startsWith("Local stream\n\nLocal stream|The stream is online.\nListeners: "));
		assertTrue(live, live.endsWith("|A live stream from this machine"));
	}

	/** The screen's cache sync keeps a downloaded copy that is on disk, and resets one whose copy is gone. */
	void cacheSyncKeepsTheCopiesOnDisk(int title) throws IOException {
		AudioCacheService cache = host.service(AudioCacheService.class);
		File copy = new File(host.app.getCacheDir(), "tagged.mp3");
		// createNewFile returns false if the file already exists, so the cache dir must start
		// without tagged.mp3.
		assertTrue(copy.createNewFile());
		String live = "http://127.0.0.1:8000/stream";
		for (String uri : new String[] { "tagged.mp3", live }) {
			// The live stream's entry points at a path that is never created, so the sync finds
			// its copy gone and resets it to NONE. The asset's entry points at the empty file just
			// made, so it is kept as retained.
			cache.cacheMap.setPath(uri, uri.equals(live) ? copy.getPath() + ".gone" : copy.getPath());
			cache.cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
		}
		open(title, 3);
		host.waitFor(() -> cache.getCacheItem(live).state == CacheItem.CacheState.NONE);
		assertTrue(cache.getCacheItem("tagged.mp3").retained);
	}

	/** An asset that cannot be opened still shows its own title and description. */
	void anAssetThatCannotBeOpenedShowsItsOwnDetails(int title) {
		Activity screen = open(title, 3);
		((PlaylistAdapter) rows(screen).getAdapter()).getItem(1).uri = "gone.mp3";
		assertEquals("Tagged sound|A short silent sound with artist, album and year tags", trackInfo(screen, 1));
	}

	/** A stream whose page is no status page is asked once: then its info shows at once, with no status. */
	void aStreamWithNoStatusPageIsAskedOnce(int title) throws IOException {
		AtomicInteger asked = new AtomicInteger();
		HttpServer web = serveNoStatusPage(asked);
		try {
			Activity screen = open(title, 3);
			// The second call must be answered without a new request, which is why asked must
			// still be 1 afterwards.
			for (int i = 0; i < 2; i++) {
				assertEquals("Local stream|A live stream from this machine", trackInfo(screen, 2));
			}
			assertEquals(1, asked.get());
		} finally {
			web.stop(0);
		}
	}
}
