package com.dev.app.pro.halim.hafize;

/**
 * Shows track info once the track info has been loaded.
 */
final class TrackInfoCallback implements InfoCallback {
	final Audio595879 activity;
	final AudioItem item;

	/**
	 * Constructor. Saves the activity and enhanced track item.
	 * 
	 * @param activity The activity.
	 * @param item The track item whose info is shown.
	 */
	TrackInfoCallback(Audio595879 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Closes the progress dialog, fills the track info fields, and shows the
	 * track info dialog.
	 */
	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		// The state is reset before the fields are filled, so values from a previously shown track
		// can't remain.
		activity.removeDialog(3);
		activity.resetTrackInfoState();
		
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			// With no track info, artist, album and year are emptied rather than left unset.
			activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.refreshTrackInfoUi();
		// The flag is set before the dialog is shown, and the fields are refreshed first so the
		// dialog opens with the current values.
		activity.showingTrackInfo = true;

		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
