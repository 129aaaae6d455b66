package com.dev.app.pro.halim.hafize;

final class Audio595881$18 implements Runnable {

	Audio595881$18(Audio595881 audio595881, AudioItem audioItem) {
		this.outer = audio595881;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {

		// This path has no track info, so title and description come from the item and the other
		// fields are blanked. Unlike $17, updateRefreshAction runs before showingTrackInfo is set.
		outer.removeDialog(3);
		outer.stopBlink();
		outer.updateRefreshAction();
		
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		
		outer.refreshList();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
	final Audio595881 outer;
	final AudioItem audioItem;
}
