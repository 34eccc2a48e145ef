/*
 * Runs soundboard playback as a started and bound service on top of AudioService. onStartCommand
 * routes intents carrying the soundboard action strings to play, pause, skip, stop, rewind, URL
 * playback or the conditional pause and play calls. Playing while already playing seeks back to
 * zero before delegating, so a sound restarts instead of continuing. Audio focus is taken as a
 * transient duckable gain and tracked in the inherited audioFocus state. On API 26 and above, one
 * cached AudioFocusRequest serves both requesting and abandoning. When the player is prepared, the
 * state becomes Playing, a notification is shown and playback starts.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * Built lazily by buildAudioFocusRequest and kept, so requesting and abandoning focus use the
     * same instance.
     */
    protected AudioFocusRequest audioFocusRequest = null;


    @Override
    final void play(Intent intent) {

        // The seek runs only when the wrapper reports SEEK_TO support, so players that can't seek
        // are not asked to; the base play runs in every case.
        if (playbackState == PlaybackState.Playing) {
            // Already playing: restart the sound from the beginning.
            if (player != null && player
                    .supports(PlayerWrapper.Action.SEEK_TO)) {
                player.seekTo(0);
            }
        }
        super.play(intent);
    }

    /**
     * These progress, pause, stop, resume, skip and error hooks are empty, so the soundboard adds
     * nothing to the base class behaviour for them.
     */
    @Override
    protected final void onPlayerProgress(String channelName, long duration) {
    }

    @Override
    final int getPlayerType() {
        return 1;
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    final int getPauseOnFocusLoss() {
        return 2;
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackResumed() {
    }

    @Override
    protected final void onPlaybackSkipped() {
    }

    @Override
    protected final void onPlayerError(String error) {
    }

    @Override
    public final String getPlayAction() { return
            "com.evderel.ayahkukirimkan.doa.music.remix.soundboard.action.PLAY"; }

    @Override
    public final String getPauseAction() { return
            "com.evderel.ayahkukirimkan.doa.music.remix.soundboard.action.PAUSE"; }

    @Override
    public final String getStopAction() { return
            "com.evderel.ayahkukirimkan.doa.music.remix.soundboard.action.STOP"; }

    @Override
    public final String getSkipAction() { return
            "com.evderel.ayahkukirimkan.doa.music.remix.soundboard.action.SKIP"; }

    @Override
    public final String getRewindAction() { return
            "com.evderel.ayahkukirimkan.doa.music.remix.soundboard.action.REWIND"; }

    @Override
    final AudioFocusRequest buildAudioFocusRequest() {
        // Returns the cached request once built. The AudioFocusRequest builder needs API 26, so
        // callers reach this only inside their SDK check.
        if (audioFocusRequest != null) {
            return audioFocusRequest;
        }

        // With setWillPauseWhenDucked(true) the system does not duck automatically and sends the
        // duck event to audioFocusHelper. The helper is also the listener for the delayed gains
        // that setAcceptsDelayedFocusGain allows.
        audioFocusRequest =
                new AudioFocusRequest
                        .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                        .setAudioAttributes(getAudioAttributes())
                        .setAcceptsDelayedFocusGain(true)
                        .setWillPauseWhenDucked(true)
                        .setOnAudioFocusChangeListener(audioFocusHelper)
                        .build();
        return audioFocusRequest;
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Skips the request when focus is already held or there is no helper. audioFocus
            // becomes FOCUSED only when the helper reports success, so a failed request leaves it
            // unchanged.
            if (audioFocus != AudioFocus.FOCUSED && audioFocusHelper != null){
                AudioFocusRequest audioFocusRequest = buildAudioFocusRequest();

                if (audioFocusHelper.requestFocus(audioFocusRequest)) {
                    audioFocus =
                            AudioFocus.FOCUSED;
                }
            }
        } else if (audioFocus != AudioFocus.FOCUSED && audioFocusHelper != null){
            if (audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                audioFocus =
                        AudioFocus.FOCUSED;
            }
        }
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus == AudioFocus.FOCUSED && audioFocusHelper != null){
                // Passing the cached request keeps the abandon call on the same object the request
                // used. The state returns to NO_FOCUS only when the helper reports that the
                // abandon succeeded.
                AudioFocusRequest audioFocusRequest = buildAudioFocusRequest();

                if (audioFocusHelper.abandonFocus(audioFocusRequest)) {
                    audioFocus =
                            AudioFocus.NO_FOCUS;
                }
            }
        } else if (audioFocus == AudioFocus.FOCUSED && audioFocusHelper != null){
            if (audioFocusHelper.abandonFocus()) {
                audioFocus =
                        AudioFocus.NO_FOCUS;
            }
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);

        // The text is the now-playing text followed by the playing label in parentheses; for
        // example, "Clip" becomes "Clip (label)". The state is already Playing when the
        // notification and the player start.
        String playingText =
                getNowPlayingText() +
                " (" + getString(R.string.audio_notification_playing) + ")";
        showNotification(playingText);

        startPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action matching none of the strings below, is ignored. URL,
        // PAUSE_IF_PLAYING and PLAY_IF_PAUSED have no getter and are matched only here.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.evderel.ayahkukirimkan.doa.music.remix.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.evderel.ayahkukirimkan.doa.music.remix.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.evderel.ayahkukirimkan.doa.music.remix.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.evderel.ayahkukirimkan.doa.music.remix.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.evderel.ayahkukirimkan.doa.music.remix.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.evderel.ayahkukirimkan.doa.music.remix.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.evderel.ayahkukirimkan.doa.music.remix.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.evderel.ayahkukirimkan.doa.music.remix.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start intent arrives.
        return Service.START_NOT_STICKY;
    }
}
