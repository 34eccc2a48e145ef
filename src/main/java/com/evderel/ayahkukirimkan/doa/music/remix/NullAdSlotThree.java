/*
 * An ad slot that stays empty: isReady, attachTo and fill each return false, so callers never get
 * an attached view and the delay has no effect.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullAdSlotThree extends AdSlotBase
{
    @Override
    protected final boolean isReady()
    {
        return false;
    }

    @Override
    protected final boolean attachTo(Activity activity, View view)
    {
        return false;
    }

    @Override
    public final boolean fill(Activity activity, ViewGroup container, int delayMilliseconds)
    {
        return false;
    }

    /**
     * Returns a constant 0 as the slot type, the same value the other null slots return.
     */
    @Override
    protected final int getSlotType()
    {
        return 0;
    }
}
