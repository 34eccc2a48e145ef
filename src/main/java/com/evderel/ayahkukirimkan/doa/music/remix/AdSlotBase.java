package com.evderel.ayahkukirimkan.doa.music.remix;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * One kind of banner ad that AdBanner may put in a screen's ad container.
 */
public abstract class AdSlotBase
{
    /** Whether the slot has an ad ready to attach. */
    protected abstract boolean isReady();

    /** Attaches the slot's ad view to the activity's given view; true if attached. */
    protected abstract boolean attachTo(Activity activity, View view);

    /** Fills the container with the slot's ad after the delay; true if the slot fills it. */
    public abstract boolean fill(Activity activity, ViewGroup container, int delayMilliseconds);

    /** The kind of ad this slot shows. */
    protected abstract int getSlotType();
}
