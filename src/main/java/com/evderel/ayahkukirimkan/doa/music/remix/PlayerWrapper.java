package com.evderel.ayahkukirimkan.doa.music.remix;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import java.io.IOException;

/**
 * The MediaPlayer of one track of an AudioService. It knows whether the track is prepared and
 * whether it can seek: a live stream has no duration and cannot seek. Prepared, completion and
 * error events go to the service.
 */
final class PlayerWrapper implements MediaPlayer.OnPreparedListener {

    enum Action { SEEK_TO }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final AudioService service;
    private final boolean liveStream;
    private boolean prepared;

    PlayerWrapper(AudioService service, boolean liveStream) {
        this.service = service;
        this.liveStream = liveStream;
        // Listeners are set here, before any data source or prepareAsync(), so no prepared,
        // completion or error event can be missed.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
        // setAudioAttributes exists only from Lollipop (API 21); older versions take the music
        // stream type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(service.getAudioAttributes());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    /** A local file path or a web address. */
    void setDataSource(String path) throws IOException {
        mediaPlayer.setDataSource(path);
    }

    void setDataSource(AssetFileDescriptor fd) throws IOException {
        mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before the service is told, so inside the service's onPrepared, isPrepared(),
        // getDuration() and supports(SEEK_TO) already answer for a prepared player.
        prepared = true;
        service.onPrepared(mp);
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean supports(Action action) {
        // SEEK_TO is the only action. It is false until prepared and always false for a live
        // stream.
        return action == Action.SEEK_TO && prepared && !liveStream;
    }

    void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    void setVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    /** In milliseconds; -1 while unknown (not prepared yet, or a live stream). */
    int getDuration() {
        return prepared && !liveStream ? mediaPlayer.getDuration() : -1;
    }

    /** In milliseconds; -1 while not prepared. */
    int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    void release() {
        // Cleared before release so getDuration() and getPosition() return -1 rather than querying
        // a released player.
        prepared = false;
        mediaPlayer.release();
    }
}
