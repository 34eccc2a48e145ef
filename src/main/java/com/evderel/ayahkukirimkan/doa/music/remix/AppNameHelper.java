package com.evderel.ayahkukirimkan.doa.music.remix;

import android.content.Context;

/**
 * The app name that share texts fall back to: getAppNameRes gives its string resource (the
 * application label) and getAppName the text of such a resource.
 */
public final class AppNameHelper {

	private AppNameHelper() {
	}

	public static int getAppNameRes(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int resId) {
		// 0 means the app has no label resource, and -1 is the caller's unset marker. Both fall
		// back to the loaded label.
		if (resId == 0 || resId == -1) {
			return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}
		return context.getString(resId);
	}
}
