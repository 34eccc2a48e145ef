package com.evderel.ayahkukirimkan.doa.music.remix;

import android.content.Context;

/**
 * The app name that share texts fall back to: getDefaultColor gives its string resource (the
 * application label) and getColorName the text of such a resource.
 */
public final class AppNameHelper {

	private AppNameHelper() {
	}

	public static int getDefaultColor(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getColorName(Context context, int resId) {
		if (resId == 0 || resId == -1) {
			return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}
		return context.getString(resId);
	}
}
