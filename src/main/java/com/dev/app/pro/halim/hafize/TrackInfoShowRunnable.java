package com.dev.app.pro.halim.hafize;

/**
 * Displays track info right away.
 */
final class TrackInfoShowRunnable implements Runnable {
	final Audio595879 activity;
	final AudioItem item;

	/**
	 * Constructor. Saves the activity and enhanced track item.
	 * 
	 * @param activity The activity.
	 * @param item The track item whose info is shown.
	 */
	TrackInfoShowRunnable(Audio595879 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Closes the progress dialog, fills the track info fields with the
	 * available data, and shows the track info dialog.
	 */
	@Override
	public final void run() {
		activity.removeDialog(Audio595879.DIALOG_INFO_TASK);
		activity.infoTask = null;
		activity.pendingTrackInfo = null;

		activity.trackInfoTitle = item.title;
		// Only the title and description come from the item. The other fields are cleared.
		activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio595879.DIALOG_TRACK_INFO);
	}
}
