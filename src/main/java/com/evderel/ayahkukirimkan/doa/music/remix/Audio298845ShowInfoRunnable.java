/*
 * Fills the activity's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast empty, then refreshes the controls. Like the info callback, it removes dialog 3,
 * cancels the pending track-info request and shows dialog 2.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

final class Audio298845ShowInfoRunnable implements Runnable {

    final Audio298845 audio;
    final AudioItem item;

    Audio298845ShowInfoRunnable(final Audio298845 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.cancelTrackInfoRequest();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.updateControls();
        audio.showDialog(2);
    }
}
