/*
 * Checks under Robolectric that the audio screen's options menu opens PodcastPreferences, and that
 * the preferences screen shows, stores and summarizes the default play mode and closes from the
 * home button.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest
{
    @Test
    public void theAudioScreensOptionsMenuOpensThePreferences()
    {
        // The AudioScreenHost instance is created and dropped before the activity is built, so
        // only its constructor's effects matter here.
        new AudioScreenHost();
        Audio298842 screen = Robolectric.buildActivity(Audio298842.class).setup().get();
        // The menu is filled through onCreateOptionsMenu; the preferences item must carry the menu
        // title, be reported handled, and start PodcastPreferences.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.preferences);
        assertEquals(screen.getString(R.string.options_menu_preferences), item.getTitle());
        assertTrue(screen.onOptionsItemSelected(item));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsStoresAndSummarizesThePlayModeAndHomeCloses()
    {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class,
                new Intent()).setup().get();
        // Idling the main looper lets the pending fragment work run, so findFragmentById can find
        // the preference fragment.
        shadowOf(getMainLooper()).idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // With nothing stored yet, the play mode summary shows Stream.
        assertEquals("Stream", playMode.getSummary().toString());

        playMode.performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking row 1 of the list dialog picks Download; after idling, both the stored default
        // play mode and the summary follow it.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(1), 1, 1);
        shadowOf(getMainLooper()).idle();

        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
        assertEquals("Download", playMode.getSummary().toString());

        // The home button finishes the activity.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
