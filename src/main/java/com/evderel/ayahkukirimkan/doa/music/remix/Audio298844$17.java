package com.evderel.ayahkukirimkan.doa.music.remix;

final class Audio298844$17 implements InfoCallback {

	Audio298844$17(Audio298844 a298844, AudioItem audioitem) {
		audio = a298844;
		item = audioitem;
    }

	@Override
	public final void onInfo(TrackInfo info) {
		audio.removeDialog(3);
		Audio298844.access$5100(audio);
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
		    audio.trackInfoArtist = "";
		    audio.trackInfoAlbum = "";
		    audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
       Audio298844.access$4900(audio);
       // Set before showDialog(2) so the dialog is built for track info.
       audio.showingTrackInfo = true;
       Audio298844.access$5300(audio);
       audio.showDialog(2);
    }

	final Audio298844 audio;
	final AudioItem item;


}
