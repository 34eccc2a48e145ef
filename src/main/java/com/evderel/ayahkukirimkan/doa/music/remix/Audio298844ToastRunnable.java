/*
 * Closes dialog 3 on the given Audio298844 screen and shows a long toast that track info is
 * unavailable, with no field changes.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.widget.Toast;

final class Audio298844ToastRunnable implements Runnable {

	Audio298844ToastRunnable(Audio298844 a298844) {
		audio = a298844;
    }

	@Override
	public final void run() {
		audio.removeDialog(3);
       Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

	final Audio298844 audio;
}
