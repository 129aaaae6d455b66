/*
 * Runnable that opens the Audio595881 info dialog when there is no lookup result, in place of
 * dialog 3, using only the stored item.
 */
package com.dev.app.pro.halim.hafize;

final class Audio595881_ShowInfoRunnable implements Runnable {

	Audio595881_ShowInfoRunnable(Audio595881 audio595881, AudioItem audioItem) {
		this.outer = audio595881;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {

		// This path has no track info, so title and description come from the item and the other
		// fields are blanked. The finished fetch is cleared.
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingItem = null;
		
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		
		// The dialog opens at its top.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
	final Audio595881 outer;
	/**
	 * The item whose title and description fill the dialog. It is fixed at construction, so a
	 * later run still shows this item.
	 */
	final AudioItem audioItem;
}
