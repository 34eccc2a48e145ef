package com.evderel.ayahkukirimkan.doa.music.remix;

final class Audio298847$18 implements Runnable {
	final Audio298847 activity;
	final AudioItem item;

	Audio298847$18(Audio298847 audio298847, AudioItem audioitem) {
		activity = audio298847;
		item = audioitem;
	}

	/**
	 * Fallback that shows only the item's own title and description, with every fetched field
	 * empty.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio298847.access$5100(activity);
		Audio298847.access$5300(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio298847.access$4900(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
