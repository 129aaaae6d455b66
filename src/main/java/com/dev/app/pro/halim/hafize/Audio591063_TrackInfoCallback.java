/*
 * Finishes a track info lookup for one item on the Audio591063 screen. It closes dialog 3, drops
 * trackInfoTask and pendingTrackInfoItem, copies title and description from the item and artist,
 * album and year from the result into the screen's fields, and shows dialog 2.
 */
package com.dev.app.pro.halim.hafize;

final class Audio591063_TrackInfoCallback implements TrackInfoListener {
  final Audio591063 owner;
  final AudioItem item;

  Audio591063_TrackInfoCallback(Audio591063 audio, AudioItem audioItem) {
	  owner = audio;
	  item = audioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.pendingTrackInfoItem = null;
    owner.trackInfoTitle = item.title;
    // Without track info, artist, album and year are set to empty so no values from an earlier
    // track remain. The Shoutcast field is always cleared.
    if (trackInfo != null) {
    	owner.trackInfoArtist = trackInfo.artist;
    	owner.trackInfoAlbum = trackInfo.album;
    	owner.trackInfoYear = trackInfo.year;
    } else {
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    } 
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // The scroll position is reset so the dialog opens at its top.
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
