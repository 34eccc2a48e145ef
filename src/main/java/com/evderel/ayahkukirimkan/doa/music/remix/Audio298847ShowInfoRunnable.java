package com.evderel.ayahkukirimkan.doa.music.remix;

import android.widget.Toast;

/**
 * Fallback that shows the item's own title and description after telling that the file could not
 * be read.
 */
final class Audio298847ShowInfoRunnable implements Runnable {
	final Audio298847 activity;
	final AudioItem item;

	Audio298847ShowInfoRunnable(Audio298847 audio298847, AudioItem audioitem) {
		activity = audio298847;
		item = audioitem;
	}

	/**
	 * Fallback that shows only the item's own title and description, with every fetched field
	 * empty, after telling that the file could not be read.
	 */
	@Override
	public final void run() {
		// removeDialog drops the managed dialog, so dialog 3 is built anew the next time it is
		// shown.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_read_metadata_from_file, Toast.LENGTH_LONG).show();
		activity.cancelTrackInfoRequest();
		activity.updateControls();
		// Title and description come only from the item; no fetched value is kept.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
