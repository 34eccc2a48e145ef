package com.evderel.ayahkukirimkan.doa.music.remix;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Starts an animation on a weakly referenced view, unless the view is gone.
 */
final class DelayedAnimationStarter implements Runnable
{
    /**
     * A weak reference lets the view be collected if it goes away before this runs.
     */
    private final WeakReference<View> viewRef;
    private final Animation animation;

    /**
     * Instantiates a new Delayed animation starter.
     *
     * @param view      the view
     * @param animation the animation
     */
    public DelayedAnimationStarter(View view, Animation animation)
    {
        viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public final void run()
    {
        // Validate the references

        View view = viewRef.get();
        Animation anim = animation;

        // A collected view, a null animation or a GONE view means nothing is started.
        if (view != null && anim != null && view.getVisibility() != View.GONE)
        {
            // Start with the animation

            view.startAnimation(anim);
        }
    }
}
