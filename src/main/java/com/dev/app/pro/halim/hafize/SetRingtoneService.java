/*
 * Handles one intent at a time on the IntentService worker thread. It opens the track's bytes,
 * inserts a media store row in the shared folder for the sound type, copies the bytes into that
 * row, makes the row the system default, and reads the default back before reporting success. Each
 * step that fails sends one ERROR broadcast naming the file and then returns, so no later step
 * runs. Results go out through LocalBroadcastManager, so only receivers registered in this app's
 * process hear them.
 */
package com.dev.app.pro.halim.hafize;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a playlist track the default ringtone, notification sound or alarm sound. The screens start
 * it with the item, the playlist's asset folder and a RingtoneManager type (1, 2 or 4), and listen
 * for RINGTONE_SET, or ERROR with a message when a step fails.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Extras and actions share this prefix. The screen tests listen for the full RINGTONE_SET
	 * string, so changing PREFIX also changes what they listen for.
	 */
	private static final String PREFIX = "com.dev.app.pro.halim.hafize.SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String BROADCAST_ERROR = PREFIX + "ERROR";
	// The app's other services send their error text under this extra too.
	public static final String EXTRA_ERROR_MESSAGE = "com.dev.app.pro.halim.hafize.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		// The name labels the worker thread that IntentService starts.
		super("SetRingtoneService");
	}

	/**
	 * Runs on the worker thread: the sound is read, stored in the shared folder for its type
	 * through the media store, flagged for that type, and made the default.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// EXTRA_AUDIO_ITEM must be present, because item.uri is dereferenced three lines down.
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type falls back to TYPE_RINGTONE. Any value other than notification or alarm
		// gets the ringtone folder and flag, but it is still passed unchanged to RingtoneManager
		// below.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// The display name is the uri's last segment: for example "audio/a.mp3" gives "a.mp3". The
		// same name also appears in every error message.
		String name = Uri.parse(item.uri).getLastPathSegment();
		InputStream in;
		// The source is opened before anything is inserted, so a track that cannot be read leaves
		// no media store row behind.
		try {
			in = openSound(item, folder);
		} catch (IOException e) {
			broadcastError(getString(R.string.unable_to_read_sound, name));
			return;
		}
		ContentResolver resolver = getContentResolver();
		// These values describe the new media store row; the sound's bytes are written only after
		// insert returns the row's uri.
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// Example: an alarm goes to the shared "Alarms" folder, flagged is_alarm.
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_NOTIFICATIONS);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
			break;
		case RingtoneManager.TYPE_ALARM:
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_ALARMS);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
			break;
		default:
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES);
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
			break;
		}
		// Keeps the sound from being flagged as music.
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri sound;
		try {
			// A null result and a thrown exception both end in the same unable_to_add_sound path.
			sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		} catch (RuntimeException e) {
			sound = null;
		}
		if (sound == null) {
			// The stream must be closed here, because the copy's finally block is not reached on
			// this path.
			close(in);
			broadcastError(getString(R.string.unable_to_add_sound, name));
			return;
		}
		try {
			// out is closed in the inner finally even when a read or write throws, and in is
			// closed by the outer finally on every way out of this block.
			OutputStream out = resolver.openOutputStream(sound);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// read returns -1 at the end of the stream and may fill less than the 8192-byte
				// buffer, so only count bytes are written each time.
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// An empty entry would be offered as a silent sound, so it is removed.
			resolver.delete(sound, null, null);
			broadcastError(getString(R.string.unable_to_save_sound, name));
			return;
		} finally {
			close(in);
		}
		try {
			// type picks which default changes, and it matches the folder and flag chosen above.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
		} catch (SecurityException e) {
			// Without the write-settings grant; the check below reports it.
		}
		// RingtoneManager ignores a sound it cannot use without telling, so the setting is read back.
		if (!sound.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
			// On this path the media store row stays in place; only a failed copy deletes it.
			broadcastError(getString(R.string.unable_to_set_sound, name));
			return;
		}
		// Success is sent only after the default has been read back and equals the new row's uri.
		LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(BROADCAST_RINGTONE_SET));
	}

	/**
	 * An asset is read from the playlist folder as the screens read it (folder "audio" and uri
	 * "a.mp3" open "audio/a.mp3"); a remote track from its downloaded copy in the download cache that
	 * the screens switch to; any other track from its local file.
	 */
	private InputStream openSound(AudioItem item, String folder) throws IOException {
		// isAsset is tested before isRemote, so an item for which both return true is read as an
		// asset.
		if (item.isAsset()) {
			// A null or empty folder opens the uri from the assets root: folder "" with uri
			// "a.mp3" opens "a.mp3".
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		if (item.isRemote()) {
			// A missing cache or an uri that is not cached becomes FileNotFoundException, which
			// the caller reports as unable_to_read_sound.
			AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
			if (cache == null || !cache.isCached(item.uri)) {
				throw new FileNotFoundException(item.uri);
			}
			return new FileInputStream(cache.getPath(item.uri));
		}
		return new FileInputStream(Uri.parse(item.uri).getPath());
	}

	private static void close(InputStream in) {
		try {
			in.close();
		} catch (IOException e) {
			// Nothing was written through it.
		}
	}

	/**
	 * Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
	 * category to match.
	 */
	private Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/**
	 * Every failure path comes through here, so an ERROR broadcast always carries
	 * EXTRA_ERROR_MESSAGE.
	 */
	private void broadcastError(String message) {
		Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
