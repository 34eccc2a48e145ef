package com.evderel.ayahkukirimkan.doa.music.remix;

/**
 * One entry of the cache: the local file of a remote track, whether it has been downloaded, its
 * state and the stored playback progress.
 */
public class CacheItem {

    /**
     * One field holds both the download states and the playback states, so an entry is in exactly
     * one of them.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean saved;
    public CacheState state = CacheState.NONE;
    public int progress;
    /**
     * Empty, never null, when there is no local file.
     */
    public String path = "";

    /**
     * A new entry with nothing downloaded, for keys the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
