package com.evderel.ayahkukirimkan.doa.music.remix;

/**
 * Fills the track info panel from the lookup result and opens the info dialog.
 */
final class Audio298846InfoCallback implements InfoCallback {

	private final Audio298846 audio;
	private final AudioItem item;

	Audio298846InfoCallback(Audio298846 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackInfo trackInfo) {
		// dialog 3 is the progress dialog, dialog 2 shows the track info
		this.audio.removeDialog(3);
		this.audio.cancelTrackInfoRequest();
		
		this.audio.trackInfoTitle = this.item.title;
		
		// A null result still shows the panel, with the item's own title, description, artist,
		// album and year.
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = this.item.artist;
			this.audio.trackInfoAlbum = this.item.album;
			this.audio.trackInfoYear = this.item.year;
		}
		
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshTrackInfo();
		this.audio.showingTrackInfo = true;
		this.audio.updateControls();
		this.audio.showDialog(2);
	}
}
