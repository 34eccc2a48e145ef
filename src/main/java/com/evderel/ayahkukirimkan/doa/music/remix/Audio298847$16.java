package com.evderel.ayahkukirimkan.doa.music.remix;

/**
 * Callback for a metadata fetch for one item; a successful result is passed back to the activity.
 */
final class Audio298847$16 implements MetadataFetchTask.ResultCallback {
	final Audio298847 activity;
	final AudioItem item;

	Audio298847$16(Audio298847 audio298847, AudioItem audioitem) {
		activity = audio298847;
		item = audioitem;
	}

	@Override
	public final void onResult(StreamMetadata streammetadata) {
		Audio298847.access$3100(activity, item, streammetadata);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 keep the returned text on the activity; all other codes are
		// ignored.
		switch (i) {
		case -3:
		case -1:
			activity.lastBadHtml = s;
			break;
		default:
			break;
		}
	}
}
