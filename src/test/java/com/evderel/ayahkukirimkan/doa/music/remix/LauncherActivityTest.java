/*
 * Runs the launcher and checks its list against R.array.launcher_screen_classes. It then taps the
 * first row, launches the screen that was started using that same intent, and reads the
 * Flurry-tagged log lines the screen writes.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest
{
    @Test
    public void listsTheScreensAndTappingOneStartsItWithItsPageViewAndSession() throws Exception
    {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        String[] classes = launcher.getResources().getStringArray(R.array.launcher_screen_classes);
        assertEquals(classes.length, list.getCount());
        assertEquals(launcher.getString(R.string.Audio298842_activity_title), list.getItemAtPosition(0));

        // Pending main-looper work runs before the click and again after it, so the start request
        // is recorded before it is read.
        shadowOf(getMainLooper()).idle();
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(classes[0], started.getComponent().getClassName());

        new AudioScreenHost();
        // Clearing the log leaves only the lines the started screen writes.
        ShadowLog.clear();
        Robolectric.buildActivity(Class.forName(classes[0]).asSubclass(Activity.class), started).setup();
        String events = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Flurry"))
        {
            events += item.msg + "\n";
        }
        // (?s) lets .* span lines, [^\n]* keeps the match within the page_view line, and [,}]
        // requires the title to end the value rather than begin a longer one.
        assertTrue(events, events.matches("(?s).*event page_view \\{[^\n]*activity_type="
                + launcher.getString(R.string.Audio298842_activity_title) + "[,}].*"));
        assertTrue(events.toString(), events.contains("session started\n"));
    }
}
