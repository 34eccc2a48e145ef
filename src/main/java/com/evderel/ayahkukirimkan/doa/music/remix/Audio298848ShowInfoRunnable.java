/*
 * Shows dialog 2 for an item using only its own title and description, with artist, album, year
 * and Shoutcast left empty. Before that it removes dialog 3 and cancels any pending track info
 * request.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

final class Audio298848ShowInfoRunnable implements Runnable {
	final Audio298848 audio;
	final AudioItem item;

	Audio298848ShowInfoRunnable(Audio298848 player, AudioItem item) {
		this.audio = player;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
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
}
