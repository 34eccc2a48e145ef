package com.evderel.ayahkukirimkan.doa.music.remix;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The common type of the track information tasks, so that a screen can hold and cancel whichever
 * one is running. A cancelled task calls back nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads the tags of the retriever's data source into a TrackInfo.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // description is not filled from the tags and stays "".
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release can throw IOException. It is ignored because the retriever is being
            // discarded either way.
            retriever.release();
        } catch (IOException ignored) {
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata returns null for a missing tag.
        return value != null ? value : "";
    }
}
