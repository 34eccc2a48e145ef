/*
 * Sends page-view, session and banner-ad events through the imported class a, each only when
 * isEnabled returns true. Page-view and banner events carry the package name in a string map.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class Analytics
{
    public static void trackPageView(String activityTitle)
    {
        if (Analytics.isEnabled())
        {
            Map<String, String> params = new HashMap<>();
            String packageName = "com.evderel.ayahkukirimkan.doa.music.remix";
            params.put("package_name", packageName);
            // A null or empty title is left out, so the event then carries only package_name.
            if (activityTitle != null && !activityTitle.equals(""))
                params.put("activity_type", activityTitle);
            a.a("page_view", params);
        }
    }

    public static boolean isEnabled()
    {
        return a.a();
    }

    public static void startSession()
    {
        if (Analytics.isEnabled()) {
            a.b();
        }
    }

    public static void trackBannerAd()
    {
        if (Analytics.isEnabled()) {

            Map<String, String> params = new HashMap<>();
            String packageName = "com.evderel.ayahkukirimkan.doa.music.remix";
            params.put("package_name", packageName);
            a.a("banner_ad", params);
        }
    }
}
