package com.evderel.ayahkukirimkan.doa.music.remix;

/**
 * Singleton implemented using the holder class idiom.
 */
public final class AppSingleton
{
    /**
     * AppSingleton constructor, for private use by our AppSingleton class only.
     */
    private AppSingleton()
    {

    }

    /**
     * Holds the lazily created AppSingleton instance.
     */
    static final class SingletonHolder
    {
        /**
         * The JVM builds this only on first access to the holder, once and thread safe.
         */
        public static final AppSingleton instance = new AppSingleton();
    }
}
