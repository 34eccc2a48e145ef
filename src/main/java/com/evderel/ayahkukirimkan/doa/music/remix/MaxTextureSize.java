package com.evderel.ayahkukirimkan.doa.music.remix;

/**
 * The largest bitmap size a hardware canvas takes, as MaxTextureSizeLinearLayout recorded it; 0
 * until then.
 */
public final class MaxTextureSize {
	/**
	 * Static, so the values last as long as the process does. Check for 0 before using them.
	 */
	public static int width;
	public static int height;
}
