package com.evderel.ayahkukirimkan.doa.music.remix;

/**
 * Shows the info panel with what the item itself knows about the track, with no lookup result.
 */
final class Audio298846ShowInfoRunnable implements Runnable {

	private final Audio298846 audio;
	private final AudioItem item;

	Audio298846ShowInfoRunnable(Audio298846 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	public final void run() {
		// dialog 3 is the progress dialog, dialog 2 shows the track info
		this.audio.removeDialog(3);
		this.audio.cancelTrackInfoRequest();
		this.audio.updateControls();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = this.item.artist;
		this.audio.trackInfoAlbum = this.item.album;
		this.audio.trackInfoYear = this.item.year;
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshTrackInfo();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
