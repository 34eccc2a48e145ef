/*
 * Takes the track info returned for one audio item, fills the activity's track-info fields from it
 * and the item's own title and description, then refreshes the controls and shows dialog 2 after
 * removing dialog 3 and the pending request.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

final class Audio298845InfoCallback implements InfoCallback {

    final Audio298845 audio;
    final AudioItem item;

    Audio298845InfoCallback(final Audio298845 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(final TrackInfo ti) {
        audio.removeDialog(3);
        audio.cancelTrackInfoRequest();
        audio.trackInfoTitle = item.title;
        // When no info arrives, artist, album and year are set to empty so that values from an
        // earlier track are not shown.
        if (ti != null) {
            audio.trackInfoArtist = ti.artist;
            audio.trackInfoAlbum = ti.album;
            audio.trackInfoYear = ti.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.updateControls();
        audio.showDialog(2);
    }
}
