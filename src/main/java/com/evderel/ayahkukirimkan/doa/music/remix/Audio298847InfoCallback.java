package com.evderel.ayahkukirimkan.doa.music.remix;

import android.widget.Toast;

final class Audio298847InfoCallback implements InfoCallback {
	final Audio298847 activity;
	final AudioItem item;

	Audio298847InfoCallback(Audio298847 audio298847, AudioItem audioitem) {
		activity = audio298847;
		item = audioitem;
	}

	/**
	 * Fills the track info fields and shows dialog 2 once dialog 3 is removed; blank tags are
	 * filled from the playlist entry, and missing info is told and leaves artist, album and year
	 * empty.
	 */
	@Override
	public final void onInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.cancelTrackInfoRequest();
		// The item's title is the default; a non-empty tag title replaces it.
		activity.trackInfoTitle = item.title;
		if (trackinfo != null) {
			if (trackinfo.title.length() > 0) {
				activity.trackInfoTitle = trackinfo.title;
			}
			// Each empty tag falls back to the item's value; tag fields must not be null, since
			// length() is called on each.
			activity.trackInfoArtist = trackinfo.artist.length() > 0 ? trackinfo.artist : item.artist;
			activity.trackInfoAlbum = trackinfo.album.length() > 0 ? trackinfo.album : item.album;
			activity.trackInfoYear = trackinfo.year.length() > 0 ? trackinfo.year : item.year;
		} else {
			// A null result leaves artist, album and year empty, not the item's values.
			Toast.makeText(activity, R.string.unable_to_read_metadata_from_file, Toast.LENGTH_LONG).show();
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfo();
		activity.showingTrackInfo = true;
		activity.updateControls();
		activity.showDialog(2);
	}
}
