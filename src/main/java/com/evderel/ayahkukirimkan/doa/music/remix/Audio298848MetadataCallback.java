/*
 * Receives the outcome of a metadata fetch for one item. A result goes to the player's
 * showTrackInfo along with the item. An error goes through the switch below, which may record the
 * URL.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

final class Audio298848MetadataCallback implements MetadataFetchTask.ResultCallback {
	final Audio298848 audio;
	final AudioItem item;

	Audio298848MetadataCallback(Audio298848 player, AudioItem item) {
		this.audio = player;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata streamMetadata) {
		audio.showTrackInfo(item, streamMetadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -1 and -3 keep the URL in lastBadUrl; others are ignored.
		switch(errorCode) {
		case MetadataFetchTask.ERROR_NOT_STATUS_LINE:
		case MetadataFetchTask.ERROR_BAD_VALUES:
			audio.lastBadUrl = url;
		default:
			break;
		}
	}
}
