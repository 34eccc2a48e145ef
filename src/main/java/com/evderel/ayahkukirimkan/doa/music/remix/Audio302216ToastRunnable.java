/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, with the owner as
 * the toast's context.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.widget.Toast;

final class Audio302216ToastRunnable
    implements Runnable
{
    final Audio302216 owner;

    Audio302216ToastRunnable(final Audio302216 streamradio)
    {
        owner = streamradio;
    }

    @Override
    public final void run() {
    	owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}	
}
