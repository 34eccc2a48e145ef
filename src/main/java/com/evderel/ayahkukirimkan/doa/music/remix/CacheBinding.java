package com.evderel.ayahkukirimkan.doa.music.remix;

import com.evderel.ayahkukirimkan.doa.music.remix.CacheItem.CacheState;

/**
 * The cache of downloaded tracks, keyed by remote URI. Setters create the entry when it is absent;
 * getters answer neutral values (an empty item, false, NONE, "") for unknown keys.
 */
public interface CacheBinding {

    void setListener(CacheListener listener);

    /**
     * Creates the entry when absent, like every setter here.
     */
    void setTargetPath(String key, String path);

    /**
     * Stored playback progress of the track; 0 resets it.
     */
    void setProgress(String key, int value);

    /**
     * Sets progress and state in one call.
     */
    void setProgressState(String key, int value, CacheState state);

    void setState(String key, CacheState state);

    void setSaved(String key, boolean saved);

    CacheItem getItem(String key);

    /**
     * True for any entry, even one not yet downloaded; isCached also needs the saved flag.
     */
    boolean contains(String fileUri);

    /**
     * True when the entry's file has been downloaded (its saved flag).
     */
    boolean isCached(String fileUri);

    /**
     * NONE for a URI the cache does not hold.
     */
    CacheState getState(String fileUri);

    /**
     * The folder that holds the downloaded files.
     */
    String getCachePath();

    /**
     * The local file of the URI, or "" when it has none.
     */
    String getFilePath(String fileUri);

    String getFileName(String fileUri);

    /**
     * A new path inside the cache folder for the URI's file.
     */
    String createFilePath(String fileUri);
}
