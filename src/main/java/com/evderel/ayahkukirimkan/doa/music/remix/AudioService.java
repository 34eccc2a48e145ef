package com.evderel.ayahkukirimkan.doa.music.remix;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist that the audio screens hand over with setPlaylist, one track at a time: an
 * asset under the playlist's folder, a file, or a web file or live stream. A web file that
 * AudioCacheService has downloaded plays from its local copy. The screens steer it with the
 * intents whose actions the get*Action methods name, and follow it through the broadcasts below.
 * SoundboardService overrides the hooks and the actions.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * Mirrored into the playlist and broadcast by name in STATE_CHANGED.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public enum AudioFocus { NO_FOCUS, FOCUSED }

    public static final String BROADCAST_STATE_CHANGED = "com.evderel.ayahkukirimkan.doa.music.remix.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.evderel.ayahkukirimkan.doa.music.remix.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.evderel.ayahkukirimkan.doa.music.remix.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.evderel.ayahkukirimkan.doa.music.remix.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.evderel.ayahkukirimkan.doa.music.remix.broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = "com.evderel.ayahkukirimkan.doa.music.remix.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.evderel.ayahkukirimkan.doa.music.remix.extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = "com.evderel.ayahkukirimkan.doa.music.remix.extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = "com.evderel.ayahkukirimkan.doa.music.remix.extra.CURRENT_ITEM";
    public static final String EXTRA_AUDIO_ITEM = "com.evderel.ayahkukirimkan.doa.music.remix.extra.AUDIO_ITEM";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.evderel.ayahkukirimkan.doa.music.remix.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.evderel.ayahkukirimkan.doa.music.remix.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.evderel.ayahkukirimkan.doa.music.remix.extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL = "playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in this class only through setPlaybackState, so the playlist and the screens stay in
     * step.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Null when nothing is loaded; a new one is made for every track and released before the next.
     */
    PlayerWrapper player;
    /**
     * Records whether focus is held, so requests and abandons are not repeated.
     */
    AudioFocus audioFocus = AudioFocus.NO_FOCUS;
    AudioFocusHelper audioFocusHelper;

    /** Where (ms) the next track that prepares starts; it is used once and goes back to 0. */
    public int startPosition;

    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * True only while paused by a transient focus loss, so a focus gain resumes only such pauses
     * and never a user's pause.
     */
    private boolean pausedForFocusLoss;
    /**
     * Used only while no playlist is set; with one, the playlist's own mode rules.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Built once and reused, because abandoning focus on API 26 and later needs the same request
     * object that asked for it.
     */
    private AudioFocusRequest focusRequest;
    /**
     * Null until the bind completes and after a disconnect; tracks then play from their source.
     */
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only a ServiceBinder is taken; any other binder leaves the cache service null.
            if (service instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this);
        // BIND_AUTO_CREATE creates the cache service if needed and keeps it alive while bound.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Releases the player and focus even when stop was never called.
        releasePlayer();
        abandonAudioFocus();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent (a restart by the system) does nothing, nor does an unknown action.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.evderel.ayahkukirimkan.doa.music.remix.audio.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.evderel.ayahkukirimkan.doa.music.remix.audio.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.evderel.ayahkukirimkan.doa.music.remix.audio.action.SKIP".equals(action)) {
                skip();
            } else if ("com.evderel.ayahkukirimkan.doa.music.remix.audio.action.STOP".equals(action)) {
                stop();
            } else if ("com.evderel.ayahkukirimkan.doa.music.remix.audio.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.evderel.ayahkukirimkan.doa.music.remix.audio.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.evderel.ayahkukirimkan.doa.music.remix.audio.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.evderel.ayahkukirimkan.doa.music.remix.audio.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // Not sticky: after a kill the system does not recreate the service with no work to
        // deliver.
        return Service.START_NOT_STICKY;
    }

    public String getPlayAction() {
        return "com.evderel.ayahkukirimkan.doa.music.remix.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.evderel.ayahkukirimkan.doa.music.remix.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.evderel.ayahkukirimkan.doa.music.remix.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.evderel.ayahkukirimkan.doa.music.remix.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.evderel.ayahkukirimkan.doa.music.remix.audio.action.REWIND";
    }

    /** Next is the skip action, so a subclass that renames skip renames next too. */
    public String getNextAction() {
        return getSkipAction();
    }

    /**
     * Previous is the rewind action, for the same reason as next.
     */
    public String getPrevAction() {
        return getRewindAction();
    }

    /**
     * Hands over the list to play; the track that plays on stays current until another is
     * played. With autoplay set, the list's current track starts at once.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without autoplay, or with no valid current index, the list is only stored.
        if (autoPlay && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True while the track comes over the network rather than from a local or cached file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** True once the track is prepared, so its duration and position are known. */
    public boolean isPrepared() {
        return player != null && player.isPrepared();
    }

    /** In milliseconds; -1 while unknown. */
    public int getDuration() {
        return player != null ? player.getDuration() : -1;
    }

    /** In milliseconds; -1 while unknown. */
    public int getPosition() {
        return player != null ? player.getPosition() : -1;
    }

    /** The current track's title (its address when it has none), or the no-track text. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.uri;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's mode wins when a list is set; the field keeps the choice for the time
        // without one.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, play order is always sequential.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Seeks the current track; the new position is broadcast. A track that cannot seek stays. */
    public void seekTo(int position) {
        if (player != null && player.supports(PlayerWrapper.Action.SEEK_TO)) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            sendBroadcast(intent);
        }
    }

    /**
     * Plays the track that TRACK_INDEX names (the list's current one without it). The track that
     * is already playing or preparing goes on; a paused one resumes.
     */
    void play(Intent intent) {
        // Without a playlist, PLAY does nothing.
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The same track in any state but Stopped only becomes current again; playTrack would
        // release the player and lose its position.
        if (player != null && item.isSameTrack(currentItem)
                && playbackState != PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playTrack(index);
    }

    /** Plays the list's track whose address is the intent's data. */
    void playUrl(Intent intent) {
        if (playlist != null) {
            int index = playlist.indexOfUri(intent.getDataString());
            // An address not in the list does nothing.
            if (index != -1) {
                playTrack(index);
            }
        }
    }

    /** Pauses a playing track; releaseFocus gives up audio focus, as a pause by the user does. */
    void pause(boolean releaseFocus) {
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            // Any pause clears the focus-loss mark; the transient-loss case sets it again after
            // this call.
            pausedForFocusLoss = false;
            setPlaybackState(PlaybackState.Paused);
            if (releaseFocus) {
                abandonAudioFocus();
            }
            // false keeps the notification up while paused; stop removes it.
            stopForeground(false);
            onPlaybackPaused();
        }
    }

    /**
     * Resumes the existing player where it paused, without preparing again.
     */
    private void resume() {
        setPlaybackState(PlaybackState.Playing);
        showNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
        onPlaybackResumed();
    }

    void stop() {
        // A second stop does nothing.
        if (playbackState != PlaybackState.Stopped) {
            releasePlayer();
            setPlaybackState(PlaybackState.Stopped);
            abandonAudioFocus();
            stopForeground(true);
            onPlaybackStopped();
        }
    }

    /** Plays the next track of the list's play order. */
    void skip() {
        // When advance returns false, nothing changes and onPlaybackSkipped is not called.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playTrack(playlist.getCurrentIndex());
            onPlaybackSkipped();
        }
    }

    /** Plays the previous track of the list's play order. */
    void rewind() {
        // When previous returns false, the current track goes on unchanged.
        if (playlist != null && playlist.previous()) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    /** Pauses for an interstitial ad; the Paused broadcast carries the item to resume. */
    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    /** Resumes after the ad, if still paused on the item that the pause broadcast carried. */
    void playIfPaused(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // Only a pause on the same item resumes; if the track was changed or stopped meanwhile, it
        // stays as is.
        if (playbackState == PlaybackState.Paused && item != null && item.isSameTrack(currentItem)) {
            resume();
        }
    }

    /** Sets the state and tells the screens, with the player type and the current item. */
    void setPlaybackState(PlaybackState state) {
        // Mirrored into the playlist first, so both agree by the time the screens hear of it.
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, getPlayerType());
        // Null before any track has been played.
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(intent);
    }

    /** Shows the playing notification and keeps the service in the foreground while it plays. */
    void showNotification(String text) {
        // Channels exist only from API 26; creating one that exists again does not add a second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // NotificationCompat ignores the channel id below API 26.
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build();
        // The same id every time, so a new text replaces the notification rather than adding one.
        startForeground(NOTIFICATION_ID, notification);
    }

    /** Starts the prepared player, with audio focus. */
    void startPlayer() {
        if (player != null) {
            // Focus is asked before start; playback starts even when it is refused.
            requestAudioFocus();
            player.start();
            // Called on every start, the first one and each resume.
            onPlayerProgress(getNowPlayingText(), player.getDuration());
        }
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A track that cannot seek starts from the beginning and the start position is lost.
        if (startPosition > 0 && player.supports(PlayerWrapper.Action.SEEK_TO)) {
            player.seekTo(startPosition);
        }
        startPosition = 0;
        setPlaybackState(PlaybackState.Playing);

        String playingText =
                getNowPlayingText() +
                " (" + getString(R.string.audio_notification_playing) + ")";
        showNotification(playingText);

        startPlayer();
    }

    /** At the end of a track the list moves on by its repeat and shuffle modes, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        playerFailed(getString(R.string.error_playing_track));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /** The player type sent in STATE_CHANGED: 0 for this player, 1 for the soundboard. */
    int getPlayerType() {
        return 0;
    }

    /**
     * What a loss of focus that allows ducking does: 1 lowers the volume, 2 pauses until focus
     * comes back. Other losses always pause.
     */
    int getPauseOnFocusLoss() {
        // Returns 1, so this player ducks; a subclass may return 2.
        return 1;
    }

    /** Called with the title and duration (ms, -1 when unknown) each time a track starts. */
    protected void onPlayerProgress(String channelName, long duration) {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackResumed() {
    }

    protected void onPlaybackSkipped() {
    }

    protected void onPlayerError(String error) {
    }

    @TargetApi(Build.VERSION_CODES.O)
    AudioFocusRequest buildAudioFocusRequest() {
        if (focusRequest == null) {
            // The same AUDIOFOCUS_GAIN as the older request form; the helper hears changes either
            // way.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return focusRequest;
    }

    /** Called as playback leaves the paused or stopped state: asks for audio focus. */
    void requestAudioFocus() {
        // Holding focus already skips the request; a refusal leaves NO_FOCUS, so the next start
        // asks again.
        if (audioFocus != AudioFocus.FOCUSED && audioFocusHelper != null) {
            boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? audioFocusHelper.requestFocus(buildAudioFocusRequest())
                    : audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
            if (granted) {
                audioFocus = AudioFocus.FOCUSED;
            }
        }
    }

    /** Called as playback leaves the playing state for good: gives up audio focus. */
    void abandonAudioFocus() {
        if (audioFocus == AudioFocus.FOCUSED && audioFocusHelper != null) {
            boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? audioFocusHelper.abandonFocus(buildAudioFocusRequest())
                    : audioFocusHelper.abandonFocus();
            // If the system refuses, FOCUSED stays and a later call tries again.
            if (abandoned) {
                audioFocus = AudioFocus.NO_FOCUS;
            }
        }
    }

    /** Focus changes from AudioFocusHelper. */
    void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
        case AudioManager.AUDIOFOCUS_GAIN:
            if (player != null) {
                // Full volume comes back on any gain, undoing a duck.
                player.setVolume(1.0f);
            }
            if (pausedForFocusLoss && playbackState == PlaybackState.Paused) {
                resume();
            }
            pausedForFocusLoss = false;
            break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            if (getPauseOnFocusLoss() != 2) {
                if (player != null) {
                    // 0.2 is a fifth of full volume while another app briefly plays.
                    player.setVolume(0.2f);
                }
                break;
            }
            // fall through: this player pauses instead of ducking
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            if (playbackState == PlaybackState.Playing) {
                // Focus is kept on a transient loss, so the gain that follows still reaches this
                // service.
                pause(false);
                pausedForFocusLoss = true;
            }
            break;
        case AudioManager.AUDIOFOCUS_LOSS:
            // A lasting loss pauses and gives up focus; playback does not resume on its own.
            pause(true);
            break;
        default:
            break;
        }
    }

    /**
     * Prepares the list's track at index and makes it current: the cached copy of a downloaded
     * web file, an asset under the list's folder, or the address itself.
     */
    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Any previous player is released first, so only one player exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        String cachedPath = null;
        if (cacheService != null && item.uri != null && cacheService.isCached(item.uri)) {
            cachedPath = cacheService.getFilePath(item.uri);
            // A cache entry whose file has gone plays from the address instead.
            if (cachedPath == null || !new File(cachedPath).exists()) {
                cachedPath = null;
            }
        }
        // A cached copy never counts as streaming, even for a web file.
        streaming = cachedPath == null && item.hasUrl();
        // The live-stream flag goes only to a stream played from its address.
        player = new PlayerWrapper(this, cachedPath == null
                && item.trackType != null && item.trackType.isLiveStream());
        // TRACK_CHANGED goes out before the data source is set, so screens hear of the track even
        // if it then fails.
        sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(textIntent);
        try {
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "songs" and uri "a.mp3" open the asset "songs/a.mp3"; an empty
                // or null folder opens "a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(fd);
                } finally {
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is broadcast before prepareAsync, so onPrepared's Playing always follows
            // it.
            setPlaybackState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException ex) {
            playerFailed(getString(R.string.error_playing_track));
        }
    }

    /**
     * Leaves the service as stop does but has no state check, so it runs even when already
     * stopped; then it tells the screens.
     */
    private void playerFailed(String message) {
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        abandonAudioFocus();
        stopForeground(true);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
        onPlayerError(message);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // No player means no stream, so the flag always clears with it.
        streaming = false;
    }
}
