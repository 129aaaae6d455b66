/*
 * Runnable that opens the Audio591063 info dialog from the item alone, with no track info. It
 * closes dialog 3, drops the screen's trackInfoTask and pendingTrackInfoItem, fills the trackInfo
 * fields and shows dialog 2.
 */
package com.dev.app.pro.halim.hafize;

final class Audio591063_ShowInfoRunnable implements Runnable {
  final Audio591063 owner;
  final AudioItem item;

  Audio591063_ShowInfoRunnable(Audio591063 audio, AudioItem audioItem) {
	  owner = audio;
	  item = audioItem;
  }

  @Override
  public final void run() {
	  owner.removeDialog(3);
	  owner.trackInfoTask = null;
	  owner.pendingTrackInfoItem = null;
	  // Only title and description come from the item; the other fields are cleared.
	  owner.trackInfoTitle = item.title;
	  owner.trackInfoArtist = "";
	  owner.trackInfoAlbum = "";
	  owner.trackInfoYear = "";
	  owner.trackInfoShoutcast = "";
	  owner.trackInfoDescription = item.description;
	  owner.trackInfoScrollY = 0;
	  owner.showingTrackInfo = true;
	  owner.showDialog(2);
  }
}
