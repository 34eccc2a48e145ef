/*
 * Settings screen that hosts PodcastPreferencesFragment under a toolbar whose up button closes it.
 * It also offers a static read of the saved default play mode, and tells AdBanner when it stops.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences  extends AppCompatActivity{

    protected Toolbar toolbar;

    public static PlayerType getDefaultPlayMode(Context context){
        PlayerType result = PlayerType.STREAM;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences != null) {
            String playMode = sharedPreferences.getString("DEFAULT_PLAY_MODE",
                    PlayerType.STREAM.name());
            // valueOf throws IllegalArgumentException if the stored string is not a PlayerType
            // name; a missing key yields STREAM.
            result = PlayerType.valueOf(playMode);
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // Display the fragment as the main content.
        FragmentManager fm = getSupportFragmentManager();
        // Uses replace rather than add, so a recreated activity swaps in a fresh fragment instead
        // of stacking another over the restored one.
        fm.beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Null when no toolbar was found and the theme supplies no action bar, hence the check.
        ActionBar supportActionBar = getSupportActionBar();

        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // Up closes this screen rather than navigating to a parent activity; the item
                // still goes to super afterwards.
                finish();
                break;
        }
       return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdBanner.onActivityStop(this);
    }
}
