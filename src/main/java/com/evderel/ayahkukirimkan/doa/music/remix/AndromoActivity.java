/*
 * Base activity for the audio screens. onCreate runs the subclass's setContentView() hook before
 * it looks up R.id.toolbar, so the toolbar has to be part of that layout. It then turns on the Up
 * arrow when isParentReachable() is true and reports the page title and a session start to
 * Analytics. The options menu gains a preferences entry that opens PodcastPreferences. Up restarts
 * the first class named by getParentClassNamesArray() with CLEAR_TOP and SINGLE_TOP, then finishes
 * this screen.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: lays out the screen through the setContentView() hook, sets up the
 * toolbar and Up to the first parent class, and sends the page view and session to Analytics.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * One listener instance is shared by every screen built on this class and is passed to the
     * registration call in each onCreate.
     */
    private static final AnalyticsLaunchListener launchListener = new AnalyticsLaunchListener();

    /**
     * Tells whether a parent screen can be reached for the given UI style.
     */
    public static class NavigationChecker
    {
        public boolean isReachable(Activity activity, String style)
        {
            // Only subclasses that list at least one parent class name count as reachable; the
            // style argument is not consulted.
            return activity instanceof AndromoActivity
                    && ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled())
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // Up is offered only when there is an action bar and a parent class name to navigate to.
        if (actionBar != null && isParentReachable())
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        com.flurry.android.a.a(launchListener);
        Analytics.trackPageView(getActivityTitleForAnalytics());
        Analytics.startSession();
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    protected abstract boolean isToolbarEnabled();

    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
    }

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * Adds the preferences item whatever addBaseItems says, then defers to the framework's
     * onCreateOptionsMenu; the inflater is not used here.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
    {
        menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.preferences)
        {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            try
            {
                // Only the first listed parent is used. A name that does not resolve to a class
                // falls back to the framework's default handling instead of navigating.
                Intent up = new Intent(this, Class.forName(getParentClassNamesArray()[0]));
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(up);
                finish();
                return true;
            }
            catch (ClassNotFoundException e)
            {
                return super.onOptionsItemSelected(item);
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
