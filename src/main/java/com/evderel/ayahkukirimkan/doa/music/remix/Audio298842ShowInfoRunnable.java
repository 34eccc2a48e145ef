/*
 * Shows dialog 2 with only the item's title and description, clearing artist, album, year and
 * trackInfoShoutcast, after closing dialog 3 and stopping any pending track-info request.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

final class Audio298842ShowInfoRunnable implements Runnable {
	final Audio298842 owner;
	final AudioItem item;

	Audio298842ShowInfoRunnable(Audio298842 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelTrackInfoRequest();
		owner.updateControls();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
