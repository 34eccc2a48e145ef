/*
 * Implements the library callback b: a() passes the package name to a.a as a pair, then sends
 * app_launch with the same name in its map.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

final class AnalyticsLaunchListener implements com.flurry.android.b
{
    @Override
    public final void a()
    {
        String packageName = "com.evderel.ayahkukirimkan.doa.music.remix";
        a.a("package_name", packageName);
        Map<String, String> params = new HashMap<>();
        params.put("package_name", packageName);
        a.a("app_launch", params);
    }
}
