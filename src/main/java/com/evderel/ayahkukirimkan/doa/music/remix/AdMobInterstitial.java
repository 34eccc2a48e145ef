/*
 * Shows AdMob interstitials for InterstitialHelperBase and pauses in-app audio while one is on
 * screen. loadAd builds a fresh InterstitialAd with the stored unit id and a request that lists
 * test devices, and its listener clears the ad when it fails or closes. showAd shows only an ad
 * that has finished loading, after asking AudioService to pause and registering a state receiver.
 * When the ad closes, the listener sends the saved currentItem back to AudioService so playback
 * resumes. The base-class fields appContext, audioServiceFound, awaitingCurrentItem and
 * currentItem carry this state from showAd to the close callback.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Interstitial helper backed by AdMob; one InterstitialAd is created per loadAd call and dropped
 * after close, failure, dropAd or hide.
 */
public final class AdMobInterstitial extends InterstitialHelperBase
{
    /**
     * isLoaded and showAd check this for null before using it, so setting it to null is enough to
     * stop any later show.
     */
    InterstitialAd interstitialAd;
    private String adUnitId;

    public AdMobInterstitial(String unitId)
    {
        adUnitId = unitId;
    }

    /**
     * Adds each id to the builder in list order and returns the same builder; a null builder or an
     * empty list comes back unchanged.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> deviceIds)
    {
        if (builder != null && !deviceIds.isEmpty()) {
            for (int i = 0; i < deviceIds.size(); i++) {
                builder.addTestDevice(deviceIds.get(i));
            }

        }

        return builder;
    }

    /**
     * Adds one test device directly, then copies nine more from the array into a list and passes
     * that list through addTestDevices.
     */
    private static AdRequest buildAdRequest()
    {
        // prepare request
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        String devices[] =
        {
                "C39203941AC786B976B85F06ACEB89BE",
                "5444FE11789FF7333B9F56DB9EC0C446",
                "390628E1FDFD79E35567637E2603A8EB",
                "EED192D773A9B7436C3A9A743587FA4D",
                "622AA3C27ADCC76B9ABFE62D22F8D4EF",
                "2286CDC2A13EC017EDC99FCD411F0C92",
                "40B1500D2CDD19C0520EF1919AB29C70",
                "E43A84FAA5F4D1437B4F711DB66BCD5E",
                "C59B8D0CED3705D8942A7832FB2A3C28"
        };
        List<String> arraylist = new ArrayList<>();
        for (int i=0; i<devices.length; i++)
        {
            // Because i always equals the current list size, add(i, ...) appends, so the list
            // keeps the array order.
            arraylist.add(i, devices[i]);
        }
        adRequestBuilder =  addTestDevices(adRequestBuilder, arraylist);
        boolean flag = "".isEmpty();
        //noinspection PointlessBooleanExpression
        if (!flag)
        {
            adRequestBuilder = addTestDevices(adRequestBuilder, Arrays.asList("".split("\\s*,\\s*")));
        }
        return adRequestBuilder.build();
    }

    @Override
    protected final int getState()
    {
        return AdTypeConstants.ADMOB;
    }

    @Override
    protected final boolean loadAd(Activity activity)
    {
        if (activity != null) {
            // Each call replaces any earlier ad object and passes the application context, not the
            // activity.
            interstitialAd = new InterstitialAd(activity.getApplicationContext());
            interstitialAd.setAdUnitId(adUnitId);
            if (interstitialAd != null) {
                if (!interstitialAd.isLoaded()) {

                    AdRequest request = buildAdRequest();
                    interstitialAd.setAdListener(new AdListener() {

                        @Override
                        public final void onAdClosed()
                        {
                            // Dropping the ad makes isLoaded false, so the next show needs a new
                            // loadAd.
                            interstitialAd = null;
                            // Audio is restored only when showAd reached AudioService; otherwise
                            // showAd has already set appContext to null and unregistered the
                            // receiver, so this block is skipped.
                            Context ctx = appContext;
                            if(ctx != null && audioServiceFound) {
                                unregisterStateReceiver(ctx);
                                // If currentItem is set by the time the ad closes, it goes back
                                // with PLAY_IF_PAUSED and is then cleared; otherwise the code
                                // simply stops waiting for it.
                                if(currentItem != null) {
                                    Intent i = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.audio.action.PLAY_IF_PAUSED", null, ctx, AudioService.class);
                                    i.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.AUDIO_ITEM", currentItem);
                                    ctx.startService(i);
                                    currentItem = null;
                                } else {
                                    awaitingCurrentItem = false;
                                }
                            }
                            // appContext is cleared in every case so it no longer holds the
                            // activity, and only then is the base class notified through
                            // onDismissed.
                            appContext = null;
                            onDismissed();
                        }

                        @Override
                        public final void onAdFailedToLoad(int errorCode)
                        {
                            // Once the ad is null, isLoaded returns false and showAd refuses, so a
                            // new loadAd is needed; onFailed reports the failure to the base
                            // class.
                            interstitialAd = null;
                            onFailed();
                        }

                        @Override
                        public final void onAdLoaded()
                        {
                        }

                        @Override
                        public final void onAdOpened()
                        {
                        }

                    });
                    interstitialAd.loadAd(request);
                }
                // Returns true for any non-null activity; the load result arrives later through
                // the listener callbacks.
                return true;
            }
        }
        return false;
    }

    @Override
    protected final boolean isLoaded()
    {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    @Override
    protected final boolean showAd(Activity activity)
    {
        boolean showing = false;
        if(interstitialAd != null && interstitialAd.isLoaded()) {
            appContext = activity;
            registerStateReceiver(activity);
            // The receiver and the flag are set before the pause request goes out; if the service
            // is missing, the next block undoes all three before the ad shows.
            awaitingCurrentItem = true;
            Intent i = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class);
            // startService returns null when the service is not found, so audioServiceFound is
            // false then.
            audioServiceFound = activity.startService(i) != null;
            if(!audioServiceFound) {
                appContext = null;
                awaitingCurrentItem = false;
                unregisterStateReceiver(activity);
            }
            // The ad is shown whether or not the audio service was found, so the method returns
            // true whenever a loaded ad existed.
            interstitialAd.show();
            showing = true;
        }
        return showing;
    }

    /**
     * Drops the current ad; a new one is only made in loadAd.
     */
    @Override
    protected final void dropAd()
    {
        if(interstitialAd != null)
            interstitialAd = null;
    }

    /**
     * Like dropAd, this only clears the reference; it leaves the receiver and the audio state
     * alone.
     */
    @Override
    protected final void onHidden()
    {
        if(interstitialAd != null)
            interstitialAd = null;
    }
}
