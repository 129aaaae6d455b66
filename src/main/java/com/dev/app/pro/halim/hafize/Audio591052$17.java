package com.dev.app.pro.halim.hafize;

final class Audio591052$17 implements InfoCallback {
    final Audio591052 audio;
    final AudioItem item;

    Audio591052$17(Audio591052 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Replaces dialog 3 with dialog 2. A null info blanks artist, album and year, so no values
     * carry over from an earlier track. The shoutcast field is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        Audio591052.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if(info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio591052.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio591052.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
