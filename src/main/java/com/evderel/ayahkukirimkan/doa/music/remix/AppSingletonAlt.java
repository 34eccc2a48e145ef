/*
 * Holds one AppSingletonAlt, created when SingletonHolderAlt is first loaded; the private
 * constructor allows no other instances.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

public final class AppSingletonAlt
{
    private AppSingletonAlt()
    {

    }

    /**
     * Holds the lazily created AppSingletonAlt instance.
     */
    static final class SingletonHolderAlt
    {
        public static final AppSingletonAlt instance = new AppSingletonAlt();
    }
}
