package com.evderel.ayahkukirimkan.doa.music.remix;

import com.evderel.ayahkukirimkan.doa.music.remix.CacheItem.CacheState;

/**
 * Told of every state change of a cache entry, keyed by the entry's remote URI.
 */
public interface CacheListener {

    /**
     * The key is the remote URI, the same key CacheBinding uses.
     */
    void onStateChanged(String key, CacheState state);
}
