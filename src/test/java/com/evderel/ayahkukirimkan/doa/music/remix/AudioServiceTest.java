package com.evderel.ayahkukirimkan.doa.music.remix;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playback service as the audio screens reach it: bound for its binder, steered by the
 * intents whose actions it names, followed through its broadcasts. The test plays the host and
 * hands each intent to onStartCommand. Each track's data source has its own duration
 * (1000 ms per place in the list, 7000 ms for a cached copy), which tells which one plays.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.evderel.ayahkukirimkan.doa.music.remix";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(i)), new MediaInfo(1000 * (i + 1), 0));
        }
    }

    private static String url(int i) {
        return "http://127.0.0.1/track" + i + ".mp3";
    }

    private static Playlist playlist() {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < 3; i++) {
            items.add(new AudioItem(AudioItem.TrackType.FILE, url(i), "Track " + i, null));
        }
        Playlist playlist = new Playlist(items);
        playlist.id = "Audio298842/playlist";
        return playlist;
    }

    /** Creates and binds the service as a screen does, and hands it a playlist. */
    private <T extends AudioService> T bind(Class<T> serviceClass) {
        Intent startIntent = new Intent(P + ".audio.action.START", null, app, serviceClass);
        IBinder binder = Robolectric.buildService(serviceClass, startIntent).create().get().onBind(startIntent);
        T service = serviceClass.cast(((ServiceBinder) binder).serviceReference.get());
        service.setPlaylist(playlist());
        return service;
    }

    private void send(AudioService service, String action, Integer trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (trackIndex != null) {
            intent.putExtra(P + ".extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : broadcasts(P + ".broadcast.STATE_CHANGED")) {
            states.add(intent.getStringExtra(P + ".extra.STATE"));
        }
        return states;
    }

    private Intent lastState() {
        List<Intent> all = broadcasts(P + ".broadcast.STATE_CHANGED");
        return all.get(all.size() - 1);
    }

    @Test
    public void playsTheChosenTrackAndTellsTheScreens() {
        AudioService service = bind(AudioService.class);
        assertEquals(service.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals(-1, service.getDuration());

        send(service, service.getPlayAction(), 1);

        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        Intent playing = lastState();
        assertEquals(0, playing.getIntExtra(P + ".extra.PLAYER_TYPE", -1));
        AudioItem carried = playing.getParcelableExtra(P + ".extra.CURRENT_ITEM");
        assertEquals(url(1), carried.uri);
        assertTrue(service.isPlaying() && service.isPrepared() && service.isStreaming());
        assertEquals(2000, service.getDuration());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().playbackState);
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals("Track 1", broadcasts(P + ".broadcast.NOW_PLAYING_TEXT_CHANGED").get(0)
                .getStringExtra(P + ".extra.NOW_PLAYING_TEXT"));
        assertEquals(1, broadcasts(P + ".broadcast.TRACK_CHANGED").size());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void pausesResumesAndStops() {
        AudioService service = bind(AudioService.class);
        send(service, service.getPlayAction(), 0);
        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(400, broadcasts(P + ".broadcast.POSITION_CHANGED").get(0)
                .getIntExtra(P + ".extra.SEEK_POSITION", -1));
        assertEquals(400, service.getPosition());

        send(service, service.getPauseAction(), null);
        assertTrue(service.isPaused());
        // Play on the paused track resumes it where it was, without preparing it again.
        send(service, service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
        assertEquals(400, service.getPosition());

        send(service, service.getStopAction(), null);
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousPlayTheNeighbours() {
        AudioService service = bind(AudioService.class);
        send(service, service.getPlayAction(), 0);

        send(service, service.getNextAction(), null);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(2000, service.getDuration());
        assertTrue(service.isPlaying());

        send(service, service.getPrevAction(), null);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(1000, service.getDuration());
        assertTrue(service.isPlaying());
    }

    private AudioService playToEnd(Playlist.RepeatMode mode, int index) {
        AudioService service = bind(AudioService.class);
        service.setRepeatMode(mode);
        send(service, service.getPlayAction(), index);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000 * (index + 1) + 10));
        return service;
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        AudioService off = playToEnd(Playlist.RepeatMode.OFF, 0);
        assertEquals(1, off.getPlaylist().getCurrentIndex());
        assertTrue(off.isPlaying());

        AudioService lastOff = playToEnd(Playlist.RepeatMode.OFF, 2);
        assertTrue(lastOff.isStopped());

        AudioService one = playToEnd(Playlist.RepeatMode.ONE_TRACK, 2);
        assertEquals(2, one.getPlaylist().getCurrentIndex());
        assertTrue(one.isPlaying());

        AudioService all = playToEnd(Playlist.RepeatMode.ALL_TRACKS, 2);
        assertEquals(0, all.getPlaylist().getCurrentIndex());
        assertTrue(all.isPlaying());
    }

    @Test
    public void anAssetTrackPlaysFromTheApk() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public MediaInfo get(DataSource dataSource) {
                return new MediaInfo(5000, 0);
            }
        });
        AudioService service = bind(AudioService.class);
        service.setPlaylist(new Playlist(Arrays.asList(
                new AudioItem(AudioItem.TrackType.ASSET, "placeholder_1.wav", "Sound", null))));
        send(service, service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(5000, service.getDuration());
    }

    @Test
    public void aLiveStreamCannotSeekAndHasNoDuration() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/live"), new MediaInfo(60000, 0));
        AudioService service = bind(AudioService.class);
        Playlist live = new Playlist(Arrays.asList(
                new AudioItem(AudioItem.TrackType.STREAM, "http://127.0.0.1/live", "Radio", null)));
        service.setPlaylist(live);
        send(service, service.getPlayAction(), 0);

        service.seekTo(400);
        assertTrue(service.isPlaying());
        assertEquals(-1, service.getDuration());
        assertTrue(broadcasts(P + ".broadcast.POSITION_CHANGED").isEmpty());
    }

    @Test
    public void anAdPausesAndResumesTheItemItWasGiven() {
        AudioService service = bind(AudioService.class);
        send(service, service.getPlayAction(), 1);

        send(service, P + ".audio.action.PAUSE_IF_PLAYING", null);
        assertTrue(service.isPaused());
        AudioItem carried = lastState().getParcelableExtra(P + ".extra.CURRENT_ITEM");

        Intent other = new Intent(P + ".audio.action.PLAY_IF_PAUSED", null, app, AudioService.class);
        other.putExtra(P + ".extra.AUDIO_ITEM", playlist().getItem(0));
        service.onStartCommand(other, 0, 2);
        assertTrue(service.isPaused());

        Intent resume = new Intent(P + ".audio.action.PLAY_IF_PAUSED", null, app, AudioService.class);
        resume.putExtra(P + ".extra.AUDIO_ITEM", carried);
        service.onStartCommand(resume, 0, 3);
        assertTrue(service.isPlaying());

        // Nothing is paused when nothing plays, so no Paused broadcast comes for the ad to wait on.
        send(service, service.getStopAction(), null);
        int count = states().size();
        send(service, P + ".audio.action.PAUSE_IF_PLAYING", null);
        assertEquals(count, states().size());
    }

    @Test
    public void aLossOfFocusPausesUntilFocusComesBack() {
        AudioService service = bind(AudioService.class);
        send(service, service.getPlayAction(), 0);
        assertEquals(AudioService.AudioFocus.FOCUSED, service.audioFocus);

        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
        assertEquals(AudioService.AudioFocus.NO_FOCUS, service.audioFocus);
    }

    @Test
    public void aTrackThatCannotBeReadIsReported() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(url(0)), new IOException("gone"));
        AudioService service = bind(AudioService.class);
        send(service, service.getPlayAction(), 0);

        assertTrue(service.isStopped());
        assertEquals(service.getString(R.string.error_playing_track),
                broadcasts(P + ".broadcast.ERROR").get(0).getStringExtra(P + ".extra.ERROR_MESSAGE"));
    }

    @Test
    public void aDownloadedTrackPlaysFromItsCachedCopy() throws IOException {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        File copy = File.createTempFile("track1", ".mp3");
        Files.write(copy.toPath(), new byte[] {1, 2, 3});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new MediaInfo(7000, 0));
        cache.setTargetPath(url(1), copy.getPath());
        cache.setSaved(url(1), true);

        AudioService service = bind(AudioService.class);
        shadowOf(Looper.getMainLooper()).idle();
        send(service, service.getPlayAction(), 1);
        assertEquals(7000, service.getDuration());
        assertFalse(service.isStreaming());

        // A saved entry whose file is gone plays from the network again.
        copy.delete();
        send(service, service.getPlayAction(), 0);
        send(service, service.getPlayAction(), 1);
        assertEquals(2000, service.getDuration());
        assertTrue(service.isStreaming());
    }

    @Test
    public void theSoundboardRestartsAPlayingSoundAndAnswersItsOwnActions() {
        SoundboardService service = bind(SoundboardService.class);
        send(service, service.getPlayAction(), 0);
        assertEquals(1, lastState().getIntExtra(P + ".extra.PLAYER_TYPE", -1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(service.getPosition() >= 600);

        send(service, service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPosition());

        send(service, service.getSkipAction(), null);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        send(service, service.getPauseAction(), null);
        assertTrue(service.isPaused());
        send(service, service.getStopAction(), null);
        assertTrue(service.isStopped());
        assertNull(service.player);
    }
}
