/*
 * The tracks sit in a private list fixed at construction, and currentIndex is a track index, not a
 * play position. In shuffle mode the order array maps play positions to track indexes; move,
 * trackAt and positionOf translate between the two so that next and previous walk play order. The
 * nested classes fill a builder's items list from resources, by expanding M3U files over the
 * network, or from a JSON file that PlaylistLoader writes from a playlist's items. Nothing here is
 * synchronized; only the expander and loader keep volatile flags, so that they can be cancelled
 * from another thread.
 */
package com.dev.app.pro.halim.hafize;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's list of tracks with its play position, shuffle order and repeat mode. A screen builds
 * it from its four resource arrays (PlaylistBuilder); its playlist manager expands it
 * (PlaylistExpander) and reads and writes it as a file (PlaylistLoader).
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the player moves on: a screen's next (MANUAL), or the end of the current track. */
	public enum AdvanceReason { MANUAL, END_OF_TRACK }

	public enum PlaylistSource { AUTOMATIC }

	/** The logical playlist: copies with the same id are the same playlist (isSamePlaylist). */
	public String id;
	public String title;
	public String description;
	public String imageUrl;
	public String author;
	public String link;
	/** The asset folder of the tracks; null means the root of the assets. */
	public String folder;
	/** The screen that owns the playlist. */
	public String ownerClassName;
	public PlaylistSource source;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * PlaylistAdapter reads it to label the current row as playing or paused.
	 */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items;
	/** Track indexes in play order while shuffled; null until the first shuffle. */
	private int[] order;
	/**
	 * setCurrentIndex stores any value unchecked, so readers go through isValidIndex.
	 */
	private int currentIndex = -1;

	Playlist(PlaylistBuilder builder) {
		id = builder.id;
		title = builder.title;
		description = builder.description;
		imageUrl = builder.imageUrl;
		author = builder.author;
		link = builder.link;
		folder = builder.folder;
		ownerClassName = builder.ownerClassName;
		source = builder.source;
		shuffleMode = builder.shuffleMode;
		repeatMode = builder.repeatMode;
		// A copy, so later changes to the builder's list do not reach this playlist.
		items = new ArrayList<>(builder.items);
	}

	/** Debug hook the screens call before comparing their playlist with the player's; it has no effect. */
	public static void trace() {
	}

	/**
	 * Whether any track in the arrays is a playlist file that PlaylistExpander expands into its
	 * entries, so that the playlist is built by the screen's playlist manager.
	 */
	public static boolean hasExpandableTracks(Context context, int typesRes, int filesRes) {
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(typesRes);
		final String[] files = resources.getStringArray(filesRes);
		// types must have at least files.length entries.
		for (int i = 0; i < files.length; i++) {
			if (isExpandable(AudioItem.TrackType.parse(types[i]), files[i])) {
				return true;
			}
		}
		return false;
	}

	/** An M3U playlist that is not an asset: "http://host/radio.m3u" is expanded into its entries. */
	static boolean isExpandable(AudioItem.TrackType type, String file) {
		final int query = file.indexOf('?');
		final String path = query < 0 ? file : file.substring(0, query);
		return type != AudioItem.TrackType.ASSET && path.toLowerCase(Locale.US).endsWith(".m3u");
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The track at index, or null when there is none. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		final AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** The current track's index, -1 when there is none. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** The index of the same track (AudioItem.isSameTrack), -1 when there is none. */
	public int indexOfItem(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Uses isSameTrack, not equals, and the first match wins.
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	/** The index of the first track with this uri, -1 when there is none. */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri never matches, not even a track whose uri is null.
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Whether other is a copy of the same logical playlist, that is, has the same id. */
	public boolean isSamePlaylist(Playlist other) {
		// Two copies with null ids count as the same only when they are one object.
		return other != null && (other == this || id != null && id.equals(other.id));
	}

	/** Whether other is this very object. */
	public boolean isEqualTo(Object other) {
		return equals(other);
	}

	/** Whether other plays the same tracks in the same order, so that it needs no shuffle of its own. */
	public boolean hasSameOrder(Playlist other) {
		// Both sides are walked in their own play order, so two copies match when they play the
		// same sequence, whatever their shuffle modes.
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int position = 0; position < size(); position++) {
			if (!getItem(trackAt(position)).isSameTrack(other.getItem(other.trackAt(position)))) {
				return false;
			}
		}
		return true;
	}

	/** A new random play order that starts with the current track. */
	public void shuffle() {
		final List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			indexes.add(i);
		}
		// Each call gives a fresh random order, independent of any earlier one.
		Collections.shuffle(indexes);
		if (isValidIndex(currentIndex)) {
			// Integer.valueOf makes remove drop that value, not the element at that position.
			indexes.remove(Integer.valueOf(currentIndex));
			// With the current track first, playing on from it reaches every other track once
			// before wrapping.
			indexes.add(0, currentIndex);
		}
		// E.g. 4 tracks, current 2, shuffled [3, 2, 0, 1] becomes [2, 3, 0, 1].
		order = new int[indexes.size()];
		for (int position = 0; position < order.length; position++) {
			order[position] = indexes.get(position);
		}
	}

	/**
	 * Moves to the next track in play order. Past the last track it wraps round with ALL_TRACKS
	 * and otherwise stays. With no current track it moves to the first.
	 *
	 * At the end of a track, ONE_TRACK stays on it, so that it plays again.
	 *
	 * @return false when it stayed, but for ONE_TRACK.
	 */
	public boolean next(AdvanceReason reason) {
		// Only an end-of-track advance repeats; a manual next still moves on under ONE_TRACK, and
		// at the last track returns false as with OFF.
		if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		return move(1);
	}

	/** Moves to the previous track in play order, as next does the other way. */
	public boolean previous() {
		return move(-1);
	}

	private boolean move(int step) {
		final int count = items.size();
		if (count == 0) {
			return false;
		}
		// SHUFFLE set by a builder or a loaded file, with no shuffle call yet, gets its order on
		// the first move.
		if (shuffleMode == ShuffleMode.SHUFFLE && order == null) {
			shuffle();
		}
		// Without a valid current track both directions start at play position 0, the first track
		// in play order.
		int position = 0;
		if (isValidIndex(currentIndex)) {
			position = positionOf(currentIndex) + step;
			if (position < 0 || position >= count) {
				if (repeatMode != RepeatMode.ALL_TRACKS) {
					return false;
				}
				// Adding count first keeps the result non-negative: with 5 tracks, stepping back
				// from position 0 gives (-1 + 5) % 5 = 4, the last.
				position = (position + count) % count;
			}
		}
		// The play position is turned back into a track index before it is stored.
		currentIndex = trackAt(position);
		return true;
	}

	private int trackAt(int position) {
		// SEQUENTIAL ignores an existing order, which is kept and used again if SHUFFLE returns.
		return shuffleMode == ShuffleMode.SHUFFLE && order != null ? order[position] : position;
	}

	private int positionOf(int index) {
		// Linear search; outside shuffle it returns index itself.
		for (int position = 0; position < items.size(); position++) {
			if (trackAt(position) == index) {
				return position;
			}
		}
		return -1;
	}

	/** Builds a playlist from a screen's resource arrays, or from tracks a PlaylistExpander adds. */
	public static class PlaylistBuilder {
		public String id;
		public String title;
		public String description;
		public String imageUrl;
		public String author;
		public String link;
		public String folder;
		public String ownerClassName;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/**
		 * Package-private so the loader and the expander add to it directly; build copies it.
		 */
		final List<AudioItem> items = new ArrayList<>();

		/**
		 * The context is not used.
		 */
		public PlaylistBuilder(Context context) {
		}

		PlaylistBuilder() {
		}

		/** Adds a track for each entry of the four string arrays, as they stand. */
		public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			final Resources resources = context.getResources();
			final String[] files = resources.getStringArray(filesRes);
			final String[] titles = resources.getStringArray(titlesRes);
			final String[] descriptions = resources.getStringArray(descriptionsRes);
			final String[] types = resources.getStringArray(typesRes);
			// titles, descriptions and types must each have at least files.length entries.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
			}
			return this;
		}

		public Playlist build() {
			return new Playlist(this);
		}
	}

	/**
	 * Builds a playlist from the four arrays on a playlist manager's worker thread, reading each
	 * expandable track (an M3U file, see isExpandable) and adding its entries in its place. It can
	 * be cancelled from another thread; a playlist file that cannot be read, or whose server stops
	 * sending until the read times out, fails the expansion, and build then gives null.
	 */
	public static class PlaylistExpander extends PlaylistBuilder {
		/**
		 * Written on the worker or by cancel and read from other threads, hence volatile.
		 */
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;
		private boolean failed;

		/**
		 * id and title come from the caller; the rest keep the builder's defaults, SEQUENTIAL and
		 * OFF.
		 */
		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			try {
				// A cancel stops before the next track; tracks already added stay, and build still
				// gives a playlist of them.
				for (int i = 0; i < files.length && !cancelled; i++) {
					final AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
					if (isExpandable(type, files[i])) {
						// The entries take the place of the playlist file's own track, keeping its
						// position among the others.
						addEntries(files[i], titles[i], descriptions[i], type);
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				failed = true;
			}
			// Set on failure as well, so isRunning turns false either way.
			finished = true;
			return this;
		}

		/**
		 * Adds the entries of an M3U file, each with the type of the file's track and the title of
		 * its #EXTINF line (the track's title when it has none).
		 */
		private void addEntries(String playlistUri, String title, String description, AudioItem.TrackType type) throws IOException {
			final URL base = new URL(playlistUri);
			final URLConnection connection = base.openConnection();
			// Only the read has a timeout; connecting uses the default.
			connection.setReadTimeout(MetadataFetchTask.TIMEOUT_MILLIS);
			final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			try {
				String entryTitle = null;
				String line;
				// A cancel is checked on each line, so a long file stops at its next line.
				while ((line = reader.readLine()) != null && !cancelled) {
					line = line.trim();
					// An #EXTINF with no comma is skipped; the title is what follows the first
					// comma, e.g. "#EXTINF:123,Artist - Song" gives "Artist - Song".
					if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
						entryTitle = line.substring(line.indexOf(',') + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// An entry that new URL cannot resolve throws MalformedURLException, an
						// IOException, which fails the expansion.
						items.add(new AudioItem(new URL(base, line).toString(), entryTitle != null ? entryTitle : title, description, type));
						// An #EXTINF title applies to the next entry only.
						entryTitle = null;
					}
				}
			} finally {
				reader.close();
			}
		}

		@Override
		public Playlist build() {
			return failed ? null : super.build();
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return !started && !cancelled;
		}

		public boolean isRunning() {
			return started && !finished && !cancelled;
		}
	}

	/**
	 * Reads and writes a playlist as a JSON file in the app's files directory, stamped with the time
	 * it was written. A playlist manager may set state to CANCELLED from another thread.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

		/**
		 * volatile, so a CANCELLED set on another thread is seen by read and write.
		 */
		public volatile LoaderState state = LoaderState.IDLE;
		/** When the file read was written, in milliseconds since the epoch. */
		public long timestamp;
		/**
		 * Set only by the one-argument constructor and used only by write.
		 */
		private Playlist playlist;
		/**
		 * Set only by a read that was not cancelled and used by createPlaylist.
		 */
		private JSONObject file;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isReading() {
			return state == LoaderState.READING;
		}

		public boolean isWriting() {
			return state == LoaderState.WRITING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		/** Ends a read or write, unless it was cancelled meanwhile. */
		private synchronized void finish(LoaderState end) {
			// CANCELLED is never overwritten, so a cancel wins over a read or write that ends
			// later.
			if (state != LoaderState.CANCELLED) {
				state = end;
			}
		}

		/** Reads the file and its timestamp; a file that is no playlist leaves the loader failed. */
		public void read(Context context, String filename) throws IOException {
			// Any earlier CANCELLED is overwritten here.
			state = LoaderState.READING;
			try {
				final String text = readText(context.openFileInput(filename));
				// When cancelled during the read, the text is dropped and file keeps its earlier
				// value.
				if (!isCancelled()) {
					file = new JSONObject(text);
					// A missing or non-numeric timestamp throws JSONException, so the file counts
					// as no playlist.
					timestamp = file.getLong("timestamp");
				}
				finish(LoaderState.DONE);
			} catch (JSONException e) {
				// JSON errors are not thrown; callers learn of them from isFailed.
				finish(LoaderState.FAILED);
			} catch (IOException e) {
				// I/O errors, including a missing file, mark the loader failed and are still
				// thrown.
				finish(LoaderState.FAILED);
				throw e;
			}
		}

		/** The playlist of the file read. */
		public Playlist createPlaylist(Context context) {
			// Needs a read that set file; before one, file is null.
			final PlaylistBuilder builder = new PlaylistBuilder();
			// write leaves null fields out, since org.json's put with a null value removes the
			// key, and the null fallback restores them as null.
			builder.id = file.optString("id", null);
			builder.title = file.optString("title", null);
			builder.description = file.optString("description", null);
			builder.imageUrl = file.optString("imageUrl", null);
			builder.author = file.optString("author", null);
			builder.link = file.optString("link", null);
			builder.folder = file.optString("folder", null);
			builder.ownerClassName = file.optString("ownerClassName", null);
			if (file.has("source")) {
				builder.source = PlaylistSource.valueOf(file.optString("source"));
			}
			// A file written by write always holds both modes and items; without them valueOf gets
			// an empty string and throws IllegalArgumentException.
			builder.shuffleMode = ShuffleMode.valueOf(file.optString("shuffleMode"));
			builder.repeatMode = RepeatMode.valueOf(file.optString("repeatMode"));
			final JSONArray tracks = file.optJSONArray("items");
			for (int i = 0; i < tracks.length(); i++) {
				final JSONObject track = tracks.optJSONObject(i);
				final AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
						track.optString("description", null), AudioItem.TrackType.valueOf(track.optString("trackType")));
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				builder.items.add(item);
			}
			// Play position, shuffle order and player state are not stored, so the result starts
			// with no current track and Stopped.
			return builder.build();
		}

		/** Writes the playlist given to the constructor, stamped with the current time. */
		public void write(Context context, String filename) throws IOException {
			state = LoaderState.WRITING;
			try {
				// The same stamp goes into the file and stays in timestamp.
				timestamp = System.currentTimeMillis();
				final JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("trackType", item.trackType.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				final JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
						.put("title", playlist.title).put("description", playlist.description)
						.put("imageUrl", playlist.imageUrl).put("author", playlist.author).put("link", playlist.link)
						.put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName)
						.put("source", playlist.source != null ? playlist.source.name() : null)
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("items", tracks);
				// MODE_PRIVATE replaces any earlier file of that name.
				final FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				finish(LoaderState.DONE);
			} catch (JSONException e) {
				finish(LoaderState.FAILED);
				// Wrapped, so callers deal with IOException alone.
				throw new IOException(e);
			} catch (IOException e) {
				finish(LoaderState.FAILED);
				throw e;
			}
		}

		private static String readText(FileInputStream in) throws IOException {
			try {
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final byte[] buffer = new byte[8192];
				int count;
				// Stops at end of stream (-1); with a non-empty buffer read returns at least one
				// byte otherwise.
				while ((count = in.read(buffer)) > 0) {
					bytes.write(buffer, 0, count);
				}
				// Bytes are decoded once at the end, so a multi-byte character split across
				// buffers stays whole.
				return bytes.toString("UTF-8");
			} finally {
				in.close();
			}
		}
	}
}
