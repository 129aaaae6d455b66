/*
 * Tests each playlist manager service by starting it with action intents, as the screens do, and
 * checking the broadcasts it sends back through LocalBroadcastManager. listen registers a receiver
 * that adds one manager's result broadcasts to the shared heard list. run clears that list, starts
 * the intents, and calls Host.waitFor until the named broadcast arrives. Each manager is addressed
 * through names built from its number, so the same helpers serve all fourteen, and every manager
 * uses the same file name in the app's files folder. setUp creates a fresh Host and starts the
 * local stream server, which tearDown stops.
 */
package com.dev.app.pro.halim.hafize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** The playlist managers' jobs, sent and heard as Audio591044 sends and hears them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Every extra key shares this prefix whatever the manager, while action and broadcast names
	 * use prefix(manager).
	 */
	private static final String EXTRA = "com.dev.app.pro.halim.hafize.PlaylistManager.extra.";
	private static final String FILE = "Audio591044_playlist.json";
	/**
	 * Each number maps to a class Audio<number>_PlaylistManager and, through prefix, to its action
	 * and broadcast names.
	 */
	private static final String[] MANAGERS = { "591043", "591044", "591046", "591050", "591052", "591055", "591057",
			"591060", "591063", "595857", "595879", "595880", "595881", "595882" };

	private Host host;
	/**
	 * Receivers stay registered for the whole test, so in the loops this list also gets broadcasts
	 * from managers listened to earlier.
	 */
	private final List<Intent> heard = new ArrayList<>();
	/** The stand-in stream server: it serves the .m3u track of Audio591044's arrays. */
	private stubs.StreamServer stream;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		// Reset so that no AudioService from an earlier test is seen through this static.
		AudioService.runningService = null;
		stream = Host.startStream();
	}

	@After
	public void tearDown() {
		Host.stopStream(stream);
	}

	private static String prefix(String manager) {
		// For example, "591044" gives com.dev.app.pro.halim.hafize.Audio591044.PlaylistManager.,
		// to which "action." or "broadcast." and a name are added.
		return "com.dev.app.pro.halim.hafize.Audio" + manager + ".PlaylistManager.";
	}

	private void listen(String manager) {
		final IntentFilter filter = new IntentFilter();
		// An intent matches only if all its categories are in the filter, so broadcasts carrying
		// CATEGORY_DEFAULT, or no category at all, get through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(prefix(manager) + "broadcast." + broadcast);
		}
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
	}

	private Class<?> managerClass(String manager) throws ClassNotFoundException {
		return Class.forName("com.dev.app.pro.halim.hafize.Audio" + manager + "_PlaylistManager");
	}

	/** The empty playlist a screen hands its manager before EXPAND, through the manager's static setter. */
	private void seed(String manager) throws Exception {
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
		builder.id = "Audio" + manager + "/playlist_1030397_532887_" + manager;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.ownerClassName = "com.dev.app.pro.halim.hafize.Audio" + manager;
		// The setter is found by shape, not by name: every static void method taking one Playlist
		// is called.
		for (Method method : managerClass(manager).getDeclaredMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == void.class
					&& method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == Playlist.class) {
				method.setAccessible(true);
				// The target is null because the method is static.
				method.invoke(null, builder.build());
			}
		}
	}

	private Intent send(String manager, String action) throws Exception {
		// This constructor sets the action and also the explicit component, so startService
		// reaches the manager class; the null is the data uri.
		final Intent intent = new Intent(prefix(manager) + "action." + action, null, host.app, managerClass(manager));
		intent.putExtra(EXTRA + "FILENAME", FILE);
		return intent;
	}

	private Intent expand(String manager) throws Exception {
		seed(manager);
		final Intent intent = send(manager, "EXPAND");
		// The track arrays are always Audio591044's, whatever the manager.
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio591044_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio591044_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio591044_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio591044_track_types);
		// This extra makes the manager save after expanding, which is why expand callers wait for
		// PLAYLIST_SAVED.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private Intent load(String manager, long maxAge) throws Exception {
		final Intent intent = send(manager, "LOAD");
		// The max age in ms: 86400000 is one day, and 1 makes a file written more than 1 ms
		// earlier stale.
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	private Intent heard(String broadcast) {
		for (Intent intent : heard) {
			// Matches on the action's ending, so it returns the first broadcast of that name from
			// any manager heard so far.
			if (intent.getAction().endsWith(broadcast)) {
				return intent;
			}
		}
		return null;
	}

	/** Starts the intents as the app does and waits for the broadcast; returns the first one heard. */
	private Intent run(String broadcast, Intent... intents) {
		// The list is cleared first, so the wait sees only broadcasts heard after this point.
		heard.clear();
		for (Intent intent : intents) {
			// startService only queues the intent; Host.run inside waitFor delivers the intents in
			// the order given.
			host.app.startService(intent);
		}
		host.waitFor(() -> heard(broadcast) != null);
		return heard(broadcast);
	}

	private static String status(Intent broadcast) {
		return broadcast.getStringExtra(EXTRA + "STATUS");
	}

	@Test
	public void loadOfAMissingFileIsNotFound() throws Exception {
		listen("591044");
		// No file has been written in this test, so the load finds none.
		assertEquals("NOT_FOUND", status(run("PLAYLIST_NOT_LOADED", load("591044", 86400000L))));
	}

	@Test
	public void expandBuildsTheScreensTracksAndSavesThem() throws Exception {
		listen("591044");
		run("PLAYLIST_SAVED", expand("591044"));
		// run waited only for PLAYLIST_SAVED; the expand broadcast must also be in heard by then.
		assertNotNull(heard("PLAYLIST_EXPANDED"));
		final Playlist expanded = Audio591044_PlaylistManager.getCurrentPlaylist();
		assertEquals(4, expanded.size());
		assertTrue(expanded.getItem(0).isAsset());
		// Items 0 and 3 follow Audio591044's arrays: the first is an asset and the last is a live
		// stream.
		assertTrue(expanded.getItem(3).trackType.isLiveStream());
		assertEquals("Audio591044/playlist_1030397_532887_591044", expanded.id);
		assertTrue(new File(host.app.getFilesDir(), FILE).exists());
	}

	@Test
	public void aLaterLoadGivesTheSameTracks() throws Exception {
		listen("591044");
		run("PLAYLIST_SAVED", expand("591044"));
		final Playlist expanded = Audio591044_PlaylistManager.getCurrentPlaylist();
		run("PLAYLIST_LOADED", load("591044", 86400000L));
		final Playlist loaded = Audio591044_PlaylistManager.getCurrentPlaylist();
		// The loaded playlist is a new object with the same identity and track order, so it was
		// read back rather than reused.
		assertTrue(loaded != expanded && loaded.isSamePlaylist(expanded) && loaded.hasSameOrder(expanded));
		assertEquals("Middle tone", loaded.getItem(1).title);
		assertEquals("A live stream from this machine", loaded.getItem(3).description);
	}

	@Test
	public void aFileOlderThanTheMaxAgeIsStale() throws Exception {
		listen("591044");
		run("PLAYLIST_SAVED", expand("591044"));
		// Sleeping 5 ms makes the saved file older than the 1 ms max age.
		Thread.sleep(5);
		assertEquals("STALE", status(run("PLAYLIST_NOT_LOADED", load("591044", 1L))));
	}

	/** In every manager, a cancel that comes before the expand job ends it with one CANCELLED_EXPANDING error. */
	@Test
	public void cancelStopsAJob() throws Exception {
		for (String manager : MANAGERS) {
			listen(manager);
			// Both intents are queued before run, so CANCEL reaches the manager before the expand
			// job has ended.
			final Intent error = run("ERROR", expand(manager), send(manager, "CANCEL"));
			assertEquals(manager, "CANCELLED_EXPANDING", status(error));
			// An extra pass gives any leftover work from the cancelled job a chance to run, so a
			// late broadcast or file would be caught below.
			host.run();
			assertNull(manager, heard("PLAYLIST_EXPANDED"));
			// Because nothing was saved, the next manager in the loop also starts with no file.
			assertFalse(manager, new File(host.app.getFilesDir(), FILE).exists());
			// With the one expected error removed, any second ERROR shows in the check below.
			heard.remove(error);
			assertNull(manager, heard("ERROR"));
		}
	}

	/** In every manager, a stored file that is no playlist is not loaded, and the status says it is an error. */
	@Test
	public void aFileThatIsNoPlaylistIsNotLoaded() throws Exception {
		// One bad file serves every manager, since they all use the same file name.
		final FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE);
		out.write("not a playlist".getBytes("UTF-8"));
		out.close();
		for (String manager : MANAGERS) {
			listen(manager);
			assertEquals(manager, "ERROR_LOADING", status(run("PLAYLIST_NOT_LOADED", load(manager, 0L))));
		}
	}

	/**
	 * Each manager, whatever its own names, expands, saves and loads back the same tracks; a player
	 * that has no playlist yet is handed the expanded one.
	 */
	@Test
	public void everyManagerExpandsSavesAndLoadsBack() throws Exception {
		// One player serves all the managers; its playlist is cleared before each expand, so the
		// check shows that each manager handed one over.
		final AudioService player = host.service(AudioService.class);
		for (String manager : MANAGERS) {
			// Deleting the file first keeps an earlier manager's saved file from answering this
			// manager's load.
			host.app.deleteFile(FILE);
			listen(manager);
			player.playlist = null;
			run("PLAYLIST_SAVED", expand(manager));
			assertEquals(manager, 4, player.playlist.size());
			final Intent loaded = run("PLAYLIST_LOADED", load(manager, 86400000L));
			// The id must be the one seed set for this manager.
			assertEquals(manager, "Audio" + manager + "/playlist_1030397_532887_" + manager,
					loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertNotNull(manager, loaded.getStringExtra(EXTRA + "FILENAME"));
		}
	}
}
