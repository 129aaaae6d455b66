package com.dev.app.pro.halim.hafize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Audio595881 as a user drives it from the launcher: play, pause, track info of an asset and of the live stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio595881Test {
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
		Activity screen = open(host, R.string.Audio595881_activity_title);
		assertEquals("Tagged track", text(rows(screen).getChildAt(0), R.id.row_title));
		rows(screen).getChildAt(1).performClick();
		host.waitFor(() -> shown(screen, R.id.pause));
		assertEquals("Playing", text(rows(screen).getChildAt(1), R.id.row_state));
		screen.findViewById(R.id.pause).performClick();
		host.waitFor(() -> shown(screen, R.id.play));
		assertEquals("Paused", text(rows(screen).getChildAt(1), R.id.row_state));

		chooseFromRowMenu(host, screen, 0, 6);
		assertEquals("Tagged track", dialogText(host, R.id.title_text));
		assertEquals("Hafize Test Artist", dialogText(host, R.id.artist_text));
		ShadowDialog.getLatestDialog().dismiss();
		chooseFromRowMenu(host, screen, 2, 6);
		host.waitFor(() -> dialogText(host, R.id.shoutcast_text).length() > 0);
		assertEquals("Local stream\n\nLocal stream", dialogText(host, R.id.title_text));
		assertTrue(dialogText(host, R.id.shoutcast_text).startsWith("The stream is online.\nListeners: "));
	}

	/** Starts the app, taps the screen's title in the launcher's list and waits for its rows. */
	static Activity open(Host host, int title) {
		// the host's part: the tags of the asset tagged.mp3, as a device reads them from the file
		DataSource.setFileDescriptorTransform((fd, offset) -> "java.io.FileDescriptor@" + offset);
		try (AssetFileDescriptor asset = host.app.getAssets().openFd("tagged.mp3")) {
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
					asset.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Hafize Test Artist");
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		Activity launcher = host.launch();
		ListView screens = (ListView) launcher.findViewById(R.id.screens);
		for (int i = 0; i < screens.getCount(); i++) {
			if (screens.getItemAtPosition(i).toString().equals(launcher.getString(title))) {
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

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static boolean shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Long-presses a row and taps the item of its context menu that is in the given group. */
	static void chooseFromRowMenu(Host host, Activity screen, int row, int group) {
		rows(screen).getChildAt(row).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			if (((MenuItem) menu.getListView().getItemAtPosition(i)).getGroupId() == group) {
				shadowOf(menu).clickOnItem(i);
				host.run();
				return;
			}
		}
		throw new AssertionError("no item of group " + group);
	}

	/** The text of a view of the latest dialog once that dialog shows it. */
	static String dialogText(Host host, int id) {
		host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(id) != null);
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}
}
