/*
 * Stand-in for the Flurry analytics agent (not available here): the calls the app makes, under the
 * names it uses. Events go to the device log under the tag "Flurry".
 */
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public final class a
{
    private static final String TAG = "Flurry";
    private static b launchListener;
    private static boolean sessionStarted;

    /** Whether analytics is on: always, for this stand-in. */
    public static boolean a()
    {
        return true;
    }

    /** Sets the listener told once when the first session starts. */
    public static synchronized void a(b listener)
    {
        launchListener = listener;
    }

    /** Starts a session; the first one tells the launch listener. */
    public static void b()
    {
        b listener;
        synchronized (a.class)
        {
            listener = sessionStarted ? null : launchListener;
            sessionStarted = true;
        }
        Log.i(TAG, "session started");
        if (listener != null)
        {
            listener.a();
        }
    }

    /** Logs an event with its parameters. */
    public static void a(String event, Map<String, String> params)
    {
        Log.i(TAG, "event " + event + " " + params);
    }

    /** Logs a named value. */
    public static void a(String name, String value)
    {
        Log.i(TAG, "value " + name + "=" + value);
    }
}
