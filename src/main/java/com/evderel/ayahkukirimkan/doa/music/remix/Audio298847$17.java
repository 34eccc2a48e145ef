package com.evderel.ayahkukirimkan.doa.music.remix;

final class Audio298847$17 implements InfoCallback {
	final Audio298847 activity;
	final AudioItem item;

	Audio298847$17(Audio298847 audio298847, AudioItem audioitem) {
		activity = audio298847;
		item = audioitem;
	}

	/**
	 * Fills the track info fields and shows dialog 2 once dialog 3 is removed; missing info leaves
	 * artist, album and year empty.
	 */
	@Override
	public final void onInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		Audio298847.access$5100(activity);
		activity.trackInfoTitle = item.title;
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio298847.access$4900(activity);
		activity.showingTrackInfo = true;
		Audio298847.access$5300(activity);
		activity.showDialog(2);
	}
}
