/*
 * Exercises the Audio298846 activity under Robolectric and checks what the screen shows along with
 * what reaches AudioService, the cache service, started activities and started services. setUp
 * creates a fresh AudioScreenHost for each test, and the tests read the app and the service
 * handles from it. After a UI action a test calls host.host() or host.hostNext() before it
 * inspects service state; host.host() returns the actions it handled, and the tests check that
 * list. The mcc999 tests start an AudioScreenHost.Server before opening the screen and keep it in
 * the server field so tearDown can stop it.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static com.evderel.ayahkukirimkan.doa.music.remix.AudioScreenHost.P;
import static com.evderel.ayahkukirimkan.doa.music.remix.AudioScreenHost.assertUpReturns;
import static com.evderel.ayahkukirimkan.doa.music.remix.AudioScreenHost.cacheText;
import static com.evderel.ayahkukirimkan.doa.music.remix.AudioScreenHost.checked;
import static com.evderel.ayahkukirimkan.doa.music.remix.AudioScreenHost.click;
import static com.evderel.ayahkukirimkan.doa.music.remix.AudioScreenHost.closeTrackInfo;
import static com.evderel.ayahkukirimkan.doa.music.remix.AudioScreenHost.groups;
import static com.evderel.ayahkukirimkan.doa.music.remix.AudioScreenHost.idle;
import static com.evderel.ayahkukirimkan.doa.music.remix.AudioScreenHost.info;
import static com.evderel.ayahkukirimkan.doa.music.remix.AudioScreenHost.launch;
import static com.evderel.ayahkukirimkan.doa.music.remix.AudioScreenHost.open;
import static com.evderel.ayahkukirimkan.doa.music.remix.AudioScreenHost.option;
import static com.evderel.ayahkukirimkan.doa.music.remix.AudioScreenHost.pick;
import static com.evderel.ayahkukirimkan.doa.music.remix.AudioScreenHost.row;
import static com.evderel.ayahkukirimkan.doa.music.remix.AudioScreenHost.text;
import static com.evderel.ayahkukirimkan.doa.music.remix.AudioScreenHost.titles;
import static com.evderel.ayahkukirimkan.doa.music.remix.AudioScreenHost.trackInfo;
import static com.evderel.ayahkukirimkan.doa.music.remix.AudioScreenHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio298846 screen as the launcher opens it, with AudioScreenHost playing the host. With
 * the mcc999 arrays the playlist is a feed and a live stream, served with the episodes and the
 * stream's status page on 127.0.0.1:38846.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio298846Test {

    /**
     * Created anew for each test. The static helpers take the screen directly, while service
     * handles and the host, hostNext, leave and age calls go through this instance.
     */
    private AudioScreenHost host;
    /**
     * The host's application: the source of assets and app ops, and the place where granted
     * permissions and started services are checked.
     */
    private Application app;
    /**
     * Null unless the test serves the feed, hence the check in tearDown.
     */
    private AudioScreenHost.Server server;

    @Before
    public void setUp() {
        host = new AudioScreenHost();
        app = host.app;
    }

    @After
    public void tearDown() {
        // Only the mcc999 tests assign a server, so the rest arrive here with null.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void theLauncherOpensTheListAndUpReturns() {
        // The launcher entry is found by its title string, and its intent must target this
        // activity before the screen is built from it.
        Intent opened = launch(R.string.Audio298846_activity_title);
        assertEquals(Audio298846.class.getName(), opened.getComponent().getClassName());

        Audio298846 screen = open(Robolectric.buildActivity(Audio298846.class, opened));
        assertEquals("Audio 298846", screen.getTitle().toString());
        // The default resources, without mcc999, list the three placeholder assets in this order.
        assertEquals(Arrays.asList("Placeholder track 1", "Placeholder track 2", "Placeholder track 3"),
                titles(screen));

        assertUpReturns(screen);
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsReachTheService() throws Exception {
        // The service handle is read from the host before the screen opens, and later assertions
        // use the same object.
        AudioService audioService = host.audioService;
        Audio298846 screen = open(Audio298846.class);
        // Consumes the work from opening the screen, so the call after the tap reports only PLAY.
        host.host();
        row(screen, 1).performClick();
        idle();
        assertEquals(Arrays.asList(P + ".audio.action.PLAY"), host.host());
        assertTrue(audioService.isPlaying());
        // Row 1 corresponds to playlist index 1, the second title, because indices are zero-based.
        assertEquals(1, audioService.getPlaylist().getCurrentIndex());
        assertEquals("Placeholder track 2", text(screen, R.id.track_title));
        // The total 2:05 is 125 s, which matches the seek bar maximum of 125 × 1000 = 125000 ms
        // below.
        assertEquals("2:05", text(screen, R.id.time_total));
        // The playing row shows its state icon, and pause replaces play among the controls.
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // The seek bar and the elapsed time follow the position every second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(125000, seekBar.getMax());
        // After 3000 ms of idle looper time the progress has reached at least 3000, and the
        // elapsed label reads 0:03.
        assertTrue(seekBar.getProgress() >= 3000);
        assertEquals("0:03", text(screen, R.id.time_current));

        // Each control click is followed by host.host() before the service state and the labels
        // are checked.
        click(screen, R.id.pause);
        host.host();
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        click(screen, R.id.next);
        host.host();
        // next takes the playlist from index 1 to 2. prev returns it to 1, with the service
        // playing again after the earlier pause.
        assertEquals(2, audioService.getPlaylist().getCurrentIndex());
        assertEquals("Placeholder track 3", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        host.host();
        assertEquals(1, audioService.getPlaylist().getCurrentIndex());
        assertTrue(audioService.isPlaying());

        // Stop lives in the options menu, and option must report it as handled.
        assertTrue(option(screen, R.id.stop));
        host.host();
        assertTrue(audioService.isStopped());
        // After stop the elapsed label is back to 0:00.
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeTheModeAndAreRemembered() {
        AudioService audioService = host.audioService;
        // A controller is kept so that this same activity can be recreated later.
        ActivityController<Audio298846> controller = Robolectric.buildActivity(Audio298846.class);
        Audio298846 screen = open(controller);
        // The shuffle indicator sets SHUFFLE and shows a toast. The first repeat-indicator click
        // gives ONE_TRACK, and the menu then selects ALL_TRACKS.
        click(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getPlaylist().shuffleMode);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
        option(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());

        // The recreated activity has to show both modes checked again in its menu.
        controller.recreate();
        idle();
        screen = controller.get();
        assertTrue(checked(screen, R.id.shuffle_mode_on));
        assertTrue(checked(screen, R.id.repeat_mode_all));

        // The modes are switched off through the menu, and a newly opened screen must show them
        // off with the playlist back to SEQUENTIAL.
        option(screen, R.id.shuffle_mode_off);
        option(screen, R.id.repeat_mode_off);
        screen = open(Audio298846.class);
        assertTrue(checked(screen, R.id.shuffle_mode_off));
        assertTrue(checked(screen, R.id.repeat_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getPlaylist().shuffleMode);
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // The shadow retriever looks up metadata by data source. An asset is addressed as "asset@"
        // with its descriptor's start offset, so the registered tags only appear if the screen
        // opens placeholder_1.wav the same way.
        long offset = app.getAssets().openFd("placeholder_1.wav").getStartOffset();
        DataSource tags = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio298846 screen = open(Audio298846.class);

        // Choice 6 on row 0 leads to the info dialog, which waitFor allows to appear after a
        // delay.
        pick(screen, 0, 6);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        View info = trackInfo();
        assertEquals("Placeholder track 1", info(info, R.id.title_text));
        assertEquals("Singer", info(info, R.id.artist_text));
        assertEquals("Album", info(info, R.id.album_text));
        assertEquals("1999", info(info, R.id.year_text));
        // No stream status exists for an asset, so that field is empty. The description does not
        // come from the registered tags.
        assertEquals("", info(info, R.id.shoutcast_text));
        assertEquals("A second of silence.", info(info, R.id.description_text));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void trackInfoOfALiveStreamShowsItsStatusLineAndABadPageIsNotAskedAgain() throws Exception {
        // The server must be up before the screen opens, since the feed is loaded on opening.
        server = new AudioScreenHost.Server(38846);
        Audio298846 screen = open(Audio298846.class);
        host.host();
        // Two feed episodes plus the live stream give three rows.
        assertEquals(3, titles(screen).size());

        pick(screen, 2, 6);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        View info = trackInfo();
        // The stream name and the current song are shown with a blank line between them.
        assertEquals("Test stream\n\nSong of the hour", info(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\n"
                + "Maximum listeners: 100\nBitrate: 128 kbit/s", info(info, R.id.shoutcast_text));
        // The dialog is closed here, so the next pick shows a new one.
        closeTrackInfo();

        // A page that is no status line is remembered and not asked for again.
        server.statusPage = "<html><body>No status here</body></html>";
        pick(screen, 2, 6);
        waitFor(() -> "http://127.0.0.1:38846/live".equals(screen.lastBadUrl));
        assertEquals(2, server.count("/7.html"));
        // The third pick on the stream does no request, because the URL is remembered as bad. The
        // count therefore stays at 2.
        pick(screen, 2, 6);
        idle();
        assertEquals(2, server.count("/7.html"));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionRequests() throws Exception {
        // Storage is mounted and the write-settings app op is denied, so the ringtone request
        // starts with the settings prompt.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Application.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Audio298846 screen = open(Audio298846.class);
        host.host();

        // Without the right to write settings the screen asks for it and opens the system screen.
        pick(screen, 0, 1);
        // Choice 1 on row 0 opened this prompt first. Confirming it starts the system
        // write-settings screen for a result.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result comes back, so the screen finds the right held when
        // it handles the result.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        idle();

        // Then storage: the system prompt, and on a grant the ringtone is set.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The ringtone is set by starting SetRingtoneService, with the item and the
        // RingtoneManager type passed as extras.
        Intent ringtone = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        AudioItem item = ringtone.getParcelableExtra(P + ".SetRingtoneService.AUDIO_ITEM");
        assertEquals("placeholder_1.wav", item.uri);
        assertEquals(RingtoneManager.TYPE_RINGTONE, ringtone.getIntExtra(P + ".SetRingtoneService.RINGTONE_TYPE", 0));

        // With both rights held, notification and alarm sounds are set at once.
        pick(screen, 1, 2);
        // With both rights already held, choices 2 and 3 start the service directly.
        Intent notification = shadowOf(app).getNextStartedService();
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, notification.getIntExtra(P + ".SetRingtoneService.RINGTONE_TYPE", 0));
        pick(screen, 2, 3);
        Intent alarm = shadowOf(app).getNextStartedService();
        assertEquals(RingtoneManager.TYPE_ALARM, alarm.getIntExtra(P + ".SetRingtoneService.RINGTONE_TYPE", 0));
        // The item for row 2 is the third asset.
        assertEquals("placeholder_3.wav",
                ((AudioItem) alarm.getParcelableExtra(P + ".SetRingtoneService.AUDIO_ITEM")).uri);
    }

    @Test
    public void sharesTheCurrentTrackOrTheOnePickedAndGoToCurrentSaysNoneIsPlaying() throws Exception {
        Audio298846 screen = open(Audio298846.class);
        // Tapping row 0 makes that track current, so the share option has something to send.
        row(screen, 0).performClick();
        host.host();
        assertTrue(option(screen, R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the fixed prefix followed by the title.
        assertEquals("Listening to Placeholder track 1", share.getStringExtra(Intent.EXTRA_TEXT));

        // Choice 4 shares the row it was picked on rather than the current track.
        pick(screen, 2, 4);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Placeholder track 3", share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(option(screen, R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void downloadsCancelsPlaysAndDeletesAWebTrack() throws Exception {
        server = new AudioScreenHost.Server(38846);
        // The latch holds back the episode until countDown below. This keeps the first download in
        // the downloading state long enough to be cancelled.
        server.episodeRelease = new CountDownLatch(1);
        // Kept as a controller so that the lifecycle can be driven at the end of the test.
        ActivityController<Audio298846> controller = Robolectric.buildActivity(Audio298846.class);
        Audio298846 screen = open(controller);
        host.host();
        // Positions 5 to 7 of row 0's choices hold these ids, and 12 and 14 are used below.
        assertEquals(Arrays.asList(14, 11, 12), groups(screen, 0).subList(5, 8));

        // Choice 12 queues the download. hostNext handles one queued item, and the label moves to
        // downloading.
        pick(screen, 0, 12);
        assertEquals(screen.getString(R.string.cache_state_queued), cacheText(screen, 0));
        host.hostNext();
        waitFor(() -> cacheText(screen, 0).equals(screen.getString(R.string.cache_state_downloading)));
        // Choice 13, made while the download is running, leaves the row cancelled.
        pick(screen, 0, 13);
        host.host();
        waitFor(() -> cacheText(screen, 0).equals(screen.getString(R.string.cache_state_cancelled)));

        // Once the latch is released, the retried download completes into the file path that the
        // cache service gives for the episode URL.
        server.episodeRelease.countDown();
        pick(screen, 0, 12);
        host.host();
        waitFor(() -> cacheText(screen, 0).equals(screen.getString(R.string.cache_state_saved)));
        String path = host.cacheService.getFilePath("http://127.0.0.1:38846/ep1.mp3");
        assertTrue(new File(path).exists());

        // Choice 14 plays the saved copy locally, so the service plays without streaming.
        pick(screen, 0, 14);
        host.host();
        assertTrue(host.audioService.isPlaying());
        assertFalse(host.audioService.isStreaming());

        // Choice 19 is offered for the saved row and deletes the copy, removing both the file and
        // the label.
        assertTrue(groups(screen, 0).contains(19));
        pick(screen, 0, 19);
        waitFor(() -> !new File(path).exists() && cacheText(screen, 0).isEmpty());

        // A saved copy that left the disk is no longer shown as saved when the screen comes back.
        pick(screen, 0, 12);
        host.host();
        waitFor(() -> cacheText(screen, 0).equals(screen.getString(R.string.cache_state_saved)));
        assertTrue(new File(path).delete());
        controller.pause().stop().restart().resume();
        waitFor(() -> cacheText(screen, 0).isEmpty());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void refreshExpandsTheFeedAndTheSavedListIsUsedUntilStale() throws Exception {
        server = new AudioScreenHost.Server(38846);
        // A controller is kept so that this first screen can be taken down before the second one
        // opens.
        ActivityController<Audio298846> first = Robolectric.buildActivity(Audio298846.class);
        Audio298846 screen = open(first);
        // The options menu is built by hand so that the refresh item's action view can be
        // observed.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        assertNotNull(refresh);

        // The first start finds no saved list and expands the feed, with the spinner turning.
        assertEquals(P + ".Audio298846.PlaylistManager.action.LOAD", host.hostNext().getAction());
        assertNotNull(refresh.getActionView());
        host.host();
        assertNull(refresh.getActionView());
        // The feed has been expanded into its two episodes followed by the stream, with one fetch
        // of the feed.
        assertEquals(Arrays.asList("Episode 1", "Episode 2", "Test stream"), titles(screen));
        assertEquals(1, server.count("/feed.xml"));

        // Refresh brings the spinner back and fetches the feed again, so the count goes from 1 to
        // 2.
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        host.host();
        assertNull(refresh.getActionView());
        assertEquals(2, server.count("/feed.xml"));

        // The next screen uses the saved list, until it is a day old.
        first.pause().stop().destroy();
        ActivityController<Audio298846> second = Robolectric.buildActivity(Audio298846.class);
        screen = open(second);
        assertFalse(host.host().contains(P + ".Audio298846.PlaylistManager.action.EXPAND"));
        assertEquals(3, titles(screen).size());
        // The saved list supplies all three rows, so the feed count stays at 2.
        assertEquals(2, server.count("/feed.xml"));

        host.leave(second);
        // 25 × 60 × 60 × 1000 = 90,000,000 ms, or 25 hours, makes the saved playlist older than a
        // day, so the next screen fetches the feed a third time.
        host.age("Audio298846_playlist.json", 25 * 60 * 60 * 1000L);
        screen = open(Audio298846.class);
        host.host();
        assertEquals(3, titles(screen).size());
        assertEquals(3, server.count("/feed.xml"));
    }
}
