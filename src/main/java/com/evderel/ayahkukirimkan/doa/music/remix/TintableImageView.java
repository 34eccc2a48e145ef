/*
 * An ImageView that reads a tint from its XML attributes and paints it as a color filter chosen
 * for the current drawable state. Construction resolves the tint either from a resource reference
 * or from an inline value, then applies it. drawableStateChanged picks the color again when the
 * list varies by state, and setImageTintList replaces the list and mode at run time.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that applies a tint color state list as a color filter.
 */

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * Blend mode used for the filter; SRC_IN by default, replaced by setImageTintList.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadTintAttributes(context, attrs, defStyle);
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyle) {
        try {
            if (context != null) {
                // A referenced resource is resolved through AppCompatResources so color state list
                // files load through AppCompat. Otherwise the inline value is read directly, which
                // leaves tintList null when no tint is set.
                final TintTypedArray styledResults = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                final int resourceId = styledResults.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (resourceId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, resourceId);
                } else {
                    tintList = styledResults.getColorStateList(R.styleable.TintableImageView_tint);
                }
                // The array is recycled before applyTint, which needs only tintList.
                styledResults.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
            // A missing tint resource leaves the view untinted.
        }
    }

    private void applyTint() {
        if (tintList != null) {
            // Takes the color for the current drawable state, or 0 when no state entry matches,
            // and applies it with the current tintMode.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    /**
     * A null list clears the filter but still stores the mode; a non-null list is applied at once
     * with the given mode.
     */
    public final void setImageTintList(ColorStateList list, PorterDuff.Mode mode) {
        tintList = list;
        this.tintMode = mode;

        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), mode);
            invalidate();
        }
        else {
            super.clearColorFilter();
        }
    }

    @Override protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list gives the same color in every state, so it is not applied again.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
