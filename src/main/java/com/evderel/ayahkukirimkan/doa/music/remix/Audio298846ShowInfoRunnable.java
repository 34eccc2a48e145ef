package com.evderel.ayahkukirimkan.doa.music.remix;

/**
 * Shows the info panel with only the item's title and description, with no lookup result.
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
		this.audio.clearTrackInfo();
		this.audio.showTrackInfoPanel();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
