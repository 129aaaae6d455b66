/*
 * Starts SetRingtoneService with the extras the screens send and waits for its RINGTONE_SET or
 * ERROR local broadcast. It then checks, through RingtoneManager and the content resolver, that
 * the new default sound's bytes and media-store row match the source. The receiver registered in
 * @Before collects every answer in order, and setAs returns the first answer after its own start,
 * so calls within one test never read an earlier answer. The sources covered are an asset, a file
 * in app storage, a remote URI before and after a download, and a missing asset.
 */
package com.dev.app.pro.halim.hafize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as ringtone, notification or alarm sound, started as the screens start it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Every action and extra name used here is this prefix plus a suffix; the filter and the
	 * extras must spell it exactly as the service does, or nothing matches.
	 */
	private static final String PREFIX = "com.dev.app.pro.halim.hafize.SetRingtoneService.";
	private final Host host = new Host();
	private final List<Intent> answers = new ArrayList<>();
	private Playlist playlist;

	@Before
	public void listenAndLoadPlaylist() {
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent);
			}
		}, filter);
		// Built from the Audio591044 resource arrays; its folder is sent with every request.
		playlist = new Playlist.PlaylistBuilder(host.app).fromResources(host.app, R.array.Audio591044_track_files,
				R.array.Audio591044_track_titles, R.array.Audio591044_track_descriptions, R.array.Audio591044_track_types).build();
	}

	/** What Audio591044.setAsRingtone does once its checks pass; returns the service's answer. */
	private Intent setAs(AudioItem item, int type) {
		Intent intent = new Intent(host.app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		intent.putExtra(PREFIX + "AUDIO_FOLDER", playlist.folder);
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		// The answer count taken before the start marks the slot this call waits for; the entries
		// before it belong to earlier calls.
		int before = answers.size();
		host.app.startService(intent);
		host.waitFor(() -> answers.size() > before);
		return answers.get(before);
	}

	private byte[] read(Uri uri) throws IOException {
		return readAll(host.app.getContentResolver().openInputStream(uri));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 only at the end of the stream; each pass copies between 0 and 4096
		// bytes.
		for (int count; (count = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toByteArray();
	}

	/** The media store entry's shared folder and its flag column, e.g. "Alarms" and is_alarm = 1. */
	private void assertStored(Uri sound, String folder, String flag) {
		try (Cursor row = host.app.getContentResolver().query(sound, null, null, null, null)) {
			row.moveToFirst();
			assertEquals(folder, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)));
			assertEquals(1, row.getInt(row.getColumnIndexOrThrow(flag)));
		}
	}

	@Test
	public void assetTrackBecomesTheDefaultRingtoneAndAlarm() throws IOException {
		AudioItem item = playlist.getItem(0);
		byte[] asset = readAll(host.app.getAssets().open(item.uri));

		// The default URI comes from the setting the service wrote, and the bytes read back
		// through it must equal the asset, so the sound was copied in full.
		assertEquals(PREFIX + "RINGTONE_SET", setAs(item, RingtoneManager.TYPE_RINGTONE).getAction());
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
		assertArrayEquals(asset, read(ringtone));
		assertStored(ringtone, "Ringtones", MediaStore.Audio.AudioColumns.IS_RINGTONE);

		assertEquals(PREFIX + "RINGTONE_SET", setAs(item, RingtoneManager.TYPE_ALARM).getAction());
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM);
		assertArrayEquals(asset, read(alarm));
		assertStored(alarm, "Alarms", MediaStore.Audio.AudioColumns.IS_ALARM);
		// Setting the alarm must leave the ringtone setting unchanged.
		assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void localFileTrackBecomesTheDefaultNotificationSound() throws IOException {
		File file = new File(host.app.getFilesDir(), "local.wav");
		// The bytes begin with the RIFF tag and end with arbitrary values; only the content is
		// compared, nothing is played.
		byte[] sound = { 'R', 'I', 'F', 'F', 1, 2, 3 };
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(sound);
		}
		AudioItem item = new AudioItem(file.getPath(), "Local", null, AudioItem.TrackType.FILE);
		assertEquals(PREFIX + "RINGTONE_SET", setAs(item, RingtoneManager.TYPE_NOTIFICATION).getAction());
		Uri notification = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
		assertArrayEquals(sound, read(notification));
		assertStored(notification, "Notifications", MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
	}

	@Test
	public void remoteTrackIsSetFromItsDownloadedCopyOnly() throws IOException {
		String uri = "http://127.0.0.1:8000/song.wav";
		AudioItem item = new AudioItem(uri, "Remote", null, AudioItem.TrackType.FILE);
		// With no cache entry for the URI, the service answers ERROR rather than reading the
		// remote file.
		assertEquals(PREFIX + "ERROR", setAs(item, RingtoneManager.TYPE_RINGTONE).getAction());

		// The cache's state after a finished download, in the map the screens switch to.
		AudioCacheMap cache = new AudioCacheMap(null);
		File copy = new File(host.app.getCacheDir(), "song.wav");
		byte[] sound = { 'R', 'I', 'F', 'F', 4, 5, 6 };
		try (FileOutputStream out = new FileOutputStream(copy)) {
			out.write(sound);
		}
		cache.setPath(uri, copy.getPath());
		cache.setRetained(uri, true);
		// Registering under audio_cache.dat lets the service find this map; the finally block
		// unregisters it so later tests do not see it.
		AudioCacheService.register("audio_cache.dat", cache);
		try {
			assertEquals(PREFIX + "RINGTONE_SET", setAs(item, RingtoneManager.TYPE_RINGTONE).getAction());
			assertArrayEquals(sound, read(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE)));
		} finally {
			AudioCacheService.register("audio_cache.dat", null);
		}
	}

	@Test
	public void missingAssetGivesErrorAndLeavesTheDefault() {
		AudioItem item = new AudioItem("missing.wav", "Missing", null, AudioItem.TrackType.ASSET);
		Intent answer = setAs(item, RingtoneManager.TYPE_RINGTONE);
		assertEquals(PREFIX + "ERROR", answer.getAction());
		assertEquals(host.app.getString(R.string.unable_to_read_sound, "missing.wav"),
				answer.getStringExtra("com.dev.app.pro.halim.hafize.extra.ERROR_MESSAGE"));
		// Still null: when the read fails, the ringtone setting is never written.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
	}
}
