/*
 * Closes the progress dialog and shows a long toast saying track info could not be retrieved; it
 * holds only the screen it acts on.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.widget.Toast;

final class Audio298846ToastRunnable implements Runnable {

	private final Audio298846 audio;

	Audio298846ToastRunnable(Audio298846 audio) {
		this.audio = audio;
	}

	public final void run() {
		// close the progress dialog before reporting the failure
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
