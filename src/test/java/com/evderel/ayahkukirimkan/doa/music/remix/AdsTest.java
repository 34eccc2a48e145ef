/*
 * Robolectric tests of how the app's ads behave. AdBanner.attach is checked for leaving its
 * container empty and hidden. The other tests cover LauncherActivity's interstitial. When the ad
 * fails to load, a tap on a list entry opens Audio298842 at once and starts no service. When loads
 * are made to succeed, the tap shows the ad, sends PAUSE_IF_PLAYING to AudioService and holds the
 * screen back. Once the ad closes, the launcher resumes the paused track with PLAY_IF_PAUSED and
 * opens the screen.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest
{
    private static final String PACKAGE = "com.evderel.ayahkukirimkan.doa.music.remix";

    @After
    public void tearDown()
    {
        // The load switch is static, so it is turned off again after every test; otherwise a
        // succeeding load would leak into the tests that follow.
        InterstitialAd.setLoadsSucceedForTest(false);
    }

    @Test
    public void attachWithTheFourNullSlotsLeavesTheContainerEmpty()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout contentAdLayout = new LinearLayout(activity);
        AdBanner.attach(activity, contentAdLayout);
        // No view is added to the container, and the container itself is hidden.
        assertEquals(0, contentAdLayout.getChildCount());
        assertEquals(View.GONE, contentAdLayout.getVisibility());
    }

    @Test
    public void launcherOpensTheScreenWhenTheAdFailsToLoad()
    {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Runs the queued main-thread work, such as the ad load and the list layout, before the
        // tap.
        shadowOf(getMainLooper()).idle();
        tapFirstEntry(launcher);
        assertNull(shadowOf(launcher.getApplication()).getNextStartedService());
        assertEquals(Audio298842.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launcherShowsALoadedAdPausingAudioAndOpensTheScreenWhenItCloses()
    {
        InterstitialAd.setLoadsSucceedForTest(true);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        // The ad is taken before the tap so the test can close it later.
        InterstitialAd ad = launcher.interstitial.interstitialAd;
        tapFirstEntry(launcher);

        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        Intent pause = app.getNextStartedService();
        assertEquals(PACKAGE + ".audio.action.PAUSE_IF_PLAYING", pause.getAction());
        assertEquals(AudioService.class.getName(), pause.getComponent().getClassName());
        // While the ad is showing, the screen is not opened yet.
        assertNull(shadowOf(launcher).getNextStartedActivity());

        AudioItem item = new AudioItem(AudioItem.TrackType.ASSET, "asset:///placeholder_1.wav", "One", "");
        // This state broadcast tells the launcher that playback was paused on this item, which it
        // later resumes.
        launcher.sendBroadcast(new Intent(PACKAGE + ".broadcast.STATE_CHANGED")
                .putExtra(PACKAGE + ".extra.STATE", AudioService.PlaybackState.Paused.name())
                .putExtra(PACKAGE + ".extra.CURRENT_ITEM", item));
        // Delivers the broadcast before the ad is closed.
        shadowOf(getMainLooper()).idle();
        ad.closeForTest();

        Intent resume = app.getNextStartedService();
        assertEquals(PACKAGE + ".audio.action.PLAY_IF_PAUSED", resume.getAction());
        AudioItem resumed = resume.getParcelableExtra(PACKAGE + ".extra.AUDIO_ITEM");
        // The resume intent carries the same track that the state broadcast named.
        assertEquals(item.uri, resumed.uri);
        assertEquals(Audio298842.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    private static void tapFirstEntry(LauncherActivity launcher)
    {
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        // Clicking row 0 fires the list's item listener just as a tap would.
        list.performItemClick(list.getChildAt(0), 0, 0);
    }
}
