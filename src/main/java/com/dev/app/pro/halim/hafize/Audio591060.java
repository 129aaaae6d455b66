/*
 * Runs the screen that lists one fixed set of audio tracks and drives their playback, track info,
 * sharing and ringtone setting. The playlist is either built straight from resource arrays or,
 * when some tracks need expanding, obtained from the Audio591060_PlaylistManager service, whose
 * results come back as local broadcasts to PlaylistManagerReceiver. onStart binds AudioService and
 * AudioCacheService and registers the receivers; onStop saves, unbinds and unregisters them, so
 * service fields are only usable between those two calls. The playlist, audioService and
 * cacheService fields are shared by the receivers, the service connections, CacheSyncTask and the
 * UI handlers. Playback commands go to AudioService as started-service intents, while its state
 * returns through AudioServiceReceiver.
 */
package com.dev.app.pro.halim.hafize;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio591060 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

	// States
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Request code (REQUEST_SET_*) held between asking for a permission and getting its answer; -1
	 * means nothing is pending, and every end of that flow puts it back to -1.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Track index paired with permissionRequestCode, used when the permission answer arrives; -1
	 * when nothing is pending.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Set in playerConnection.onServiceConnected and cleared in onDestroy; most methods test it
	 * for null because commands can arrive before the bind completes.
	 */
	private AudioService audioService;
	/**
	 * Playlist shown by the list; replaced by PlaylistManager broadcasts, or by the service's own
	 * instance when both describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Set once cacheConnection connects; CacheSyncTask and the download, delete and cancel menu
	 * actions use it when present and fall back to service intents otherwise.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioCacheController cacheNotifier;
	/**
	 * At most one reconcile task runs at a time, because syncCache cancels the previous one before
	 * starting another.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * URI for which live-stream metadata is not fetched (see isNewUrl); restored from and saved to
	 * instance state.
	 */
	volatile String lastBadUrl;

	// Views
	private Toast toast = null;
	/**
	 * Created in onCreate and assumed non-null by the many methods that call
	 * recyclerView.getAdapter() without a check.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Looked up lazily by setTrackTitle; playTrack and onStop reset it to null so the next call
	 * finds the view again.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private View trackInfoView;

	// Colors
	int themeColor = -1;
	private int primaryColor = -536870913;

	private int secondaryColor = -536870913;

	// Service Connections
	private boolean serviceBound = false;
	/**
	 * True from a bindService call until onStop, so onStart does not bind a second time while
	 * playTrack's bind is still in flight.
	 */
	private boolean bindPending = false;

	// Dialog items
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track info text, read from the live dialog in onSaveInstanceState and
	 * reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * Track whose info is being fetched; saved as a parcelable so a recreated activity can resume
	 * the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata fetch, cancelled on dialog cancel and in onDestroy.
	 */
	MetadataTask pendingTask;

	// Context Menu options
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	// Options Menu options
	private boolean shareActionEnabled = true;

	// Broadcast receivers
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	// UI refreshing
	private boolean startProgressWhenReady;
	private MenuItem refreshItem;
	/**
	 * Only expandable playlists get the refresh menu item; otherwise onCreateOptionsMenu removes
	 * it.
	 */
	private boolean refreshNeeded;

	/**
	 * Toggled on each blinker tick to flash the current time while paused.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1; consumed by updateList
	 * or onServiceConnected, whichever first has both a playlist and the service.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	private boolean playlistExpandable;
	private boolean configChanging;
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing so it can be saved and
	 * compared against the no_track string.
	 */
	private String statusText;

	private static boolean sharedFlag = true;
	private static AndromoActivity.AndromoParentChecker parentChecker = new AndromoActivity.AndromoParentChecker();


	/**
	 * Builds the share text for one track, wrapped in the listening_to string. With title "Song",
	 * artist "A", no album and year "1999" the inner text is "Song (A, 1999)"; with title only it
	 * is "Song". A shareable URI is appended after a space. With no title the URI alone is used,
	 * and with a null item the inner text is empty.
	 */
	private String buildTrackDescription(AudioItem trackItem)
	{
		String trackDesc = "";
		if (trackItem != null) {
			String songTitle = trackItem.title;
			if (songTitle != null && songTitle.length() > 0) {
				String artist = trackItem.artist;
				String album = trackItem.album;
				String year = trackItem.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					// The bracket is opened only when at least one of artist, album or year is
					// present, so the pieces below never leave empty brackets.
					trackDesc = songTitle + " (";

					if (haveArtist)
					{
						trackDesc += artist;

						if (haveAlbum) {
							trackDesc += ", " + album;
						}
						if (haveYear) {
							trackDesc += ", " + year;
						}
					}
					else if (haveAlbum) {
						trackDesc += album;
						if (haveYear) {
							trackDesc += ", " + year;
						}
					}
					else if (haveYear) {
						trackDesc += year;
					}

					trackDesc += ")";
				}
				else {
					trackDesc = songTitle;
				}

				if (trackItem.hasShareableUri()) {
					if (trackDesc.length() > 0) {
						trackDesc += " ";
					}
					trackDesc += trackItem.uri;
				}
			}
			else if (((songTitle = trackItem.uri) != null) && songTitle.length() > 0)
			{
				trackDesc += trackItem.uri;
			}
		}

		return getString(R.string.listening_to, trackDesc);
	}

	/**
	 * Second step of setting a sound: checks storage write permission. When missing it either
	 * explains first or requests it directly, then returns; onRequestPermissionsResult finishes
	 * the work with the stored code and index. When already granted it sets the sound at once.
	 */
	private void requestSetSound(int requestCode, int trackIndex)
	{
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// showConfirmDialog sends both buttons to this one listener, so the switch on
				// which tells OK from Cancel.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored permissionRequestCode so the answer
										// reaches the matching case in onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Audio591060.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
				});

			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}

			return;
		}

		switch (requestCode)
		{
			case REQUEST_SET_RINGTONE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		// Reached only on the granted path, clearing the pending request after the sound was
		// handed to setRingtone.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the maximum age
	 * the saved copy may have; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
	 * the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.dev.app.pro.halim.hafize.Audio591060.PlaylistManager.action.LOAD", null, this, Audio591060_PlaylistManager.class);
		intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Fills the track info fields for a live stream from its Shoutcast metadata and opens the info
	 * dialog. The work is posted to the handler so the dialogs are touched on the main thread.
	 * With metadata title "Now", trackInfoTitle becomes the track title, two line separators, then
	 * "Now"; the Shoutcast block lists status, listeners, peaks, maximum and bitrate on separate
	 * lines.
	 */
	void showTrackInfo(final AudioItem trackItem, final ShoutcastMetadata meta)
	{
		// Clearing these first marks the fetch as finished, so a later cancel of the progress
		// dialog finds no task to cancel.
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public final void run()
				{
					// Removes rather than dismisses, so the next showDialog(DIALOG_TASK) goes
					// through onCreateDialog again.
					removeDialog(DIALOG_TASK);

					String shoutcast;
					String newLine = System.getProperty("line.separator");
					// Compared by reference with the empty sentinel, which stands for no metadata.
					if (meta != null && meta != ShoutcastMetadata.empty())
					{
						shoutcast = "";
						if (meta.getTitle().length() > 0)
							trackInfoTitle = trackItem.title + newLine + newLine + meta.getTitle();
						else
							trackInfoTitle = trackItem.title;

						shoutcast += getString(meta.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += newLine + getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners);
						shoutcast += newLine + getString(R.string.metadata_peak_listeners, meta.peakListeners);
						shoutcast += newLine + getString(R.string.metadata_max_listeners, meta.maxListeners);
						shoutcast += newLine + getString(R.string.metadata_bitrate, meta.bitrate);
					}
					else
					{
						shoutcast = "";
						trackInfoTitle = trackItem.title;
					}

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked so values from an earlier file track do
					// not show for this stream.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACKINFO);

					isNewUrl(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Tints the shuffle button: SHUFFLE keeps the current drawable in the primary colour,
	 * SEQUENTIAL resets the drawable in the secondary colour, and any other mode resets it and
	 * returns after tinting.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			switch (shuffleMode)
			{
				case SHUFFLE:
					color = primaryColor;
					break;
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
	 * button, stores the mode name in the app preferences and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist audioServicePlaylist = null;
		if (audioService != null)
			audioServicePlaylist = audioService.getCurrentPlaylist();
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = mode;
			// The service playlist is reshuffled only when there is no local playlist or its order
			// differs from the local one; when both fields point at the same object the shuffle
			// done above is not repeated.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true))
			{
				audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences sharedPreferences = getAppPrefs();
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				// Stored as the enum name, which getShuffleMode turns back with valueOf; commit
				// writes synchronously.
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Tints the repeat button: ONE_TRACK and ALL_TRACKS end in the primary colour, OFF in the
	 * secondary colour, each with its own drawable.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			int color;
			switch (repeatMode)
			{
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary);
					view.setColorFilter(color);
					color = primaryColor;
					break;
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the repeat mode to the service and the local playlist, updates the icon and stores
	 * the mode name for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);

		SharedPreferences sharedPreferences = getAppPrefs();
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Confirmation dialog whose OK and Cancel buttons share clickListener; cancelListener covers
	 * back or touching outside, so callers clear pending state in both.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}

	/**
	 * Shows exactly one of the play and pause buttons; the player counts as playing here only when
	 * this activity's playlist is the service's current one.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playing = isPlaying = (isPlaying && isPlayingThisPlaylist());
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null URL counts as not new, so no live-stream fetch starts for it; any other URL is new
	 * unless it equals lastBadUrl.
	 */
	private boolean isNewUrl(String url)
	{
		return (url != null) && !url.equals(lastBadUrl);
	}

	/**
	 * First step of setting a sound when system settings cannot be written: after confirmation it
	 * opens the system screen for this package with request code 50, which onActivityResult
	 * handles using the stored code and index.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dev.app.pro.halim.hafize"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Reuses one Toast, so a new message replaces the text of the previous one instead of queueing
	 * behind it.
	 */
	private void showToast(String toastText)
	{
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Sets primaryColor and secondaryColor and applies them to the controls. -1 means no swatch,
	 * so the primary colour comes from the toolbar theme's icon colour; otherwise the swatch is
	 * used. The secondary colour is a dimmed form of the primary when the toolbar theme exists,
	 * else equal to it.
	 */
	private void applyThemeColors(int swatchPrimaryColor)
	{
		int themeResId;
		if (swatchPrimaryColor == -1)
		{
			if ((themeResId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme)) != 0)
			{
				// This local shadows the field; the field is assigned on the next line.
				int primaryColor = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, themeResId));
				this.primaryColor = primaryColor;
			}
		}
		else
			this.primaryColor = swatchPrimaryColor;

		secondaryColor = primaryColor;
		if ((themeResId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme)) != 0)
		{
			Context themePrimaryColor = ThemeUtils.createThemedContext(this, themeResId);
			secondaryColor = ThemeUtils.getDimmedIconColor(themePrimaryColor, primaryColor);
		}

		ImageView imageView;
		TextView textView;

		imageView = findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		textView = findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);
		textView = findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);

		imageView = findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView modeView = findViewById(R.id.indicator_shuffle);
		if (modeView != null)
			modeView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		modeView = findViewById(R.id.indicator_repeat);
		if (modeView != null)
			modeView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		textView = findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(primaryColor);
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, a non-live track and,
	 * for ringtones only, a phone radio, with a toast for each failure. When all pass,
	 * SetRingtoneService receives the item, the playlist folder and the sound type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem trackItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
				if (trackItem != null)
				{
					if (trackItem.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else {
						boolean hasPhone = hasPhoneService();
						if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dev.app.pro.halim.hafize.SetRingtoneService.AUDIO_ITEM", trackItem);
							intent.putExtra("com.dev.app.pro.halim.hafize.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dev.app.pro.halim.hafize.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Looks the view up only once and then reuses it; does nothing when the layout has no
	 * total-time view.
	 */
	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	/**
	 * Starts playback of one track. The index is set on the local playlist, the track is read
	 * through the adapter, and the playlist goes to the service before the play intent, so the
	 * index refers to the list the service now holds. When not yet bound it binds with the same
	 * intent and marks bindPending; otherwise it refreshes the controls at once.
	 */
	private void playTrack(int currentIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(currentIndex);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(currentIndex) : null);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startTrackIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dev.app.pro.halim.hafize.extra.TRACK_INDEX", currentIndex);
			startService(intent);
			// Forces setTrackTitle to look the title view up again.
			trackTitleView = null;

			if (!serviceBound)
			{
				bindPending = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateControls();
		}
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	/**
	 * Negative positions, such as -1, are ignored before anything is played.
	 */
	@Override
	public void onPlaylistItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return ("Audio").toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
	 * or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String ringtoneTypeName;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	/**
	 * Stores the text even when the view is missing, so statusText stays the source used by the
	 * checks against no_track.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Background pass that brings the cache service's records for this playlist in line with the
	 * files on disk and the player state. It reads the owner's fields from the worker thread and
	 * returns Boolean true when any record changed, so onPostExecute redraws the list only then.
	 * Cancellation is checked once per track.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio591060 owner;

		protected final Object doInBackground(Object[] params)
		{
			Object resObj;

			// Stays false when there is no playlist or no cache service, so nothing is redrawn.
			resObj = new Boolean(false);
			boolean changed = false;
			if (owner.playlist != null && owner.cacheService != null)
			{
				AudioItem currentItem;
				boolean playlistIsCurrent;
				// Read on each run, so a settings change takes effect on the next sync.
				boolean cacheEnabled = AudioPrefs.isCacheEnabled();
				boolean queueEnabled = AudioPrefs.isAutoDownloadEnabled();

				if (owner.audioService != null)
				{
					playlistIsCurrent = owner.playlist.isSamePlaylist(owner.audioService.getCurrentPlaylist());
					// For a playlist the service is not playing, the empty item is used so no
					// track matches as current.
					currentItem = (playlistIsCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty());

					for (int i = 0, n = owner.playlist.size(); i < n && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean trackIsCurrent = item.isSameTrack(currentItem);
							if (owner.cacheService.isAvailable(uri))
							{
								CacheItem cacheInfo = owner.cacheService.getCacheItem(uri);
								if (cacheInfo.retained)
								{
									// A retained entry loses retention unless caching is on, a
									// file path is recorded and the file exists.
									if (!(cacheEnabled && owner.cacheService != null && cacheInfo.filePath != null && cacheInfo.filePath.length() > 0 && new File(owner.cacheService.getCachePath(uri)).exists()))
									{
										owner.cacheService.setRetained(uri, false);
										changed = true;
									}
								}
								else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded, unretained entry becomes retained when its
									// file exists, else goes back to NONE; either way the list is
									// redrawn.
									if (cacheEnabled && owner.cacheService != null && cacheInfo.filePath != null && cacheInfo.filePath.length() > 0 && new File(owner.cacheService.getCachePath(uri)).exists())
										owner.cacheService.setRetained(uri, true);
									else
										owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}

								// The state comes from the snapshot fetched above, so status
								// changes made just before are not seen here.
								CacheItem.CacheState state = cacheInfo.state;
								if (queueEnabled && state == CacheItem.CacheState.QUEUED)
								{
									// Queued entries are re-enqueued only when auto-download is on
									// and the track is remote and not live.
									if (item.isRemote() && !item.trackType.isLiveStream())
										owner.cacheService.enqueueDownload(item.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && !(playlistIsCurrent && trackIsCurrent))
								{
									// A track the service is no longer playing keeps no PLAYING or
									// STREAMING state.
									owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state is written from the service even when the
							// cache had no entry for it.
							if (playlistIsCurrent && trackIsCurrent)
							{
								if (owner.audioService.isPlaying())
								{
									owner.cacheService.setStatus(uri, owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								}
								else if (owner.audioService.isPaused())
									owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								else
									continue;
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the service only the retained and downloaded rules apply, since
					// player state is unknown.
					for (int i = 0, n = owner.playlist.size(); i < n && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (owner.cacheService.isAvailable(uri))
							{
								CacheItem cacheInfo = owner.cacheService.getCacheItem(uri);
								if (cacheInfo.retained)
								{
									if (!(cacheEnabled && owner.cacheService != null && cacheInfo.filePath != null && cacheInfo.filePath.length() > 0 && new File(owner.cacheService.getCachePath(uri)).exists()))
									{
										owner.cacheService.setRetained(uri, false);
										changed = true;
									}
								}
								else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheEnabled && owner.cacheService != null && cacheInfo.filePath != null && cacheInfo.filePath.length() > 0 && new File(owner.cacheService.getCachePath(uri)).exists())
										owner.cacheService.setRetained(uri, true);
									else
										owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
					}
				}

				resObj = changed;
			}
			return resObj;
		}

		/**
		 * Redraws the list only when the task was not cancelled and reported a change.
		 */
		protected final void onPostExecute(Object result)
		{
			Boolean resultObj = (Boolean) result;
			if (!(isCancelled() || !resultObj.booleanValue()) && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		protected final void onCancelled() {}
	}

	/**
	 * Points the adapter at the current playlist (creating it the first time), starts a cache
	 * sync, scrolls to the saved row and then handles auto-play. An autoPlayTrack plays only when
	 * the service is stopped, or paused on another playlist, and is cleared whether or not it
	 * played. When the playlist or service is missing the auto-play request is kept for
	 * onServiceConnected.
	 */
	private void updateList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio591060));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		syncCache();

		// Activity-private preferences, separate from the getAppPrefs file; savePlaylistPosition
		// writes the same key.
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			int listIndex = sharedPreferences.getInt(PREF_LISTINDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(0);
				}
			}
			else
				return;

			autoPlayPending = false;
		}
	}

	/**
	 * Reconciles the cache service's entries for this playlist (CacheSyncTask), once both are here.
	 */
	private void syncCache() {
		if (cacheService != null && playlist != null) {
			// cancel(true) interrupts the old run; its loop also stops on isCancelled.
			if (cacheTask != null)
				cacheTask.cancel(true);
			cacheTask = new CacheSyncTask();
			cacheTask.owner = this;
			cacheTask.execute();
		}
	}

	/**
	 * Keys in the activity's own preferences (list position, player state, current track) and in
	 * the app preference file (repeat and shuffle mode names).
	 */
	private static final String PREF_LISTINDEX 		 = "listIndex";
	private static final String PREF_PLAYERSTATE 	 = "playerState";
	private static final String PREF_CURRENTTRACK 	 = "currentTrack";
	private static final String PREF_REPEAT_MODE 	 = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE 	 = "PLAYLIST_MODE";
	/**
	 * Names of the app preference file, the cache files given to AudioCacheService, the saved
	 * playlist file and the playlist id shared with the manager.
	 */
	private static final String LOCALPREFS_FILENAME  = "com.dev.app.pro.halim.hafize.AudioActivity";
	private static final String CACHE_FILENAME		 = "audio_cache.dat";
	private static final String PLAYLIST_FILENAME 	 = "Audio591060_playlist.json";
	private static final String CACHE_MERGE_FILENAME = "Audio591060_cache.dat";
	private static final String PLAYLIST_KEY 		 = "Audio591060/playlist_1030397_532887_591060";

	/**
	 * Ids passed to showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACKINFO = 2;
	static final int DIALOG_TASK 	 = 3;

	/**
	 * Shared by the storage permission request and the write-settings round trip, so the same
	 * value selects ringtone, notification or alarm at each step.
	 */
	private static final int REQUEST_SET_RINGTONE 	 = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM 		 = 3;

	private SharedPreferences getAppPrefs()
	{
		return getSharedPreferences(LOCALPREFS_FILENAME, MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF; an unknown stored name makes valueOf throw.
	 * The fallbacks to the playlist and service apply only when the preferences are null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getAppPrefs();
		Playlist.RepeatMode mode = prefs != null ?
				Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) :
				null;
		if (mode == null)
		{
			if (playlist != null)
				return playlist.repeatMode;
			if (audioService != null)
				return audioService.getRepeatMode();
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getAppPrefs();
		Playlist.ShuffleMode mode = prefs != null ?
				Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) :
				null;
		if (mode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible, plus the playlist's
	 * player state and current index.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			int firstVis = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVis == -1)
				firstVis = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(PREF_LISTINDEX, firstVis);
					if (playlist != null)
					{
						editor.putString(PREF_PLAYERSTATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENTTRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and holds the same playlist as this screen; it says
	 * nothing about whether audio is playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getCurrentPlaylist()));
	}

	/**
	 * Below API 23 no runtime check exists, so writing system settings counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			if (Settings.System.canWrite(this))
				return true;
		}
		else
			return true;
		return false;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no phone.
	 */
	private boolean hasPhoneService()
	{
		boolean hasPhoneService;
		TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyService != null)
		{
			hasPhoneService = telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		else
			hasPhoneService = true;
		return hasPhoneService;
	}

	/**
	 * Replaces the refresh item with a spinner; when the menu is not built yet the request is
	 * remembered in startProgressWhenReady.
	 */
	private void startRefreshAnimation()
	{
		boolean needPendingStart = true;
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
			needPendingStart = false;
		}
		startProgressWhenReady = needPendingStart;
	}

	/**
	 * Also clears the remembered request, so a later menu rebuild does not restart the spinner.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, null);
		startProgressWhenReady = false;
	}

	/**
	 * Completes requestSetSound once storage permission is answered, using the stored track index;
	 * the pending state is cleared whatever the answer.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Dispatches the player control buttons by view id.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startTrackIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Resumes at the playlist's current index, or track 0 without a playlist.
				intent.putExtra("com.dev.app.pro.halim.hafize.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// isPlayingThisPlaylist is true only with a bound service, so audioService is non-null
			// inside this branch.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				// When the service is busy with another playlist, only the local cursor moves and
				// the list is redrawn; nothing plays.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			String msg;
			// Toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				msg = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
			}
			else
			{
				msg = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			String msg;
			Playlist.RepeatMode mode = getRepeatMode();
			// Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF, with a
			// toast for each.
			switch (mode)
			{
				case ALL_TRACKS:
					msg = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, msg);
					break;
				case OFF:
					msg = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
					break;
				case ONE_TRACK:
					msg = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
					break;
			}
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
	 * afterwards. An empty playlist carrying the id, modes and owner class is handed over first as
	 * the manager's current playlist. The answer comes back as PLAYLIST_EXPANDED or ERROR, both of
	 * which stop the spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dev.app.pro.halim.hafize.Audio591060.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio591060_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = PLAYLIST_KEY;
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		Playlist.RepeatMode repeatMode = getRepeatMode();
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = shuffleMode;
		builder.repeatMode = repeatMode;
		builder.ownerClassName = getClass().getName();
		Audio591060_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILES_RES_ID", R.array.Audio591060_track_files);
		intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio591060_track_titles);
		intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio591060_track_descriptions);
		intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio591060_track_types);
		intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The manager saves whatever playlist it holds as current, so this one is handed over before
	 * the save intent starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.dev.app.pro.halim.hafize.Audio591060.PlaylistManager.action.SAVE", null, this, Audio591060_PlaylistManager.class);
		intent.putExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio591060_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the given playlist to the audio service, keeping the service's current track where it is still present
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Without a service or a new playlist nothing is handed over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioServicePlaylist = audioService.getCurrentPlaylist();
			if (audioServicePlaylist != null)
			{
				Playlist.trace();
				// When the service's playlist differs from the local one, the service's current
				// track is looked up in the new list, first by item and then by URI, so its
				// position survives the replacement.
				if (!audioServicePlaylist.isEqualTo(playlist))
				{
					// A service playing a different playlist keeps it; this returns before
					// setPlaylist.
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
						return;

					int currentIndex = audioServicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSameTrack(
							audioServicePlaylist.getItem(currentIndex),
							audioService.getCurrentItem()))
					{
						AudioItem serviceCurrentItem = audioService.getCurrentItem();
						if (serviceCurrentItem != null)
						{
							currentIndex = newPlaylist.indexOfItem(serviceCurrentItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(serviceCurrentItem.uri);
						}
						else
							currentIndex = -1;
					}

					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				// The new playlist takes over the service's player state, so the list shows the
				// right playing, paused or stopped marks.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startTrackIndex = 0;
		}
	}

	/**
	 * Refreshes the seek bar, times, title and play/pause buttons from the service. When this
	 * playlist is active and has a current track, the bar range is the duration and
	 * progressUpdater is scheduled every 1000 ms while playing. Otherwise the controls reset to
	 * "0:00" with the no_track title. Nothing happens when the layout has no seek bar.
	 */
	private void updateControls()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when no title is set yet or the
					// title is no_track, so other messages already shown stay.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int seekPosition = audioService.getCurrentPosition();
					String currentTime;
					// -1 from the service means no known position, shown as 0 and "0:00".
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						currentTime = TimeFormatter.formatTime(seekPosition);
					}
					else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);

					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.formatTime(duration) : "0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				// Seeks only when the drag comes from the user and this playlist is still active;
				// the time label follows the thumb in both cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the code used by requestWriteSettings; when settings are now writable and a
		// request is pending, the flow continues with the storage permission step.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && pendingTrackIndex != -1)
					requestSetSound(permissionRequestCode, pendingTrackIndex);
			}
			else
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Refreshes an expandable playlist after the activity returns: an expanded status leads to a
	 * new expansion, a saved one to a load that accepts a file up to 24*60*60*1000 ms old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Audio591060_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24L * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the list position each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		configChanging = false;
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Called when the activity is being recreated for a configuration change; onPause clears
		// the flag again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * -1 means no swatch: the controls background changes only for a real primary swatch, and the
	 * secondary swatch, or the theme colour when it is -1, tints the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchPrimaryColor, int swatchSecondaryColor)
	{
		if (swatchPrimaryColor != -1)
		{
			toolbarColor = swatchPrimaryColor;
			LinearLayout playerView = (LinearLayout) findViewById(R.id.music_controls);
			if (playerView != null)
				playerView.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(swatchSecondaryColor);
	}

	/**
	 * Keeps the share item only when the share action is enabled and the refresh item only when
	 * refreshNeeded. A spinner requested before the menu existed starts here, because the item is
	 * only now known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the sub-menu entries that match the stored shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				int subItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem selectedItem = shuffleMenu.findItem(subItemId);
				if (selectedItem != null)
					selectedItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				int subItemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						subItemId = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						subItemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						subItemId = R.id.repeat_mode_single;
						break;
					// Any other mode shows as off.
					default:
						subItemId = R.id.repeat_mode_off;
						break;
				}

				MenuItem selectedItem = repeatMenu.findItem(subItemId);
				if (selectedItem != null)
					selectedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options menu; unhandled items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handledEvent = false;

		switch (item.getItemId())
		{
			case R.id.refresh:
				// The list position is saved before the refresh, because updateList scrolls back
				// to it once the expanded playlist arrives.
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handledEvent = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handledEvent = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handledEvent = true;
				break;
			case R.id.share:
			{
				String shareText = "";
				// With a current track in the service, the text comes from its now-playing text
				// plus a shareable URI; otherwise from the local current track. For example
				// "Title" and a shareable URI give listening_to("Title") followed by a space and
				// the URI.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, title);
					}

					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.hasShareableUri())
					{
						if (shareText.length() > 0)
							shareText += " ";
						shareText += item1.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildTrackDescription(playlist.getCurrentItem());
				}

				// With nothing to share, the text names the app instead.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppNames.getAppName(this, themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
			}
			handledEvent = true;
			break;
			// Repeat items count as handled only when a playlist exists, so without one they reach
			// the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handledEvent = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handledEvent = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handledEvent = true;
				}
				break;
			// These cases leave handledEvent false, so the superclass also sees the item after the
			// mode is set.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
		}
		if (!handledEvent) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Each entry's item id is the track position and its group id names the action, which is how
	 * onContextItemSelected recovers both. The ringtone entry appears only on devices with a
	 * phone.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_SHOWTRACKINFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneMenuEnabled && hasPhoneService())
				menu.add(MENU_GROUP_SETRINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(MENU_GROUP_SETNOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(MENU_GROUP_SETALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Handles the per-track context menu, reading the track index from the item id and the action
	 * from the group id.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();

		switch (groupId) {
			case MENU_GROUP_SETRINGTONE:
				if (ringtoneMenuEnabled) {
					// Writing system settings comes first: when not allowed, requestWriteSettings
					// runs and the flow re-enters requestSetSound from onActivityResult.
					if (canWriteSettings())
						requestSetSound(REQUEST_SET_RINGTONE, trackIndex);
					else
						requestWriteSettings(REQUEST_SET_RINGTONE, trackIndex);
					return true;
				}
				break;
			case MENU_GROUP_SETNOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSettings())
						requestSetSound(REQUEST_SET_NOTIFICATION, trackIndex);
					else
						requestWriteSettings(REQUEST_SET_NOTIFICATION, trackIndex);
					return true;
				}
				break;
			case MENU_GROUP_SETALARM:
				if (alarmMenuEnabled) {
					if (canWriteSettings())
						requestSetSound(REQUEST_SET_ALARM, trackIndex);
					else
						requestWriteSettings(REQUEST_SET_ALARM, trackIndex);
					return true;
				}
				break;
			case MENU_GROUP_SHOWTRACKINFO:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						trackItem.trackType.isLiveStream();
						// onPrepareDialog reads pendingItem when the progress dialog is shown and
						// starts the matching metadata fetch.
						pendingItem = trackItem;
						showDialog(DIALOG_TASK);
					}
				}
				break;
			case MENU_GROUP_SHARE:
				if (shareMenuEnabled) {
					Intent intent = null;
					String shareText;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							shareText = buildTrackDescription(trackItem);
							// buildTrackDescription always wraps text in listening_to, so this
							// fallback is reached only if that string can come out empty.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppNames.getAppName(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			case MENU_GROUP_PLAY:
			case MENU_GROUP_PLAYIMMEDIATE:
			{
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case MENU_GROUP_PAUSE:
			{
				// Pause and stop act only on the current track of the playlist the service is
				// playing; otherwise the case breaks and still returns true.
				if (audioService != null && playlist != null)
				{
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
					if (isSamePlaylist && playlist.isCurrentIndex(trackIndex))
					{
						audioService.startTrackIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
			}
			break;
			case MENU_GROUP_STOP:
			{
				if (audioService != null && playlist != null)
				{
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
					if (isSamePlaylist && playlist.isCurrentIndex(trackIndex))
					{
						audioService.startTrackIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
			}
			break;
			case MENU_GROUP_RESTART:
			{
				// Resets saved progress to 0: the playing track also seeks to the start, while any
				// other track only has its cached progress reset, which needs the cache service.
				boolean handledTrackProgress = false;
				if (audioService != null && playlist != null)
				{
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
					if (isSamePlaylist && playlist.isCurrentIndex(trackIndex))
					{
						handledTrackProgress = true;
						audioService.startTrackIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
					}
					else if (cacheService != null)
					{
						handledTrackProgress = true;
						cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
					}

					if (handledTrackProgress)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
			break;
			case MENU_GROUP_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(trackIndex);
					// Only remote, non-live tracks are downloaded; without a bound cache service
					// the request goes by intent.
					if (trackItem != null && trackItem.isRemote() && !trackItem.trackType.isLiveStream()) {
						if (cacheService != null)
							cacheService.enqueueDownload(trackItem.uri);
						else {
							Intent intent = new Intent("com.dev.app.pro.halim.hafize.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
			}
			break;
			case MENU_GROUP_DELETE:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null)
					{
						// Deletes the cached copy of the track, by direct call or by intent when
						// the cache service is not bound.
						String fromUri = trackItem.uri;
						if (cacheService != null) {
							cacheService.deleteCache(fromUri);
						}
						else {
							Intent intent = new Intent("com.dev.app.pro.halim.hafize.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", fromUri);
							startService(intent);
						}
						return true;
					}
				}
				break;
			}
			case MENU_GROUP_CANCEL:
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && cacheService != null)
				{
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null)
					{
						cacheService.cancelDownload(trackItem.uri);
						return true;
					}
				}
				break;
			case MENU_GROUP_PLAYLATER:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(trackIndex);
					// Downloads the track, then plays it through a PendingIntent that carries the
					// track index, the playlist id, the manager prefix, the title and a second
					// PendingIntent that reloads the saved playlist file. Each PendingIntent gets
					// a fresh request code from PendingIdGenerator, so an earlier play-later
					// request is kept.
					if (trackItem != null && trackItem.isRemote() && !trackItem.trackType.isLiveStream()) {
						int playRequestCode = PendingIdGenerator.nextId();
						Playlist trackPlaylist = playlist;
						String trackTitle = trackItem.title;
						Intent playIntent = new Intent("com.dev.app.pro.halim.hafize.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
						if (trackPlaylist != null)
							playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYLIST_ID", trackPlaylist.id);
						playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYLIST_MANAGER_PREFIX", Audio591060_PlaylistManager.getPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
							playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.TITLE", trackTitle);
						Intent loadIntent = Audio591060_PlaylistManager.createLoadIntent(this, "Audio591060_playlist.json");
						PendingIntent playlistLoad = PendingIntent.getService(this, PendingIdGenerator.nextId(), loadIntent, 0);
						playIntent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYLIST_LOAD_INTENT", playlistLoad);
						PendingIntent playPI = PendingIntent.getService(this, playRequestCode, playIntent, 0);
						if (playPI != null) {
							if (cacheService != null)
								cacheService.download(trackItem.uri, false, true, playPI);
							else {
								Intent intent = new Intent("com.dev.app.pro.halim.hafize.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dev.app.pro.halim.hafize.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY", true);
								intent.putExtra("com.dev.app.pro.halim.hafize.extra.AUTOPLAY_INTENT", playPI);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
			}
			break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the controls and list, restores saved state, reads the auto-play extra and then gets
	 * a playlist. If the manager is loading or expanding, its broadcast supplies the playlist
	 * later. Otherwise an expandable playlist is loaded from the saved file, and a plain one is
	 * built straight from the resource arrays and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio591060_activity_title);
		// The stub is swapped for the music controls layout; a null result from inflate hides it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
			themeColor = AppNames.getAppNameResId(this);

		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			// A parcelled pending item also counts as restoring track info, so the fetch can
			// resume.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			restoringTrackInfo = false;

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		if (!Audio591060_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio591060_track_types, R.array.Audio591060_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// 86400000 ms matches the 24*60*60*1000 used in onRestart; 0 is passed while track
				// info is shown or being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = PLAYLIST_KEY;
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio591060_track_files,
						R.array.Audio591060_track_titles,
						R.array.Audio591060_track_descriptions,
						R.array.Audio591060_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				updateList();
			}
		}
		else
		{
			// On a fresh start the expandable flag is computed here; after recreation it came from
			// the bundle.
			if (savedInstanceState == null)
				refreshNeeded = playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio591060_track_types, R.array.Audio591060_track_files);
			// Keeps the spinner visible when an expansion is already running.
			if (Audio591060_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Hardware volume keys control the music stream while this screen is up.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// Initial colours from the theme, before any toolbar swatch arrives.
		applyThemeColors(-1);
	}

	/**
	 * Cancels the metadata fetch, drops the service reference and stops the blinker before the
	 * activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinker != null) blinker.stop();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog so it can be reapplied after recreation.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio591060_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Updates the controls from AudioService broadcasts, ignoring them unless this playlist is the
	 * one the service holds.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, final Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;

			if ("com.dev.app.pro.halim.hafize.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.STATE");
				intent.getIntExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
				// The state arrives as an enum name; an unknown or missing name makes valueOf
				// throw.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
				switch (state)
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// While paused the current time flashes through the blinker.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					case Stopped:
					{
						if (seekBar == null)
							seekBar = findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");

						updatePlayPauseButtons(false);
						stopBlinking();
						// A stop blanks the title unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
					}
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.dev.app.pro.halim.hafize.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.dev.app.pro.halim.hafize.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatTime(seekPosition));
				}
			}
			else if ("com.dev.app.pro.halim.hafize.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; when the service has stopped and a real title is
				// showing, the title is blanked instead.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
				{
					title = "";
				}
				setTrackTitle(title);
			}
			else if ("com.dev.app.pro.halim.hafize.broadcast.TRACK_CHANGED".equals(action))
			{
				// Do nothing
			}
			else if ("com.dev.app.pro.halim.hafize.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.dev.app.pro.halim.hafize.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dev.app.pro.halim.hafize.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.dev.app.pro.halim.hafize.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Reacts to playlist manager results: loaded or expanded playlists replace the local one, a
	 * missing saved file triggers an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean isSamePlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist retrievedPlaylist;

			if ("com.dev.app.pro.halim.hafize.Audio591060.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it compares the service's playlist with
				// the old local one; a service without a playlist also counts as the same.
				isSamePlaylist = audioService != null && (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSamePlaylist(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				retrievedPlaylist = Audio591060_PlaylistManager.getCurrentPlaylist();
				if (retrievedPlaylist != null)
				{
					playlist = retrievedPlaylist;
					// The stored modes are reapplied because the playlist from the manager may
					// carry others.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					updateList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (isSamePlaylist)
					{
						// isSamePlaylist is true only with a bound service, so audioService is
						// non-null here.
						audioService.setPlaylist(playlist);
						audioService.startTrackIndex = 0;
					}
					updateControls();

					// Restarts the time flashing when the loaded playlist is the active, paused
					// one.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused
							&& blinker != null)
					{
						blinker.start();
					}
				}
			}
			else if ("com.dev.app.pro.halim.hafize.Audio591060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.dev.app.pro.halim.hafize.Audio591060.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as a loaded playlist, except the result is not saved here and the
				// spinner is stopped for every expansion result.
				isSamePlaylist = audioService != null && (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSamePlaylist(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				retrievedPlaylist = Audio591060_PlaylistManager.getCurrentPlaylist();
				if (retrievedPlaylist != null)
				{
					playlist = retrievedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					updateList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startTrackIndex = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.dev.app.pro.halim.hafize.Audio591060.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Do nothing
			}
			else if ("com.dev.app.pro.halim.hafize.Audio591060.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.dev.app.pro.halim.hafize.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					// valueOf throws if the status name is unknown.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * Each tick swaps the current time between visible and invisible; ticks before the view is
	 * found change nothing.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Also forces the time visible, since the blinker may stop while it is hidden.
	 */
	void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Links the activity to AudioService. On connect it refreshes the controls, restarts flashing
	 * when paused, and reconciles playlists: a non-empty service playlist with the same identity
	 * replaces the local one and becomes the adapter's list, while an empty or missing one
	 * receives the local playlist. Pending auto-play then starts.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updateControls();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (blinker != null)
					blinker.start();
			}

			// Make sure the playlist is up-to-date
			if (playlist != null && audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getCurrentPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(audioServicePlaylist))
					{
						playlist = audioServicePlaylist;
						audioService.startTrackIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioServicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startTrackIndex = 0;
					audioService.setAutoPlay(false);
				}

				// An explicit track takes precedence over a generic auto-play request, and both
				// are cleared after playing.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service switches to this screen's cache file, merges the second file
	 * into it, and then a sync runs against the current playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			cacheService.switchCache(CACHE_FILENAME);
			cacheService.loadAndMerge(CACHE_MERGE_FILENAME);
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheNotifier = null;
		}
	};

	/**
	 * Updates the seek bar and time label from the service once a second; it reschedules itself
	 * only while the service reports playing, so a pause or stop ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatTime(seekPosition));
				}
				else {
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Binds both services if not yet bound and registers each receiver once; the null checks pair
	 * with onStop setting them back to null.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPodcastPlayerType(this);
		if (!serviceBound && !bindPending)
		{
			bindPending = true;
			Intent intent = new Intent("com.dev.app.pro.halim.hafize.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dev.app.pro.halim.hafize.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.pro.halim.hafize.broadcast.STATE_CHANGED");
			filter.addAction("com.dev.app.pro.halim.hafize.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dev.app.pro.halim.hafize.broadcast.POSITION_CHANGED");
			filter.addAction("com.dev.app.pro.halim.hafize.broadcast.TRACK_CHANGED");
			filter.addAction("com.dev.app.pro.halim.hafize.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.pro.halim.hafize.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dev.app.pro.halim.hafize.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.pro.halim.hafize.Audio591060.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dev.app.pro.halim.hafize.Audio591060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dev.app.pro.halim.hafize.Audio591060.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dev.app.pro.halim.hafize.Audio591060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dev.app.pro.halim.hafize.Audio591060.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.pro.halim.hafize.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.dev.app.pro.halim.hafize.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.dev.app.pro.halim.hafize.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			// Unlike the other receivers it is registered without a preceding null check on the
			// new instance.
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		updateControls();
	}

	/**
	 * Saves an expandable playlist when the manager is neither saving nor expanding, cancels the
	 * cache sync, unbinds the services and unregisters all receivers, so none of them run while
	 * stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio591060_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Dropping these view references makes the next updateControls and setTrackTitle look the
		// views up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Context menu group ids naming each action; the item id of each entry carries the track
	 * index.
	 */
	private static final int MENU_GROUP_SETRINGTONE 	  = 1;
	private static final int MENU_GROUP_SETNOTIFICATION   = 2;
	private static final int MENU_GROUP_SETALARM 		  = 3;
	private static final int MENU_GROUP_SHARE 			  = 4;
	private static final int MENU_GROUP_PLAYLATER 	 	  = 11;
	private static final int MENU_GROUP_DOWNLOAD 		  = 12;
	private static final int MENU_GROUP_CANCEL 		  	  = 13;
	private static final int MENU_GROUP_PLAY 			  = 14;
	private static final int MENU_GROUP_PLAYIMMEDIATE  	  = 15;
	private static final int MENU_GROUP_PAUSE 			  = 16;
	private static final int MENU_GROUP_STOP 			  = 17;
	private static final int MENU_GROUP_RESTART 		  = 18;
	private static final int MENU_GROUP_DELETE 		  	  = 19;
	private static final int MENU_GROUP_SHOWTRACKINFO 	  = 6;

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * DIALOG_TRACKINFO inflates a view kept in trackInfoView, which onPrepareDialog fills and
	 * onSaveInstanceState reads for scroll position; OK or cancel clears showingTrackInfo.
	 * DIALOG_TASK is an indeterminate progress dialog whose cancel stops the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACKINFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
				break;
			case DIALOG_TASK:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							// Removing the dialog means the next request builds a fresh one.
							removeDialog(DIALOG_TASK);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown. For DIALOG_TASK it starts the fetch for
	 * pendingItem: Shoutcast metadata for live streams, file tags otherwise. For DIALOG_TRACKINFO
	 * it fills each section, hiding heading, line and text when its value is empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TASK:
			{
				final AudioItem trackItem = pendingItem;
				if (trackItem != null)
				{
					if (trackItem.trackType.isLiveStream())
					{
						// Live streams fetch Shoutcast metadata unless the URI equals lastBadUrl.
						// In that case the info is shown at once with the empty sentinel.
						if (isNewUrl(trackItem.uri))
						{
							pendingItem = trackItem;
							// pendingTask keeps the fetch so a cancel or onDestroy can stop it.
							MetadataFetchTask task = new MetadataFetchTask(new TrackInfoLoadCallback(this, trackItem));
							pendingTask = task;
							task.execute(new String[] { trackItem.uri });
						}
						else
							handler.post(new ShowTrackInfoRunnable(this, trackItem));
					}
					else
					{
						pendingItem = trackItem;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public final void onTrackInfoLoaded(TrackInfo metaData)
							{
								// The tags hold no title: the playlist title is shown.
								trackInfoTitle = trackItem.title;
								if (metaData != null) {
									trackInfoArtist = metaData.artist;
									trackInfoAlbum = metaData.album;
									trackInfoYear = metaData.year;
								} else {
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
								}
								trackInfoShoutcast = "";
								trackInfoDescription = trackItem.description;
								trackInfoScrollY = 0;
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_TASK);
											showingTrackInfo = true;
											showDialog(DIALOG_TRACKINFO);
										}
									});
								}
							}
						};
						if (trackItem.isAsset()) {
							AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
							pendingTask = assetMetadataTask;
							try {
								String uri = trackItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// A playlist folder is put in front of the asset name; folder
								// "audio" and name "a.mp3" open "audio/a.mp3".
								if (folder != null && !"".equals(folder))
									uri = folder + "/" + uri;
								assetMetadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
							} catch (IOException e) {
								e.printStackTrace();
								// If the asset cannot be opened, the progress dialog is dismissed
								// with a toast, and no info dialog follows.
								pendingTask = null;
								pendingItem = null;
								if (handler != null)
									handler.post(new UnableToastRunnable(this));
							}
						} else {
							StreamMetadataTask streamMetadataTask = new StreamMetadataTask(listener);
							pendingTask = streamMetadataTask;
							streamMetadataTask.execute(new String[] { trackItem.uri });
						}

					}
				}
				else if (handler != null)
				{
					// With no pending item, such as after a cancel, the progress dialog closes,
					// saying that no track info came.
					handler.post(new UnableToastRunnable(this));
				}
				break;
			}
			case DIALOG_TRACKINFO:
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView titleText = trackInfoView.findViewById(R.id.title_text);
						if (titleText != null)
							titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (artistHeading != null)
								artistHeading.setVisibility(View.VISIBLE);
							if (artistLine != null)
								artistLine.setVisibility(View.VISIBLE);
							if (artistText != null) {
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (artistHeading != null)
								artistHeading.setVisibility(View.GONE);
							if (artistLine != null)
								artistLine.setVisibility(View.GONE);
							if (artistText != null)
								artistText.setVisibility(View.GONE);
						}
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumText = trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (albumHeading != null)
								albumHeading.setVisibility(View.VISIBLE);
							if (albumLine != null)
								albumLine.setVisibility(View.VISIBLE);
							if (albumText != null) {
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (albumHeading != null)
								albumHeading.setVisibility(View.GONE);
							if (albumLine != null)
								albumLine.setVisibility(View.GONE);
							if (albumText != null)
								albumText.setVisibility(View.GONE);
						}
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearText = trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (yearHeading != null)
								yearHeading.setVisibility(View.VISIBLE);
							if (yearLine != null)
								yearLine.setVisibility(View.VISIBLE);
							if (yearText != null) {
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (yearHeading != null)
								yearHeading.setVisibility(View.GONE);
							if (yearLine != null)
								yearLine.setVisibility(View.GONE);
							if (yearText != null)
								yearText.setVisibility(View.GONE);
						}
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (shoutcastHeading != null)
								shoutcastHeading.setVisibility(View.VISIBLE);
							if (shoutcastLine != null)
								shoutcastLine.setVisibility(View.VISIBLE);
							if (shoutcastText != null) {
								shoutcastText.setText(trackInfoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (shoutcastHeading != null)
								shoutcastHeading.setVisibility(View.GONE);
							if (shoutcastLine != null)
								shoutcastLine.setVisibility(View.GONE);
							if (shoutcastText != null)
								shoutcastText.setVisibility(View.GONE);
						}
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if (descriptionHeading != null)
								descriptionHeading.setVisibility(View.VISIBLE);
							if (descriptionLine != null)
								descriptionLine.setVisibility(View.VISIBLE);
							if (descriptionText != null) {
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);
								final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									// Posted so the scroll happens after the dialog has laid out
									// its text; scrolling earlier would have no content height to
									// scroll into.
									scrollView.post(new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else
						{
							if (descriptionHeading != null)
								descriptionHeading.setVisibility(View.GONE);
							if (descriptionLine != null)
								descriptionLine.setVisibility(View.GONE);
							if (descriptionText != null)
								descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
		}
	}

}
