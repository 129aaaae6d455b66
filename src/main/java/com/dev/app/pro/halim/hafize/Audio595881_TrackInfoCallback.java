/*
 * Completes a track info lookup on the Audio595881 screen by writing the item's title and
 * description and the result's artist, album and year into the screen's trackInfo fields, then
 * swapping dialog 3 for dialog 2.
 */
package com.dev.app.pro.halim.hafize;

final class Audio595881_TrackInfoCallback implements TrackInfoListener {

	/**
	 * Stores the screen and the item whose lookup this listener reports; both stay fixed for the
	 * listener's life.
	 */
	Audio595881_TrackInfoCallback(Audio595881 audio595881, AudioItem audioItem) {
		this.outer = audio595881;
		this.audioItem = audioItem;
	}

	@Override
  	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 is replaced by dialog 2.
		outer.removeDialog(3);
		// The finished fetch is cleared here.
		outer.pendingTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = audioItem.title;
		// A null trackInfo blanks artist, album and year, so values from the previous track are
		// not shown.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		
		// The dialog opens at its top; onPrepareDialog fills its views.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
  	}

  	final Audio595881 outer;
  	final AudioItem audioItem;

}
