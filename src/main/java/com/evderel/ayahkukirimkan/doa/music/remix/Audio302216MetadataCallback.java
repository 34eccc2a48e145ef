/*
 * Passes the outcome of a metadata fetch for one AudioItem back to its owner: a result goes to
 * onTrackInfoLoaded together with the item, and some errors record the failing URL.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

final class Audio302216MetadataCallback
    implements MetadataFetchTask.ResultCallback {

    final Audio302216 owner;
    final AudioItem item;

    Audio302216MetadataCallback(final Audio302216 owner1, final AudioItem audioitem) {
        owner = owner1;
        item = audioitem;        
    }

	@Override
	public final void onResult(final StreamMetadata streammetadata) {
		owner.onTrackInfoLoaded(item, streammetadata);
	}
	

	@Override
	public final void onError(final String url, final int errorCode) {
		// Only codes -1 and -3 keep the URL, in lastBadUrl; all other errors are ignored.
		switch (errorCode) {
		case MetadataFetchTask.ERROR_BAD_VALUES:	// fall-through
		case MetadataFetchTask.ERROR_NOT_STATUS_LINE:
			owner.lastBadUrl = url;
			break;
		}
	}
}
