package com.dev.app.pro.halim.hafize;

final class Audio595881$17 implements InfoCallback {

	Audio595881$17(Audio595881 audio595881, AudioItem audioItem) {
		this.outer = audio595881;
		this.audioItem = audioItem;
	}

	@Override
  	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 is replaced by dialog 2.
		outer.removeDialog(3);
		outer.stopBlink();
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
		
		outer.refreshList();
		outer.showingTrackInfo = true;
		outer.updateRefreshAction();
		outer.showDialog(2);
  	}

  	final Audio595881 outer;
  	final AudioItem audioItem;

}
