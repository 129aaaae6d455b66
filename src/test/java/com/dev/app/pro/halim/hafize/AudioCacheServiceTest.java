/*
 * Exercises AudioCacheService under Robolectric against a local HttpServer whose paths each script
 * one server behaviour: a plain song, a 404, a 404 held back, an HTML content type, a body that
 * stops midway, or a slow trickle. Tests drive the service with start intents or by binding to it,
 * then poll the local broadcasts it sends, which one receiver records in a list. Two latches let a
 * test hold the server at a known point and then let it go on. tearDown releases them so no
 * handler thread stays blocked after the test.
 */
package com.dev.app.pro.halim.hafize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix shared by the service's actions, broadcasts and extra keys; X adds the extra-key
	 * segment.
	 */
	private static final String P = "com.dev.app.pro.halim.hafize.";
	private static final String X = P + "extra.";
	/**
	 * Filled in setUp with the repeating pattern 0..255, so a byte-for-byte comparison catches
	 * truncated or shuffled writes.
	 */
	private static final byte[] SONG = new byte[100000];

	/**
	 * Not final: tests that simulate a new process replace it with a fresh Host.
	 */
	private Host host = new Host();
	/**
	 * Copy-on-write, so broadcast() can iterate while the receiver appends without a
	 * ConcurrentModificationException.
	 */
	private final List<Intent> received = new CopyOnWriteArrayList<>();
	/**
	 * Counted only when song.mp3 reaches its body, so a cache hit leaves the count unchanged.
	 */
	private final AtomicInteger songRequests = new AtomicInteger();
	/**
	 * One count: the first countDown lets every paused handler go on, and slow.mp3 checks
	 * getCount() to stop pacing.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Counted down when late.mp3 or stalled.mp3 reaches its pause, so the test knows the request
	 * is in flight.
	 */
	private final CountDownLatch stalled = new CountDownLatch(1);
	private HttpServer server;
	private AudioCacheService service;
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < SONG.length; i++) {
			SONG[i] = (byte) i;
		}
		// Port 0 takes any free port; uri() reads the real one back from the server address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool gives each exchange its own thread, so a handler parked on release does
		// not keep song.mp3 from being served.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/missing.mp3") || path.equals("/late.mp3")) {
				// late.mp3 answers only once the test lets it
				if (path.equals("/late.mp3")) {
					stalled.countDown();
					await(release);
				}
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				// page.mp3 claims to be HTML, so the service's response-type check has something
				// to refuse.
				exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
				// Announces the full 100000 bytes, so a body cut short leaves the client waiting
				// for the rest.
				exchange.sendResponseHeaders(200, SONG.length);
				OutputStream out = exchange.getResponseBody();
				// stalled.mp3 sends its first bytes, then nothing until the test ends
				if (path.equals("/stalled.mp3")) {
					out.write(SONG, 0, 1000);
					out.flush();
					stalled.countDown();
					await(release);
				}
				if (path.equals("/song.mp3")) {
					songRequests.incrementAndGet();
				}
				// 100 chunks of 1000 bytes; SONG.length is a multiple of 1000, so no write runs
				// past the array.
				for (int sent = 0; sent < SONG.length; sent += 1000) {
					out.write(SONG, sent, 1000);
					// slow.mp3 trickles until the test lets it go on
					if (path.equals("/slow.mp3") && release.getCount() > 0) {
						// Each chunk is flushed and followed by a 20 ms pause, about two seconds
						// for the whole song, long enough to see DOWNLOADING and cancel.
						out.flush();
						sleep();
					}
				}
			}
			exchange.close();
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		// An intent matches a filter only if the filter holds all its categories, so broadcasts
		// carrying the default category still reach the recorder.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
	}

	// LocalBroadcastManager outlives a test, so the test's receivers leave with it
	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
		host.destroy(AudioCacheService.class);
		// Releasing the latches before stop(0) lets handlers parked in await return instead of
		// blocking a pool thread.
		release.countDown();
		server.stop(0);
		// Clears the in-memory state kept for the default cache file, so the next test starts
		// empty.
		AudioCacheService.register("audio_cache.dat", null);
	}

	/**
	 * Wraps interruption unchecked so the helpers can be called from the handler lambda without
	 * declaring InterruptedException.
	 */
	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void await(CountDownLatch latch) {
		try {
			latch.await();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	private String uri(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	// as the screens' context menu sends it
	private void send(String action, String fromUri) {
		// Names the service explicitly, so the action string alone decides what the service does.
		Intent intent = new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
		intent.putExtra(X + "FROM_URI", fromUri);
		if (action.equals("DOWNLOAD")) {
			intent.putExtra(X + "AUTOPLAY", false);
		}
		host.app.startService(intent);
	}

	/**
	 * Returns the first recorded broadcast with this action whose string extra equals value, or
	 * null; value must not be null.
	 */
	private Intent broadcast(String action, String extra, String value) {
		for (Intent intent : received) {
			if (intent.getAction().equals(P + "AudioCache.broadcast." + action)
					&& value.equals(intent.getStringExtra(X + extra))) {
				return intent;
			}
		}
		return null;
	}

	private Intent waitFor(String action, String extra, String value) {
		// Queries again after the wait because the lambda only reports whether a match exists.
		host.waitFor(() -> broadcast(action, extra, value) != null);
		return broadcast(action, extra, value);
	}

	private String download(String fromUri) {
		send("DOWNLOAD", fromUri);
		// The DOWNLOADED broadcast carries the local file path under TO_PATH.
		return waitFor("DOWNLOADED", "FROM_URI", fromUri).getStringExtra(X + "TO_PATH");
	}

	// binds as the screens' cache connection does, and selects the cache file.
	private void bind(Host bindHost, String cacheFile) {
		bindHost.app.bindService(new Intent(bindHost.app, AudioCacheService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The service field is set only inside this callback, so it is valid only once the
				// connection has been delivered.
				service = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
				service.switchCache(cacheFile);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Tests use service right after bind, relying on this run to deliver the connection
		// callback.
		bindHost.run();
	}

	@Test
	public void downloadsIntoTheCacheFolder() throws Exception {
		String path = download(uri("song.mp3"));
		assertTrue(path.startsWith(host.app.getCacheDir().getPath() + File.separator));
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void secondRequestIsServedFromTheCache() {
		String path = download(uri("song.mp3"));
		send("DOWNLOAD", uri("song.mp3"));
		assertEquals(path, waitFor("ALREADY_IN_CACHE", "FROM_URI", uri("song.mp3")).getStringExtra(X + "TO_PATH"));
		// One request in total: the second DOWNLOAD never reached the server.
		assertEquals(1, songRequests.get());
		// no download is left running, so the service is out of the foreground
		assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFile() {
		String path = download(uri("song.mp3"));
		send("DELETE", uri("song.mp3"));
		assertEquals(path, waitFor("DELETED", "FROM_URI", uri("song.mp3")).getStringExtra(X + "TO_PATH"));
		assertFalse(new File(path).exists());
	}

	@Test
	public void failedDownloadReportsTheErrorMessage() {
		send("DOWNLOAD", uri("missing.mp3"));
		String message = waitFor("ERROR", "FILE", uri("missing.mp3")).getStringExtra(X + "ERROR_MESSAGE");
		// The message doubles as the assertion text, so a failure shows what the service reported.
		assertTrue(message, message.contains("404"));
	}

	@Test
	public void savedMapIsReadBackByANewService() {
		bind(host, "audio_cache.dat");
		String path = download(uri("song.mp3"));
		waitFor("SAVED", "FILENAME", "audio_cache.dat");
		host.destroy(AudioCacheService.class);
		// a new process: nothing is left in memory
		AudioCacheService.register("audio_cache.dat", null);
		host = new Host();
		bind(host, "audio_cache.dat");
		host.waitFor(() -> broadcast("LOADED", "FILENAME", "audio_cache.dat") != null);
		assertTrue(service.isCached(uri("song.mp3")));
		assertEquals(path, service.getCachePath(uri("song.mp3")));
	}

	@Test
	public void screenCacheFileIsMergedOnceAndDeleted() {
		// The service first selects the screen's own file, so the song is saved there and not in
		// audio_cache.dat.
		bind(host, "Audio591044_cache.dat");
		download(uri("song.mp3"));
		waitFor("SAVED", "FILENAME", "Audio591044_cache.dat");
		host.destroy(AudioCacheService.class);
		AudioCacheService.register("Audio591044_cache.dat", null);
		host = new Host();
		bind(host, "audio_cache.dat");
		download(uri("other.mp3"));
		// Merging must add song.mp3 to entries already in the main map, delete the screen file and
		// set the preference flag checked below.
		service.loadAndMerge("Audio591044_cache.dat");
		waitFor("LOADED", "FILENAME", "Audio591044_cache.dat");
		host.waitFor(() -> !host.app.getFileStreamPath("Audio591044_cache.dat").exists());
		assertTrue(service.isCached(uri("song.mp3")));
		assertTrue(service.isCached(uri("other.mp3")));
		assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Audio591044_cache.dat", false));
	}

	@Test
	public void cancelStopsOnlyTheDownloadsRequestedBeforeIt() {
		bind(host, "audio_cache.dat");
		send("DOWNLOAD", uri("slow.mp3"));
		// Cancels only once the transfer is running, not while it is still queued.
		host.waitFor(() -> service.getCacheItem(uri("slow.mp3")).state == CacheItem.CacheState.DOWNLOADING);
		service.cancelDownload(uri("slow.mp3"));
		waitFor("STATUS_CHANGE", "STATUS", "CANCELLED");
		String path = service.getCachePath(uri("slow.mp3"));
		assertFalse(new File(path).exists());
		assertFalse(new File(path + ".part").exists());
		// With the latch released slow.mp3 streams at full speed, and the same uri downloads to
		// the same path, so the cancel did not block later requests.
		release.countDown();
		assertEquals(path, download(uri("slow.mp3")));
	}

	// a server that stops sending holds up no download for good: the read times out, the cancel
	// asked for meanwhile ends that download, and the one queued behind it runs
	@Test
	public void aDownloadWhoseServerStopsSendingEnds() {
		bind(host, "audio_cache.dat");
		send("DOWNLOAD", uri("stalled.mp3"));
		host.waitFor(() -> stalled.getCount() == 0);
		send("DOWNLOAD", uri("song.mp3"));
		service.cancelDownload(uri("stalled.mp3"));
		// The deadline is twice MetadataFetchTask.TIMEOUT_MILLIS, so the stalled read can time out
		// and the queued song still finish.
		host.waitFor(() -> broadcast("DOWNLOADED", "FROM_URI", uri("song.mp3")) != null, 2 * MetadataFetchTask.TIMEOUT_MILLIS);
		assertTrue(broadcast("STATUS_CHANGE", "STATUS", "CANCELLED") != null);
	}

	// a download that fails after the cache file changed ends there, and the uri can be asked for again
	@Test
	public void aDownloadThatFailsAfterTheCacheFileChangedCanBeAskedForAgain() {
		bind(host, "audio_cache.dat");
		send("DOWNLOAD", uri("late.mp3"));
		host.waitFor(() -> stalled.getCount() == 0);
		// Switches the cache file while late.mp3 is held, so its 404 arrives after the change.
		service.switchCache("other_cache.dat");
		release.countDown();
		// The service leaving the foreground shows the failed download has fully ended before the
		// uri is asked for again.
		host.waitFor(() -> shadowOf(service).isForegroundStopped());
		send("DOWNLOAD", uri("late.mp3"));
		waitFor("ERROR", "FILE", uri("late.mp3"));
	}

	// a change made while the map is written, after the saver read it, is left to the next save
	@Test
	public void aChangeMadeWhileTheMapIsSavedIsSavedLater() {
		bind(host, "audio_cache.dat");
		String path = download(uri("song.mp3"));
		waitFor("SAVED", "FILENAME", "audio_cache.dat");
		// Calls onStartCommand directly, and the saver is then run by hand from the intent the
		// service started, so the save runs outside the normal looper flow.
		service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 0);
		host.service(AudioCacheSaver.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 0);
		// Sleeps while the main looper is idle, that is until the saver has posted its answer
		// back, so the changes below land after the map was read.
		while (shadowOf(Looper.getMainLooper()).isIdle()) {
			sleep();
		}
		// the system clears the cache folder, and the user deletes the song before the save is answered
		new File(path).delete();
		service.deleteCache(uri("song.mp3"));
		host.run();
		// Drops the earlier SAVED broadcast so only the save requested below can satisfy waitFor.
		received.clear();
		Intent saveIfChanged = new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class);
		// With ONLY_IF_CHANGED a save happens only if the map changed, so SAVED proves the
		// deletion made during the first save was noticed.
		host.app.startService(saveIfChanged.putExtra(X + "ONLY_IF_CHANGED", true));
		waitFor("SAVED", "FILENAME", "audio_cache.dat");
	}

	@Test
	public void refusedResponseTypeIsAnError() {
		send("DOWNLOAD", uri("page.mp3"));
		waitFor("ERROR", "FILE", uri("page.mp3"));
		// A refused response leaves neither a cache entry nor a file at the computed path.
		assertFalse(host.service(AudioCacheService.class).isCached(uri("page.mp3")));
		assertFalse(new File(host.service(AudioCacheService.class).getCachePath(uri("page.mp3"))).exists());
	}

	@Test
	public void selectingTheCacheFileKeepsEarlierDownloads() {
		// The song is downloaded before any cache file is selected; selecting audio_cache.dat
		// afterwards must not drop it.
		download(uri("song.mp3"));
		bind(host, "audio_cache.dat");
		assertTrue(service.isCached(uri("song.mp3")));
	}
}
