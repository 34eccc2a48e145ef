package com.evderel.ayahkukirimkan.doa.music.remix;

/**
 * Receives the result of a track info request for one item and shows it on the Audio298848 screen.
 */
final class Audio298848InfoCallback implements InfoCallback {
	final Audio298848 audio;
	final AudioItem item;

	Audio298848InfoCallback(Audio298848 player, AudioItem item) {
		this.audio = player;
		this.item = item;
	}

	/**
	 * Fills the track info fields from the result, using empty strings when no info came back,
	 * then shows dialog 2 in place of dialog 3. A tag title is preferred to the playlist title.
	 */
	@Override
	public final void onInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.cancelTrackInfoRequest();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			// An empty tag title keeps the item's title.
			if (trackInfo.title.length() > 0) {
				audio.trackInfoTitle = trackInfo.title;
			}
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast text is always cleared here, whatever the result.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		// Set before the dialog is shown so the dialog's setup sees track info as active.
		audio.showingTrackInfo = true;
		audio.updateControls();
		audio.showDialog(2);
	}
}
