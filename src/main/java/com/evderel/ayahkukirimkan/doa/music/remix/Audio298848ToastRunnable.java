/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, for the given
 * player.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.widget.Toast;

final class Audio298848ToastRunnable implements Runnable {
	final Audio298848 audio;

	Audio298848ToastRunnable(Audio298848 player) {
		this.audio = player;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
