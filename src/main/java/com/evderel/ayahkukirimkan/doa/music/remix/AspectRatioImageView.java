/*
 * An ImageView that sizes itself to its drawable's aspect ratio, scaling to fill the available
 * width, the available height, or the largest box that fits inside both. Its settings are read
 * once from XML attributes in the constructor. onMeasure first shrinks the available space to a
 * fraction of a chosen ancestor's size, then turns the drawable's intrinsic size into exact
 * measure specs. When no adjustment applies, or the drawable has no positive intrinsic size, the
 * normal ImageView measurement is used.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {

		this(context, attrs, 0);

	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjustMode is a bit set: bit 1 derives height from width, bit 2 derives width from
		// height, and both bits together fit the drawable inside the available space.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjustMode, 0) & 1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjustMode, 0) & 2) == 2;

		// -1 means no reference ancestor; the ratios default to 1, and with both at 1 onMeasure
		// ignores the reference entirely.
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

		a.recycle();

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int padding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		// Space left for content after padding; the reference cap and the scaling below work in
		// content pixels and add padding back only in the final specs.
		double maxDimWidth = MeasureSpec.getSize(widthMeasureSpec) - padding;
		double maxDimHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		// Limit the available size by a ratio of the referenced ancestor's size
		if (referenceViewId != -1 && (widthRatio != 1f || heightRatio != 1f)) {
			ViewParent parent = getParent();
			while (parent != null) {
				View parentView = (View) parent;
				int id = parentView.getId();
				if (id == referenceViewId) {

					ViewGroup.LayoutParams defaultLayoutParams = parentView.getLayoutParams();
					if (defaultLayoutParams != null) {
						double refWidth;
						double refHeight;
						// A positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's measured width is used
						// instead, which may still hold an earlier pass's value during this
						// measure.
						if (defaultLayoutParams.width > 0) {
							refWidth = defaultLayoutParams.width * widthRatio;
						} else {
							refWidth = parentView.getMeasuredWidth() * widthRatio;
						}
						refWidth = refWidth - padding;

						if (defaultLayoutParams.height > 0) {
							refHeight = defaultLayoutParams.height * heightRatio;
						} else {
							refHeight = parentView.getMeasuredHeight() * heightRatio;
						}

						refHeight = refHeight - vPadding;
						// The reference can only lower a limit, and only when positive. Example:
						// spec width 600, padding 20, an ancestor 800 wide and ratio 0.5 give
						// refWidth 380, so maxDimWidth drops from 580 to 380.
						maxDimHeight = refHeight > 0 && maxDimHeight > refHeight ? refHeight : maxDimHeight;
						maxDimWidth = refWidth > 0 && maxDimWidth > refWidth ? refWidth : maxDimWidth;
					}
					break;
				}
				parent = parent.getParent();
			}
		}

		Drawable mDrawable = getDrawable();
		if (mDrawable != null) {
			if (adjustWidth && adjustHeight) {

				double viewHeight, viewWidth;
				double intrinsicWidth = mDrawable.getIntrinsicWidth();
				double intrinsicHeight = mDrawable.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so they fall back to the default
				// measurement.
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					double wRatio = Math.abs(maxDimWidth / intrinsicWidth);
					double hRatio = Math.abs(maxDimHeight / intrinsicHeight);
					// The smaller scale makes the drawable fit inside both limits. Example: limits
					// 300x400 and a 100x200 drawable give scales 3 and 2; scale 2 yields 200x400
					// before padding.
					wRatio = Math.min(wRatio, hRatio);
					viewWidth = (int) (intrinsicWidth * wRatio + 0.5f);
					viewHeight = (int) (intrinsicHeight * wRatio + 0.5f);
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) viewWidth + padding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) viewHeight + vPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {

				double intrinsicWidth = mDrawable.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					double intrinsicHeight = mDrawable.getIntrinsicHeight();
					double viewWidth = maxDimWidth;
					// The width spec is passed through unchanged and only height is forced.
					// Example: a 300 width limit and a 150x100 drawable give height 200, plus
					// vertical padding.
					double viewHeight = viewWidth * intrinsicHeight / intrinsicWidth;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (viewHeight + 0.5f) + vPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (adjustHeight) {
				double intrinsicHeight = mDrawable.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					double intrinsicWidth = mDrawable.getIntrinsicWidth();
					double viewHeight = maxDimHeight;
					// Mirror of the width case: height keeps its spec and width is forced, e.g. a
					// 200 height limit and a 150x100 drawable give width 300 plus horizontal
					// padding.
					double viewWidth = viewHeight * intrinsicWidth / intrinsicHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (viewWidth + 0.5f) + padding, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}

}
