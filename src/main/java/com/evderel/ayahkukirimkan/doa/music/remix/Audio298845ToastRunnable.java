/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.widget.Toast;

final class Audio298845ToastRunnable implements Runnable {

    final Audio298845 audio;

    Audio298845ToastRunnable(final Audio298845 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }
}
