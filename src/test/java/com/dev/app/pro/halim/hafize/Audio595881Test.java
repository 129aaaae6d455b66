package com.dev.app.pro.halim.hafize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import stubs.StreamServer;

/** Audio595881 from the launcher: its playlist, play, pause, track info for an asset and the live stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio595881Test {
	private StreamServer streamServer;
	private Activity screen;

	@After
	public void stop() {
		if (streamServer != null) {
			Host.stopStream(streamServer);
		}
		close(screen);
	}

	@Test
	public void playsPausesAndShowsTrackInfo() throws Exception {
		streamServer = Host.startStream();
		Host host = new Host();
		screen = open(host, R.string.Audio595881_activity_title);
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals("Tagged track", row(rows, 0));

		rows.getChildAt(1).performClick();
		AudioService player = host.service(AudioService.class);
		host.waitFor(player::isPlaying);
		assertEquals("Low tone Playing", row(rows, 1));
		screen.findViewById(R.id.pause).performClick();
		host.waitFor(player::isPaused);
		assertEquals("Low tone Paused", row(rows, 1));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		AlertDialog info = trackInfo(host, rows, 0);
		assertEquals("Tagged track", text(info, R.id.title_text));
		assertEquals("Hafize Test Artist", text(info, R.id.artist_text));
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		info = trackInfo(host, rows, 2);
		assertEquals("Local stream", text(info, R.id.title_text).split("\n")[0]);
		assertTrue(text(info, R.id.shoutcast_text), text(info, R.id.shoutcast_text).contains("Max listeners: 32"));
	}

	/** Starts the app, taps the screen's title in the launcher and waits for its rows. */
	static Activity open(Host host, int title) throws Exception {
		// the host's part: the tags that the asset tagged.mp3 holds, as a device reads them
		DataSource.setFileDescriptorTransform((fd, offset) -> "java.io.FileDescriptor@" + offset);
		AssetFileDescriptor asset = host.app.getAssets().openFd("tagged.mp3");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Hafize Test Artist");
		Activity launcher = host.launch();
		ListView screens = (ListView) launcher.findViewById(R.id.screens);
		for (int i = 0; i < screens.getCount(); i++) {
			if (launcher.getString(title).equals(screens.getItemAtPosition(i).toString())) {
				screens.performItemClick(screens.getChildAt(i), i, i);
			}
		}
		Activity screen = host.startedActivity();
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		host.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
		row(rows, 0);
		return screen;
	}

	/** The user leaves the screen: it stops, so its receivers go (LocalBroadcastManager outlives a test). */
	static void close(Activity screen) {
		if (screen != null) {
			InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
		}
	}

	/** Long-presses a row, chooses Track info in its context menu and waits for the info dialog. */
	static AlertDialog trackInfo(Host host, RecyclerView rows, int row) {
		rows.getChildAt(row).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** A row's title and state, as shown once the list is laid out. */
	static String row(RecyclerView rows, int row) {
		rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
		rows.layout(0, 0, rows.getMeasuredWidth(), rows.getMeasuredHeight());
		View view = rows.getChildAt(row);
		return (((TextView) view.findViewById(R.id.row_title)).getText() + " " + ((TextView) view.findViewById(R.id.row_state)).getText()).trim();
	}
}
