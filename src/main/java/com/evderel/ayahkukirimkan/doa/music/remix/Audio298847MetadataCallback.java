package com.evderel.ayahkukirimkan.doa.music.remix;

import android.widget.Toast;

/**
 * Callback for a metadata fetch for one item; a successful result is passed back to the activity.
 */
final class Audio298847MetadataCallback implements MetadataFetchTask.ResultCallback {
	final Audio298847 activity;
	final AudioItem item;

	Audio298847MetadataCallback(Audio298847 audio298847, AudioItem audioitem) {
		activity = audio298847;
		item = audioitem;
	}

	@Override
	public final void onResult(StreamMetadata streammetadata) {
		// The item given at creation is passed on, so the info shown belongs to the track that was
		// asked about.
		activity.showTrackInfo(item, streammetadata);
	}

	@Override
	public final void onError(String url, int code) {
		// Only error codes -3 and -1 keep the URL on the activity. Each kind of failure
		// is told as the screen's own listener told it.
		switch (code) {
		case MetadataFetchTask.ERROR_BAD_VALUES:
		case MetadataFetchTask.ERROR_NOT_STATUS_LINE:
			activity.lastBadUrl = url;
			Toast.makeText(activity, R.string.unable_to_read_metadata_not_icecast, Toast.LENGTH_LONG).show();
			break;
		case MetadataFetchTask.ERROR_SERVER:
			Toast.makeText(activity, R.string.unable_to_read_metadata_server_error, Toast.LENGTH_LONG).show();
			break;
		// Any code not named above, unknown ones included, is told as a connection error.
		default:
			Toast.makeText(activity, R.string.unable_to_read_metadata_connection_error, Toast.LENGTH_LONG).show();
			break;
		}
	}
}
