/*
 * Routes the outcome of a metadata fetch back to the screen. A result goes to showTrackInfo
 * together with the item captured at construction, while two error codes store the failing station
 * URL on the screen's lastBadUrl field.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

final class Audio298846MetadataCallback implements MetadataFetchTask.ResultCallback {

	private final Audio298846 audio;
	private final AudioItem item;

	Audio298846MetadataCallback(Audio298846 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata response) {
		this.audio.showTrackInfo(item, response);
	}
	

	@Override
	public final void onError(String stationUrl, int errorCaused) {
		switch (errorCaused) {
			// Only errors -3 and -1 record the URL in lastBadUrl; other codes are ignored.
			case MetadataFetchTask.ERROR_BAD_VALUES:
			case MetadataFetchTask.ERROR_NOT_STATUS_LINE:
				this.audio.lastBadUrl = stationUrl;
				break;
			default:
				break;
		}
	}
}
