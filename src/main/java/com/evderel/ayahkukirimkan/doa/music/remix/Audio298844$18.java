package com.evderel.ayahkukirimkan.doa.music.remix;

final class Audio298844$18 implements Runnable {

	Audio298844$18(Audio298844 a298844, AudioItem audioitem) {
		audio = a298844;
		item = audioitem;
    }

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio298844.access$5100(audio);
		Audio298844.access$5300(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
       audio.trackInfoDescription = item.description;
       Audio298844.access$4900(audio);
       audio.showingTrackInfo = true;
       audio.showDialog(2);
    }

	final Audio298844 audio;
	final AudioItem item;
}
