/*
 * When run, closes dialog 3 on the activity and shows a long toast saying the track info could not
 * be got.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.widget.Toast;

final class Audio298847ToastRunnable implements Runnable {
	final Audio298847 activity;

	Audio298847ToastRunnable(Audio298847 audio298847) {
		activity = audio298847;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
