package com.evderel.ayahkukirimkan.doa.music.remix;

final class Audio298842MetadataCallback implements MetadataFetchTask.ResultCallback {
    final Audio298842 owner;
    final AudioItem item;
    
    Audio298842MetadataCallback(Audio298842 audio, AudioItem audioItem)
    {
    	owner = audio;
    	item = audioItem;
    }
    
	@Override
	public final void onResult(StreamMetadata trackMetadata) {
		// Passes the loaded metadata back to the owner together with the item it was requested
		// for.
		owner.onTrackInfoReady(item, trackMetadata);
	}

	@Override
	public final void onError(String url, int responseCode) {
		// Only codes -1 and -3 keep the URL as the owner's last bad URL; all other
		// codes are ignored.
		switch (responseCode) {
		case MetadataFetchTask.ERROR_NOT_STATUS_LINE:
		case MetadataFetchTask.ERROR_BAD_VALUES:
			// The first case falls through into the second, so both codes store the URL. Default
			// stores nothing.
			owner.lastBadUrl = url;
		default:
			break;
		}
		
	}
}
