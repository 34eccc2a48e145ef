package com.evderel.ayahkukirimkan.doa.music.remix;

/**
 * The app's cache settings, fixed when the app is built and read by the screens' cache tasks:
 * whether downloaded files are kept (entries keep their saved flag while the file exists), and
 * whether QUEUED downloads are started.
 */
public final class CacheSettings {

    /**
     * Fixed values: nothing changes them at run time, so changing them needs a new build.
     */
    private static final boolean CACHE_ENABLED = true;
    private static final boolean AUTO_DOWNLOAD_ENABLED = true;

    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return CACHE_ENABLED;
    }

    public static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD_ENABLED;
    }
}
