package com.evderel.ayahkukirimkan.doa.music.remix;

/**
 * The tags read from an asset or file track. Every field is "" when the tag is missing.
 */
public final class TrackInfo {

    /**
     * No field is ever null, so views can show them without checks.
     */
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description = "";
}
