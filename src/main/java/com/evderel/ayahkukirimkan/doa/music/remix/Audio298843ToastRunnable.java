/*
 * Closes dialog 3 on the given screen and shows a long toast that track info is unavailable,
 * leaving its track fields untouched.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.widget.Toast;

final class Audio298843ToastRunnable implements Runnable {

	Audio298843ToastRunnable(Audio298843 a298843) {
		audio = a298843;
    }

	@Override
	public final void run() {
		audio.removeDialog(3);
       Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

	final Audio298843 audio;
}
