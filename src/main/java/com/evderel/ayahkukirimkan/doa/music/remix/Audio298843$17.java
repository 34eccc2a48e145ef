package com.evderel.ayahkukirimkan.doa.music.remix;

final class Audio298843$17 implements InfoCallback {

	Audio298843$17(Audio298843 a298843, AudioItem audioitem) {
		audio = a298843;
		item = audioitem;
    }

	@Override
	public final void onInfo(TrackInfo info) {
		audio.removeDialog(3);
		Audio298843.access$5100(audio);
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
       Audio298843.access$4900(audio);
       // Set before showDialog(2) so the dialog is built for track info.
       audio.showingTrackInfo = true;
       Audio298843.access$5300(audio);
       audio.showDialog(2);
    }

	final Audio298843 audio;
	final AudioItem item;


}
