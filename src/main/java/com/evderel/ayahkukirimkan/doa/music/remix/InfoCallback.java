package com.evderel.ayahkukirimkan.doa.music.remix;

/**
 * Receives the tags of an asset or file track on the main thread; null when none could be read.
 */
interface InfoCallback {
    /**
     * Called once per task on the main thread.
     */
    void onInfo(TrackInfo info);
}
