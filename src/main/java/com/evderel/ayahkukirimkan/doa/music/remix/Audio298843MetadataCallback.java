package com.evderel.ayahkukirimkan.doa.music.remix;

/**
 * Records the URL only for failure codes -3 and -1; every other error status is ignored and
 * leaves lastBadUrl unchanged.
 */
final class Audio298843MetadataCallback implements MetadataFetchTask.ResultCallback {

	Audio298843MetadataCallback(Audio298843 a298843, AudioItem audioitem) {
		audio = a298843;
		item = audioitem;
    }

	@Override
	public final void onError(String url, int status) {
		switch (status)  {
		case MetadataFetchTask.ERROR_BAD_VALUES:
		case MetadataFetchTask.ERROR_NOT_STATUS_LINE:
			// A later error with one of these statuses overwrites the URL kept earlier.
			audio.lastBadUrl = url;
			break;
		}
    }

	@Override
	public final void onResult(StreamMetadata streammetadata) {
       // Every result goes to showTrackInfo with the item this callback was built for.
       audio.showTrackInfo(item, streammetadata);
    }

	final Audio298843 audio;
	final AudioItem item;



}
