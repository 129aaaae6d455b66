/*
 * Opens the Audio595857 screen from the launcher and checks its rows, play and pause, and the
 * dialogs of an asset and of the stream, with the asset's artist, title and description. The
 * second test makes the playlist's folder point where nothing can be opened, then checks that the
 * asset's dialog still shows the title and description the playlist holds.
 */
package com.dev.app.pro.halim.hafize;

import static com.dev.app.pro.halim.hafize.ScreenDriver.rows;
import static com.dev.app.pro.halim.hafize.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Audio595857 as a user drives it, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio595857Test {
	private final Host host = new Host();
	@Rule
	public final ScreenDriver user = new ScreenDriver(host);

	/** Opens Audio595857 from the launcher and waits for its three rows. */
	private Audio595857 open() {
		return (Audio595857) user.open(R.string.Audio595857_activity_title, 3);
	}

	@Test
	public void opensWithItsPlaylistPlaysPausesAndShowsTrackInfo() {
		// Called before the screen opens, since the artist field is compared with the tagged
		// artist below.
		user.readTaggedAssetsArtist();
		Audio595857 screen = open();
		assertEquals("Tagged track", text(rows(screen).getChildAt(0), R.id.row_title));
		assertEquals("Local stream", text(rows(screen).getChildAt(2), R.id.row_title));
		user.play(screen, 1);
		assertEquals("Middle tone", text(screen, R.id.track_title));
		user.pause(screen);
		assertTrue(host.service(AudioService.class).isPaused());
		user.chooseFromRowMenu(screen, 0, 6);
		assertEquals("Tagged track", user.dialogText(R.id.title_text));
		assertEquals("Hafize Test Artist", user.dialogText(R.id.artist_text));
		assertEquals("A short silent track with artist, album and year tags", user.dialogText(R.id.description_text));
		ShadowDialog.getLatestDialog().dismiss();
		user.chooseFromRowMenu(screen, 2, 6);
		// The stream's status comes after the dialog, so the test polls for text before it reads
		// anything.
		host.waitFor(() -> user.dialogText(R.id.shoutcast_text).length() > 0);
		assertEquals("Local stream\n\nLocal stream", user.dialogText(R.id.title_text));
		assertTrue(user.dialogText(R.id.shoutcast_text).startsWith("The stream is online.\nListeners: "));
	}

	/** An asset that cannot be opened still shows its title and description. */
	@Test
	public void trackInfoOfAnAssetThatCannotBeOpenedShowsItsTitle() {
		Audio595857 screen = open();
		// Right after opening, the service may not hold a playlist yet, so the test waits for one
		// before it changes it.
		host.waitFor(() -> host.service(AudioService.class).getCurrentPlaylist() != null);
		// Pointing the folder at a name the test provides no files for leaves the asset
		// unopenable, so the dialog can rely only on the playlist's own title and description.
		host.service(AudioService.class).getCurrentPlaylist().folder = "missing";
		user.chooseFromRowMenu(screen, 0, 6);
		assertEquals("Tagged track", user.dialogText(R.id.title_text));
		assertEquals("A short silent track with artist, album and year tags", user.dialogText(R.id.description_text));
	}
}
