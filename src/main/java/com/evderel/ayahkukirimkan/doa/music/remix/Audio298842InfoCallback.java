/*
 * Handles a finished track-info request: closes dialog 3, stops the request, fills the owner's
 * track-info fields from the item and the result, refreshes them and shows dialog 2.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

final class Audio298842InfoCallback implements InfoCallback {
	final Audio298842 owner;
	final AudioItem item;

	Audio298842InfoCallback(Audio298842 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.cancelTrackInfoRequest();
		owner.trackInfoTitle = item.title;

		// A null result leaves artist, album and year empty; title and description always come
		// from the item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;

		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.updateControls();
		owner.showDialog(2);
	}
}
