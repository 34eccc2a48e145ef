package com.evderel.ayahkukirimkan.doa.music.remix;

/**
 * The status of a live stream's server, as its status line (SHOUTcast's 7.html) gives it. A
 * serverStatus of 0 means offline, any other value online. empty() is one shared instance that
 * stands for "no status".
 */
public final class StreamMetadata {

    /**
     * One shared, mutable instance. A value written through empty() would show for every holder of
     * "no status".
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Set from within the package. Kept non-null so getSongTitle never returns null.
     */
    String songTitle = "";

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Never null; "" when the stream has no title.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
