package com.evderel.ayahkukirimkan.doa.music.remix;

final class Audio298843$18 implements Runnable {

	Audio298843$18(Audio298843 a298843, AudioItem audioitem) {
		audio = a298843;
		item = audioitem;
    }

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio298843.access$5100(audio);
		Audio298843.access$5300(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
       audio.trackInfoDescription = item.description;
       Audio298843.access$4900(audio);
       audio.showingTrackInfo = true;
       audio.showDialog(2);
    }

	final Audio298843 audio;
	final AudioItem item;
}
