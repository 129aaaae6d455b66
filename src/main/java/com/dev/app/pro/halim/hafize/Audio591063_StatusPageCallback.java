/*
 * Delivers a metadata fetch result for one item to the Audio591063 screen. Loaded data goes to
 * showTrackInfo with the captured item, and some error codes store the uri on the screen.
 */
package com.dev.app.pro.halim.hafize;

final class Audio591063_StatusPageCallback implements MetadataFetchTask.LoadCallback {
  final Audio591063 owner;
  final AudioItem item;
  
  Audio591063_StatusPageCallback(Audio591063 audio, AudioItem audioItem) {
	  owner = audio;
	  item = audioItem;
  }
  
  @Override
  public final void onLoaded(ShoutcastMetadata data) {
    owner.showTrackInfo(item, data);
  }
  
  @Override
  public final void onError(String uri, int code) {
    // Only codes -3 and -1 keep the returned HTML in lastBadUrl; every other code is ignored.
    if ((code != -3) && (code != -1))
      return; 
    owner.lastBadUrl = uri;	  
  }
}
