package com.evderel.ayahkukirimkan.doa.music.remix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by title and opens the one tapped. It is the parent that
 * the screens' Up returns to (R.array.activity_000_classes).
 */
public class LauncherActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
    /**
     * Created once per activity and reused on each resume.
     */
    AdMobInterstitial interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.launcher_screen_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
        interstitial = new AdMobInterstitial(getString(R.string.admob_interstitial_unit_id));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Each ad is shown once, so a new one is loaded whenever the launcher shows.
        if (!interstitial.isLoaded())
        {
            interstitial.loadAd(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Titles and classes must have the same length and order, because position indexes both
        // arrays.
        final String className = getResources().getStringArray(R.array.launcher_screen_classes)[position];
        // The screen opens once the interstitial is closed, or at once when there is none to show.
        interstitial.show(this, new Runnable()
        {
            @Override
            public void run()
            {
                // The array must hold fully qualified class names of activities in this package.
                startActivity(new Intent().setClassName(LauncherActivity.this, className));
            }
        });
    }
}
