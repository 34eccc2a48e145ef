package com.evderel.ayahkukirimkan.doa.music.remix;

/**
 * Routes a metadata fetch for one item back to the activity: results go to showTrackInfo, and some
 * failing URLs are kept in lastBadUrl.
 */
final class Audio298845MetadataCallback implements MetadataFetchTask.ResultCallback {

    final Audio298845 audio;
    final AudioItem item;

    Audio298845MetadataCallback(final Audio298845 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        // Passes each metadata update straight to the activity together with the item that started
        // the fetch.
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int type) {
        // Result codes -3 and -1 keep the URL in lastBadUrl; every other code leaves it.
        switch (type) {
            // A later matching error replaces any URL kept earlier.
            case MetadataFetchTask.ERROR_BAD_VALUES:
            case MetadataFetchTask.ERROR_NOT_STATUS_LINE:
                // Only these result codes keep the URL.
                audio.lastBadUrl = url;
                break;
            default:
                break;
        }
    }
}
