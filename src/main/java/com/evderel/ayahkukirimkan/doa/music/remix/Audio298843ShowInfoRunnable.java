/*
 * Handles a track whose info could not be read. It closes dialog 3, shows an error toast and
 * cancels the request. It then opens dialog 2 with the item's own title and description, and with
 * blank artist, album, year and Shoutcast fields.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.widget.Toast;

final class Audio298843ShowInfoRunnable implements Runnable {

	Audio298843ShowInfoRunnable(Audio298843 a298843, AudioItem audioitem) {
		audio = a298843;
		item = audioitem;
    }

	@Override
	public final void run() {
		audio.removeDialog(3);
		// The asset could not be opened: the screen says so, as its own handler did.
		Toast.makeText(audio, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
		audio.cancelTrackInfoRequest();
		audio.updateControls();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
       audio.trackInfoDescription = item.description;
       audio.refreshTrackInfo();
       audio.showingTrackInfo = true;
       audio.showDialog(2);
    }

	final Audio298843 audio;
	final AudioItem item;
}
