/*
 * Tests Playlist and AudioItem directly, without services: stepping through tracks with shuffle
 * and repeat, comparing copies, finding tracks, parceling an item, building from resource arrays
 * and expanding an m3u file. Playlists are built either through PlaylistExpander with generated
 * http uris or through PlaylistBuilder from Audio591044's arrays. Each test builds its own
 * playlists.
 */
package com.dev.app.pro.halim.hafize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

/** The playlist's rules that the screens, managers and player rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static Playlist playlist(String id, int tracks) {
		// The name is null, and one array serves as the uris, titles and descriptions alike.
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(id, null);
		final String[] files = new String[tracks];
		final String[] types = new String[tracks];
		for (int i = 0; i < tracks; i++) {
			// With 3 tracks, for example, the uris end in 0.mp3, 1.mp3 and 2.mp3, each also its
			// own title and description, and all are of type file.
			files[i] = "http://example.com/" + i + ".mp3";
			types[i] = "file";
		}
		return builder.expand(files, files, files, types).build();
	}

	@Test
	public void nextAndPreviousStopAtTheEndsUnlessAllTracksRepeat() {
		final Playlist playlist = playlist("p", 3);
		// A new playlist's first next reports true and lands on 0; previous from 0 then reports
		// false.
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertFalse(playlist.previous());
		playlist.setCurrentIndex(2);
		// At the last index, 2, next reports false and the index stays; with ALL_TRACKS, next
		// wraps to 0 and previous wraps back to 2.
		assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shuffledPlayStartsAtTheCurrentTrackAndPlaysEachOnce() {
		final Playlist playlist = playlist("p", 10);
		playlist.setCurrentIndex(3);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Shuffled while index 3 is current, so the shuffled order starts with track 3.
		playlist.shuffle();
		final Set<Integer> played = new HashSet<>();
		played.add(playlist.getCurrentIndex());
		// Each next must give an unseen index until next reports false, so all 10 tracks play
		// exactly once.
		while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
			assertTrue(played.add(playlist.getCurrentIndex()));
		}
		assertEquals(10, played.size());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.next(Playlist.AdvanceReason.MANUAL);
		// With repeat on, the shuffled order starts over at its first track, 3.
		assertEquals(3, playlist.getCurrentIndex());
		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		playlist.next(Playlist.AdvanceReason.MANUAL);
		// Back in sequential mode, next goes from 3 to 4 by index.
		assertEquals(4, playlist.getCurrentIndex());
	}

	@Test
	public void copiesAreTheSamePlaylistAndKeepTheirOwnOrder() {
		final Playlist playlist = playlist("p", 20);
		final Playlist copy = playlist("p", 20);
		// Two builds from the same id and uris count as the same playlist in the same order, yet
		// isEqualTo is false for them.
		assertTrue(playlist.isSamePlaylist(copy) && playlist.hasSameOrder(copy));
		assertFalse(playlist.isSamePlaylist(playlist("q", 20)) || playlist.isSamePlaylist(null));
		assertFalse(playlist.isEqualTo(copy));
		copy.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		copy.shuffle();
		// With 20 tracks, a shuffle practically never keeps the original order; hasSameOrder
		// compares order, not identity.
		assertFalse(playlist.hasSameOrder(copy));
		assertTrue(copy.hasSameOrder(copy));
	}

	@Test
	public void aTrackIsFoundAsTheSameEntryOrByItsUri() {
		final Playlist playlist = playlist("p", 3);
		final AudioItem track = playlist("p", 3).getItem(1);
		// An item from another build is found at 1; once its title changes it is no longer found
		// as an entry, but its uri still finds it.
		assertEquals(1, playlist.indexOfItem(track));
		track.title = "renamed";
		assertEquals(-1, playlist.indexOfItem(track));
		assertEquals(1, playlist.indexOfUri(track.uri));
		// AudioItem.empty() is not the same track as item 0.
		assertFalse(AudioItem.areSameTrack(AudioItem.empty(), playlist.getItem(0)));
	}

	@Test
	public void aTrackSurvivesAParcel() {
		final AudioItem item = new AudioItem("a.wav", "A", "An asset", AudioItem.TrackType.ASSET);
		item.artist = "Artist";
		item.year = "2024";
		final Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinding to 0 lets the copy read from where writing began.
		parcel.setDataPosition(0);
		final AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(copy.isSameTrack(item) && copy.isAsset());
		assertEquals("An asset", copy.description);
		assertEquals("Artist", copy.artist);
		// album was never set, so it comes back null.
		assertNull(copy.album);
		assertEquals("2024", copy.year);
	}

	@Test
	public void aScreenWithAPlaylistFileIsExpandableAndItsArraysBuild() {
		assertTrue(Playlist.hasExpandableTracks(context, R.array.Audio591044_track_types, R.array.Audio591044_track_files));
		final Playlist playlist = new Playlist.PlaylistBuilder(context).fromResources(context, R.array.Audio591044_track_files,
				R.array.Audio591044_track_titles, R.array.Audio591044_track_descriptions, R.array.Audio591044_track_types).build();
		assertEquals(4, playlist.size());
		// Item 2 is an asset without a shareable uri; item 3 is a remote live stream.
		assertTrue(playlist.getItem(2).isAsset() && !playlist.getItem(2).hasShareableUri());
		assertTrue(playlist.getItem(3).trackType.isLiveStream() && playlist.getItem(3).isRemote());
	}

	@Test
	public void anM3uFileExpandsIntoItsEntries() throws Exception {
		final File m3u = new File(context.getCacheDir(), "radio.m3u");
		final FileOutputStream out = new FileOutputStream(m3u);
		// The m3u holds an entry with an #EXTINF title and an http uri, then a blank line, then a
		// relative entry with no title.
		out.write("#EXTM3U\n#EXTINF:-1,First station\nhttp://127.0.0.1:8000/stream\n\nsecond.mp3\n".getBytes("UTF-8"));
		out.close();
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "P");
		final Playlist playlist = expander.expand(new String[] { "a.wav", m3u.toURI().toString() }, new String[] { "A", "Radio" },
				new String[] { "a", "r" }, new String[] { "asset", "live_stream" }).build();
		// a.wav stays one track and the m3u expands into its two entries: 1 + 2 = 3.
		assertEquals(3, playlist.size());
		assertEquals("First station", playlist.getItem(1).title);
		assertEquals("http://127.0.0.1:8000/stream", playlist.getItem(1).uri);
		assertEquals("Radio", playlist.getItem(2).title);
		// The relative entry resolves against the m3u's folder, takes the m3u's own title Radio
		// since it has no #EXTINF, and takes its live_stream type.
		assertEquals(new File(context.getCacheDir(), "second.mp3").toURI().toString(), playlist.getItem(2).uri);
		assertTrue(playlist.getItem(2).trackType.isLiveStream());
		// The expander is neither running nor pending once expand has returned.
		assertFalse(expander.isRunning() || expander.isPending());
		// A missing m3u, made by appending x.m3u to the real file's uri, makes build return null.
		assertNull(new Playlist.PlaylistExpander("p", "P").expand(new String[] { m3u.toURI() + "x.m3u" }, new String[] { "" },
				new String[] { "" }, new String[] { "file" }).build());
	}
}
