/*
 * Moves the result of a track-info lookup for one AudioItem onto its Audio298844 screen. It closes
 * dialog 3, cancels the pending request and fills the trackInfo fields from the info, or with
 * blanks when the info is null. It then refreshes the screen and opens dialog 2.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.widget.Toast;

final class Audio298844InfoCallback implements InfoCallback {

	Audio298844InfoCallback(Audio298844 a298844, AudioItem audioitem) {
		audio = a298844;
		item = audioitem;
    }

	@Override
	public final void onInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.cancelTrackInfoRequest();
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
		    // The tags could not be read: the screen says so, as its own callback did.
		    Toast.makeText(audio, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
		    audio.trackInfoArtist = "";
		    audio.trackInfoAlbum = "";
		    audio.trackInfoYear = "";
		}
		// Shoutcast is blanked on both branches, so a value left from an earlier lookup is not
		// shown.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
       audio.refreshTrackInfo();
       audio.showingTrackInfo = true;
       audio.updateControls();
       audio.showDialog(2);
    }

	final Audio298844 audio;
	final AudioItem item;


}
