package com.dev.app.pro.halim.hafize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

import stubs.StreamServer;

/** Audio591055 from the launcher: its playlist, play, pause, and track info through its helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio591055Test {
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

	/** Opens the screen with the given title from the launcher's list, and waits for its rows. */
	static Activity open(Host host, int titleRes) {
		Activity launcher = host.launch();
		ListView screens = (ListView) launcher.findViewById(R.id.screens);
		for (int i = 0; i < screens.getCount(); i++) {
			if (launcher.getString(titleRes).equals(screens.getItemAtPosition(i).toString())) {
				screens.performItemClick(screens.getChildAt(i), i, i);
			}
		}
		Activity screen = host.startedActivity();
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		host.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
		rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
		rows.layout(0, 0, rows.getMeasuredWidth(), rows.getMeasuredHeight());
		return screen;
	}

	/**
	 * Chooses "track info" in a row's context menu and, once the info dialog shows, returns what
	 * it was filled with: title, artist, the stream's status and the description, non-empty ones.
	 * (The fields, as Robolectric prepares a managed dialog only when it first creates it.)
	 */
	static String trackInfo(Host host, Activity screen, int row) {
		RoboMenuItem info = new RoboMenuItem(row);
		info.setGroupId(6);
		screen.onContextItemSelected(info);
		host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		String text = "";
		for (String field : new String[] { "trackInfoTitle", "trackInfoArtist", "trackInfoShoutcast", "trackInfoDescription" }) {
			String value = ReflectionHelpers.getField(screen, field);
			text += value == null || value.isEmpty() ? "" : "|" + value;
		}
		return text.substring(1);
	}

	/** The screen's cache sync keeps a downloaded copy that is on disk, and resets one whose copy is gone. */
	static void cacheSyncKeepsTheCopiesOnDisk(Host host, int titleRes) throws IOException {
		AudioCacheService cache = host.service(AudioCacheService.class);
		File copy = new File(host.app.getCacheDir(), "tagged.mp3");
		assertTrue(copy.createNewFile());
		String stream = "http://127.0.0.1:8000/stream";
		for (String uri : new String[] { "tagged.mp3", stream }) {
			cache.cacheMap.setPath(uri, uri.equals(stream) ? copy.getPath() + ".gone" : copy.getPath());
			cache.cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
		}
		open(host, titleRes);
		host.waitFor(() -> cache.getCacheItem(stream).state == CacheItem.CacheState.NONE);
		assertTrue(cache.getCacheItem("tagged.mp3").retained);
	}

	@Test
	public void cacheSyncKeepsTheCopiesOnDisk() throws IOException {
		cacheSyncKeepsTheCopiesOnDisk(host, R.string.Audio591055_activity_title);
	}

	@Test
	public void playsPausesAndShowsTrackInfoFromTheLauncher() {
		Activity screen = open(host, R.string.Audio591055_activity_title);
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(3, rows.getAdapter().getItemCount());
		rows.getChildAt(0).performClick();
		AudioService player = host.service(AudioService.class);
		host.waitFor(player::isPlaying);
		assertEquals("Low tone", player.getCurrentItem().title);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		screen.findViewById(R.id.pause).performClick();
		host.waitFor(player::isPaused);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		assertEquals("Tagged sound|A short silent sound with artist, album and year tags", trackInfo(host, screen, 1));
		String stream = trackInfo(host, screen, 2);
		assertTrue(stream, stream.startsWith("Local stream\n\nLocal stream|The stream is online."));
		assertTrue(stream, stream.endsWith("|A live stream from this machine"));
	}
}
