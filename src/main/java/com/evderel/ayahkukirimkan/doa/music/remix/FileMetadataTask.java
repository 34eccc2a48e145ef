package com.evderel.ayahkukirimkan.doa.music.remix;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file track, given as a path or a web URL, and hands them to the callback on
 * the main thread, or null when they cannot be read.
 */
public class FileMetadataTask extends TrackInfoTask<String, TrackInfo> {

    private final InfoCallback callback;

    public FileMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A web URL needs the form with headers; the plain form takes only a file path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // An empty header map; only this form accepts a URL.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            // Runs in the try so that a source that cannot be read ends in null, not a crash.
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // In finally, so the retriever is released on failure too.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onInfo(info);
    }
}
