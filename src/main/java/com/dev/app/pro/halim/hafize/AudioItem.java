/*
 * Holds one track's uri, title, description and type, plus optional artist, album and year, and
 * tells how it is reached: remote by its http or https prefix, as an asset by its type. Two items
 * are the same track by uri, title and type, and the fields travel through a Parcel in one fixed
 * order.
 */
package com.dev.app.pro.halim.hafize;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/** One track of a Playlist. The screens pass it in Bundles and Intents as a Parcelable. */
public class AudioItem implements Parcelable {

	/** What a track's entry in the track_types array names: "asset", "file" or "live_stream". */
	public enum TrackType {
		/** A file in the app's assets, under the playlist's folder. */
		ASSET,
		/** An audio file, at a remote uri (downloadable) or a local path. */
		FILE,
		/** A live stream, such as a Shoutcast station. */
		LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/**
		 * Example: " Live_Stream " becomes LIVE_STREAM. Locale.US keeps the upper-casing the same
		 * whatever the device language; an unknown name throws IllegalArgumentException.
		 */
		static TrackType parse(String name) {
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	/**
	 * Its null uri makes isSameTrack false for it even against itself; only the identity check in
	 * areSameTrack matches it with itself.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

	public String uri;
	public String title;
	public String description;
	public TrackType trackType;
	public String artist;
	public String album;
	public String year;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/** The "no track" item, which is the same track as no other. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSameTrack(AudioItem first, AudioItem second) {
		// Two nulls count as the same track; a null against a non-null never does.
		return first == second || first != null && first.isSameTrack(second);
	}

	/** Whether other is the same entry: the same uri, title and type. */
	public boolean isSameTrack(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri) && TextUtils.equals(title, other.title)
				&& trackType == other.trackType;
	}

	/** Whether the track is fetched over the network (http or https). */
	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** Whether the uri means something outside the app, so that it may be shown and shared. */
	public boolean hasShareableUri() {
		return isRemote();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Written in the order createFromParcel reads them back. trackType must be set, since its
		// name is written and read back with valueOf.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(trackType.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
