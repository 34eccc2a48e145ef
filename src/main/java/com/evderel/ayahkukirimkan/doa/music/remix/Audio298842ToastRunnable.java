/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.widget.Toast;

final class Audio298842ToastRunnable implements Runnable {
    final Audio298842 owner;
    
    Audio298842ToastRunnable(Audio298842 audio)
    {
    	owner = audio;
    }
    
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
