package com.evderel.ayahkukirimkan.doa.music.remix;

/**
 * The app's switch for network use by the cache, fixed when the app is built: while it is off,
 * downloads and deletes are refused, and files already cached are still served.
 */
public final class OnlineSettings {

    /**
     * A compile-time constant, so changing it takes a rebuild; every check reads it through
     * isEnabled().
     */
    private static final boolean ENABLED = true;

    private OnlineSettings() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }
}
