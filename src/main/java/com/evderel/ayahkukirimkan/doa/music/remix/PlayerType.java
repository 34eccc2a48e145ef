package com.evderel.ayahkukirimkan.doa.music.remix;

/**
 * The default play mode, stored by name in the preference DEFAULT_PLAY_MODE: a track is streamed
 * from its address, or downloaded first and played from the cache.
 */
public enum PlayerType {
	/**
	 * Saved by name, so a renamed constant no longer matches a stored preference value.
	 */
	STREAM,
	DOWNLOAD
}
