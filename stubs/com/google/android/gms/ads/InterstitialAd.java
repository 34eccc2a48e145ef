/*
 * Stand-in for AdMob's interstitial ad (Google Mobile Ads is not available here). There is no
 * network: a load reports failure through the listener, on the main looper as AdMob does. Only a
 * test's own call (setLoadsSucceedForTest) makes loads succeed; show() then reports the ad opened,
 * and the test's closeForTest() closes it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd
{
    /** AdMob's code for "no ad to show". */
    private static final int ERROR_CODE_NO_FILL = 3;

    private static boolean loadsSucceed;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private String adUnitId;
    private boolean loaded;
    private boolean showing;

    public InterstitialAd(Context context)
    {
    }

    /** For tests only: makes the loads that start from now on succeed (true) or fail (false). */
    public static void setLoadsSucceedForTest(boolean succeed)
    {
        loadsSucceed = succeed;
    }

    public void setAdUnitId(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener)
    {
        this.listener = listener;
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    /**
     * Unlike AdMob, this ignores the request and ad unit id and never goes to the network; the
     * flag read here decides the outcome.
     */
    public void loadAd(AdRequest request)
    {
        final boolean succeed = loadsSucceed;
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                loaded = succeed;
                if (listener == null)
                {
                    return;
                }
                if (succeed)
                {
                    listener.onAdLoaded();
                }
                else
                {
                    listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void show()
    {
        if (loaded && !showing)
        {
            loaded = false;
            showing = true;
            if (listener != null)
            {
                listener.onAdOpened();
            }
        }
    }

    /** For tests only: the user closes the ad that show() opened. */
    public void closeForTest()
    {
        if (showing)
        {
            showing = false;
            if (listener != null)
            {
                listener.onAdClosed();
            }
        }
    }
}
