/*
 * Stand-in for the Flurry launch callback interface (not available here): called once when the
 * first analytics session starts.
 */
package com.flurry.android;

public interface b
{
    void a();
}
