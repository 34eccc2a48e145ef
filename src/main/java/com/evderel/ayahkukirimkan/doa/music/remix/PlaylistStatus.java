package com.evderel.ayahkukirimkan.doa.music.remix;

/**
 * The state of a playlist manager's last job. The managers store it by name in their shared
 * preferences ("STATUS") and read it back with valueOf, so the names are fixed.
 */
public enum PlaylistStatus {
	/**
	 * Renaming or removing a constant makes valueOf throw on a status stored under the old name.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
