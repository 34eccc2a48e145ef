/*
 * An empty final class with no members; it cannot be subclassed.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

public final class EmptyMarker {}
