/*
 * Renders the launcher, and optionally one screen, at a fixed 480x800 size and writes each as a
 * PNG. Before rendering, it prints the visible non-empty texts found by a depth-first walk of the
 * window's decor view. The tap title is matched exactly against the list's items. On a match, the
 * intent the launcher started becomes the screen's own launch intent.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the launcher as Robolectric's phone, prints the texts it shows and writes a
 * screenshot; with -Dtap="an entry's title" it taps that entry and shows the screen it opens.
 * AudioScreenHost plays the host's part for the services the screen binds and starts.
 * Run it with: mvn test -Dtest=LauncherStart [-Dtap="..."]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart
{
    @Test
    public void start() throws Exception
    {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        show(launcher, "launcher");
        String tap = System.getProperty("tap");
        // Without the property, only the launcher is shown.
        if (tap == null || tap.isEmpty())
        {
            return;
        }
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++)
        {
            // This is an exact String comparison with the row's item, and the first matching row
            // wins.
            if (tap.equals(list.getItemAtPosition(i)))
            {
                list.performItemClick(list.getChildAt(i), i, i);
                Intent next = shadowOf(launcher).getNextStartedActivity();
                // The host is created before the screen is built, as in LauncherActivityTest.
                new AudioScreenHost();
                Class<? extends Activity> screen =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                show(Robolectric.buildActivity(screen, next).setup().get(), "screen");
                return;
            }
        }
        System.out.println("No entry titled " + tap);
    }

    private static void show(Activity activity, String name) throws IOException
    {
        System.out.println("== " + activity.getTitle());
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        // EXACTLY forces the decor to 480x800, and the bitmap has the same size, so the drawing
        // fills the whole image.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // With no buildDir property, the launcher goes to target/launcher.png.
        String file = System.getProperty("buildDir", "target") + "/" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    private static void printTexts(View view)
    {
        // An INVISIBLE or GONE view ends the walk for its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        // Any TextView subclass, such as a Button, prints its label; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
