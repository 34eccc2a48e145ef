package com.evderel.ayahkukirimkan.doa.music.remix;

/**
 * Fills the track info panel from the lookup result and opens the info dialog.
 */
final class Audio298846InfoCallback implements TrackInfoCallback {

	private final Audio298846 audio;
	private final AudioItem item;

	Audio298846InfoCallback(Audio298846 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// dialog 3 is the progress dialog, dialog 2 shows the track info
		this.audio.removeDialog(3);
		this.audio.clearTrackInfo();
		
		this.audio.trackInfoTitle = this.item.title;
		
		// A null result still shows the panel with the item's title and description and blank
		// artist, album and year.
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.showTrackInfoPanel();
		this.audio.showDialog(2);
	}
}
