package com.dev.app.pro.halim.hafize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;

import stubs.StreamServer;

/** Audio591055 as a user drives it from the launcher: its playlist, play, pause, track info, cache. */
@RunWith(RobolectricTestRunner.class)
public class Audio591055Test {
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

	/** Starts the app, taps the screen with the given title in the launcher's list and waits for its three rows. */
	static Activity open(Host host, int titleRes) {
		Activity launcher = host.launch();
		ListView screens = (ListView) launcher.findViewById(R.id.screens);
		for (int i = 0; i < screens.getCount(); i++) {
			if (launcher.getString(titleRes).equals(screens.getItemAtPosition(i).toString())) {
				screens.performItemClick(screens.getChildAt(i), i, i);
			}
		}
		Activity screen = host.startedActivity();
		host.waitFor(() -> rows(screen).getChildCount() == 3);
		return screen;
	}

	static RecyclerView rows(Activity screen) {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	/**
	 * Long-presses a row, taps "track info" in its context menu and returns what the info dialog
	 * shows: its title, then the artist, the stream's status and the description where shown.
	 */
	static String trackInfo(Host host, Activity screen, int row) {
		rows(screen).getChildAt(row).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			if (((MenuItem) menu.getListView().getItemAtPosition(i)).getGroupId() == 6) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog info = ShadowDialog.getLatestDialog();
		String text = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
		for (int id : new int[] { R.id.artist_text, R.id.shoutcast_text, R.id.description_text }) {
			TextView view = (TextView) info.findViewById(id);
			text += view.getVisibility() == View.VISIBLE ? "|" + view.getText() : "";
		}
		info.dismiss();
		return text;
	}

	/** Plays the first row, pauses it, and shows the info of the tagged asset and of the live stream. */
	static void playPauseAndTrackInfo(Host host, int titleRes, String firstTitle) {
		Activity screen = open(host, titleRes);
		rows(screen).getChildAt(0).performClick();
		AudioService player = host.service(AudioService.class);
		host.waitFor(() -> player.isPlaying() && screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
		assertEquals(firstTitle, player.getCurrentItem().title);
		screen.findViewById(R.id.pause).performClick();
		host.waitFor(() -> player.isPaused() && screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);

		assertEquals("Tagged sound|A short silent sound with artist, album and year tags", trackInfo(host, screen, 1));
		String live = trackInfo(host, screen, 2);
		assertTrue(live, live.startsWith("Local stream\n\nLocal stream|The stream is online.\nListeners: "));
		assertTrue(live, live.endsWith("|A live stream from this machine"));
	}

	@Test
	public void playsPausesAndShowsTrackInfoFromTheLauncher() {
		playPauseAndTrackInfo(host, R.string.Audio591055_activity_title, "Low tone");
	}

	/** The screen's cache sync keeps a downloaded copy that is on disk, and resets one whose copy is gone. */
	static void cacheSyncKeepsTheCopiesOnDisk(Host host, int titleRes) throws IOException {
		AudioCacheService cache = host.service(AudioCacheService.class);
		File copy = new File(host.app.getCacheDir(), "tagged.mp3");
		assertTrue(copy.createNewFile());
		String live = "http://127.0.0.1:8000/stream";
		for (String uri : new String[] { "tagged.mp3", live }) {
			cache.cacheMap.setPath(uri, uri.equals(live) ? copy.getPath() + ".gone" : copy.getPath());
			cache.cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
		}
		open(host, titleRes);
		host.waitFor(() -> cache.getCacheItem(live).state == CacheItem.CacheState.NONE);
		assertTrue(cache.getCacheItem("tagged.mp3").retained);
	}

	@Test
	public void cacheSyncKeepsTheCopiesOnDisk() throws IOException {
		cacheSyncKeepsTheCopiesOnDisk(host, R.string.Audio591055_activity_title);
	}
}
