/*
 * A LinearLayout that plays an animation loaded from the fade animation resource and hides itself
 * once that animation ends. The constructor reads the duration from XML, loads the animation once
 * and attaches the listener, so fadeOut only starts that one shared instance. The nested
 * SavedState parcels one int after the base view state.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    /**
     * Animation length in milliseconds; it stays 300 when the layout gives no duration attribute.
     */
    private int duration = 300;
    private boolean animating = false;

    private Animation fadeAnimation = null;

    /**
     * Only the end callback acts: it sets the panel GONE so it stops taking layout space when the
     * animation finishes, while start and repeat are ignored.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.SlidingPanel, 0, 0);
        // Falls back to 300 when the attribute is absent; recycle has to come after the last read
        // from the array.
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        // The XML duration replaces whatever duration the animation resource declares.
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
    }

    /**
     * Fades the panel out; it is GONE when the fade ends.
     */
    public void fadeOut() {
        startAnimation(fadeAnimation);
    }

    static class SavedState extends BaseSavedState {
        int value;

        private SavedState(Parcel in) {
            // Reads the superclass state first and then the int, matching the order writeToParcel
            // writes them.
            super(in);
            value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(value);
        }

        /**
         * Parcelable needs this static creator to rebuild the state from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
