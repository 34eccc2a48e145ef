package com.evderel.ayahkukirimkan.doa.music.remix;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes: the audio screens tint their controls from the toolbar's
 * theme (R.attr.toolbar_theme).
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The colour a theme attribute holds, such as R.attr.colorPrimary. */
	public static int getAttrColor(Context context, int attr) {
		// The array holds just the one attribute, so its index is 0.
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		try {
			// 0 (fully transparent) when the theme does not set the attribute.
			return a.getColor(0, 0);
		} finally {
			// recycle is in a finally so the array is given back even if getColor throws.
			a.recycle();
		}
	}

	/** The style a reference attribute points at, or 0 when the theme does not set it. */
	public static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references through to the final resource, so resourceId is the
		// style itself.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	public static Context createThemedContext(Context context, int styleResId) {
		// The style is laid over the context's theme. Attributes it does not set fall through to
		// the base theme.
		return new ContextThemeWrapper(context, styleResId);
	}

	/** The theme's primary text colour. */
	public static int getPrimaryColor(Context themed) {
		return getTextColor(themed, android.R.attr.textColorPrimary, 0);
	}

	/** The theme's secondary (dimmed) text colour, or fallback when the theme has none. */
	public static int getSecondaryColor(Context themed, int fallback) {
		return getTextColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	private static int getTextColor(Context themed, int attr, int fallback) {
		TypedArray a = themed.obtainStyledAttributes(new int[]{attr});
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}
}
