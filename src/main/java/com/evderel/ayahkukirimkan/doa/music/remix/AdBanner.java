package com.evderel.ayahkukirimkan.doa.music.remix;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * The banner in a screen's ad container: each slot is tried in turn, and the container is left
 * empty and hidden when none fills it.
 */
public final class AdBanner
{
    private static final int FILL_DELAY_MILLISECONDS = 0;

    /**
     * Weak references keep these static fields from holding a stopped screen and its views alive.
     * update does nothing once either one is gone.
     */
    private static WeakReference<Activity> attachedActivity;
    private static WeakReference<LinearLayout> attachedLayout;

    private AdBanner()
    {
    }

    /** Called in a screen's onCreate with its contentAdLayout. */
    public static void attach(Activity activity, LinearLayout contentAdLayout)
    {
        attachedActivity = new WeakReference<>(activity);
        attachedLayout = new WeakReference<>(contentAdLayout);
        update();
    }

    /** Fills the attached container again (after an interstitial, or when a screen restarts). */
    public static void update()
    {
        Activity activity = attachedActivity == null ? null : attachedActivity.get();
        LinearLayout layout = attachedLayout == null ? null : attachedLayout.get();
        if (activity == null || layout == null)
        {
            return;
        }
        // Array order is priority: the first slot whose fill succeeds wins, and later slots are
        // not asked.
        AdSlotBase[] slots = {new NullAdSlotOne(), new NullAdSlotTwo(), new NullAdSlotThree(), new NullAdSlotFour()};
        for (AdSlotBase slot : slots)
        {
            if (slot.fill(activity, layout, FILL_DELAY_MILLISECONDS))
            {
                layout.setVisibility(View.VISIBLE);
                return;
            }
        }
        layout.removeAllViews();
        layout.setVisibility(View.GONE);
    }

    /** Forgets the container of an activity that has stopped. */
    public static void onActivityStop(Activity activity)
    {
        // Compared by identity, so a late stop of an older screen leaves a newer screen's
        // container attached.
        if (attachedActivity != null && attachedActivity.get() == activity)
        {
            attachedActivity = null;
            attachedLayout = null;
        }
    }
}
