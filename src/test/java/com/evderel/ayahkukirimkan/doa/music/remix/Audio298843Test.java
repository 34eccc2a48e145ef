/*
 * Robolectric tests that drive the Audio298843 activity through launching, playback controls,
 * shuffle and repeat modes, track info dialogs, setting ringtones behind permission prompts,
 * sharing, downloading to the cache and refreshing the playlist. Each test gets a fresh
 * AudioScreenHost in setUp and reads its app, audioService and cacheService. Tests marked mcc999
 * start a local Server on port 38843, which tearDown stops. Screens are opened through open(),
 * which runs the controller to the resumed state and then idles the looper. The service-side
 * checks come only after host.host() or host.hostNext(), and host.host() returns the list of
 * action strings the tests assert on.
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
 * The Audio298843 screen as the launcher opens it, with AudioScreenHost playing the host. With
 * the mcc999 arrays the playlist is a feed and a live stream, served on 127.0.0.1:38843.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio298843Test {

    /**
     * The episode URL whose cached file path the download test looks up; its port must match the
     * Server started on 38843, or the path will not be the one that was saved.
     */
    private static final String EP1 = "http://127.0.0.1:38843/ep1.mp3";
    /**
     * Expected as the first action handed over when a screen starts with no saved playlist.
     */
    private static final String LOAD = P + ".Audio298843.PlaylistManager.action.LOAD";
    /**
     * Shows up in host.host() only when the feed is fetched again, that is, with no saved list or
     * a list older than a day.
     */
    private static final String EXPAND = P + ".Audio298843.PlaylistManager.action.EXPAND";

    /**
     * Recreated for every test in setUp, so no playback state or cache carries over from one test
     * to the next.
     */
    private AudioScreenHost host;
    private Application app;
    /**
     * Stays null unless an mcc999 test starts it, which is why tearDown checks it first.
     */
    private AudioScreenHost.Server server;

    @Before
    public void setUp() {
        host = new AudioScreenHost();
        app = host.app;
    }

    @After
    public void tearDown() {
        if (server != null) {
            // Stopping here frees port 38843 for the next test that binds it.
            server.stop();
        }
    }

    /**
     * Builds the activity with no intent, unlike the launcher test, which passes the launch
     * intent.
     */
    private static Audio298843 open() {
        return open(Robolectric.buildActivity(Audio298843.class));
    }

    private static Audio298843 open(ActivityController<Audio298843> controller) {
        // setup() takes the activity through create, start, post-create, resume and visible, and
        // idle() then runs anything those steps posted to the main looper.
        Audio298843 screen = controller.setup().get();
        idle();
        return screen;
    }

    @Test
    public void theLauncherOpensTheListAndUpReturns() {
        // Resolves the launcher entry labelled with this title string to the intent that would
        // open it.
        Intent opened = launch(R.string.Audio298843_activity_title);
        assertEquals(Audio298843.class.getName(), opened.getComponent().getClassName());
        Audio298843 screen = open(Robolectric.buildActivity(Audio298843.class, opened));
        assertEquals("Audio 298843", screen.getTitle().toString());
        // Without the mcc999 qualifier, the playlist is these three bundled placeholder tracks.
        assertEquals(Arrays.asList("Placeholder track 1", "Placeholder track 2", "Placeholder track 3"),
                titles(screen));
        assertUpReturns(screen);
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsReachTheService() throws Exception {
        AudioService audioService = host.audioService;
        Audio298843 screen = open();
        // Draining what the start queued first means the list checked after the tap holds nothing
        // but the PLAY action from the row click.
        host.host();
        row(screen, 1).performClick();
        idle();
        assertEquals(Arrays.asList(P + ".audio.action.PLAY"), host.host());
        assertTrue(audioService.isPlaying());
        assertEquals("Placeholder track 2", text(screen, R.id.track_title));
        // 2:05 is the track length of 125000 ms: 125 seconds is 2 minutes and 5 seconds.
        assertEquals("2:05", text(screen, R.id.time_total));

        // Advancing the main looper clock by 3.5 s lets the periodic position updates run; 3500 ms
        // is shown as 0:03, because the partial second is dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 3000);
        assertEquals("0:03", text(screen, R.id.time_current));

        click(screen, R.id.pause);
        host.host();
        assertTrue(audioService.isPaused());
        click(screen, R.id.next);
        host.host();
        assertEquals("Placeholder track 3", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        host.host();
        // next moved to index 2 and prev brings it back, so the current index is 1 again.
        assertEquals(1, audioService.getPlaylist().getCurrentIndex());
        // option() is true when the screen handles the menu item.
        assertTrue(option(screen, R.id.stop));
        host.host();
        assertTrue(audioService.isStopped());
    }

    @Test
    public void shuffleAndRepeatChangeTheModeAndAreRemembered() {
        AudioService audioService = host.audioService;
        // The controller is kept so that the same activity can be recreated below.
        ActivityController<Audio298843> controller = Robolectric.buildActivity(Audio298843.class);
        Audio298843 screen = open(controller);
        click(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getPlaylist().shuffleMode);
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
        // Choosing repeat_mode_all from the menu replaces the ONE_TRACK mode set by the indicator
        // click.
        option(screen, R.id.repeat_mode_all);

        // Recreating rebuilds the activity; the checked menu items afterwards show that the modes
        // come back from stored state, not from the old views.
        controller.recreate();
        idle();
        screen = controller.get();
        assertTrue(checked(screen, R.id.shuffle_mode_on));
        assertTrue(checked(screen, R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // The shadow retriever keys metadata by data source, and an asset is identified as
        // "asset@" followed by its start offset, so these tags apply only to placeholder_2.wav.
        long offset = app.getAssets().openFd("placeholder_2.wav").getStartOffset();
        DataSource tags = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Audio298843 screen = open();

        // Item 6 on row 1 opens the track info, as the dialog wait shows.
        pick(screen, 1, 6);
        // waitFor polls until the condition holds, because the dialog does not appear at once.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Placeholder track 2", info(trackInfo(), R.id.title_text));
        assertEquals("Singer", info(trackInfo(), R.id.artist_text));
        // No album tag was registered, so the album field is empty.
        assertEquals("", info(trackInfo(), R.id.album_text));
        assertEquals("2001", info(trackInfo(), R.id.year_text));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void trackInfoOfALiveStreamShowsItsStatusLineAndABadPageIsNotAskedAgain() throws Exception {
        // Serves the feed, the stream and its status page that the mcc999 playlist points at.
        server = new AudioScreenHost.Server(38843);
        Audio298843 screen = open();
        host.host();

        pick(screen, 2, 6);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The title joins the stream name and the current song with a blank line between them.
        assertEquals("Test stream\n\nSong of the hour", info(trackInfo(), R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\n"
                + "Maximum listeners: 100\nBitrate: 128 kbit/s", info(trackInfo(), R.id.shoutcast_text));
        closeTrackInfo();

        // A page with no status line in it makes the next info lookup fail.
        server.statusPage = "<html><body>No status here</body></html>";
        pick(screen, 2, 6);
        // The screen records the stream URL whose status page could not be read.
        waitFor(() -> "http://127.0.0.1:38843/live".equals(screen.lastBadUrl));
        pick(screen, 2, 6);
        idle();
        // There are two requests: one good page and one bad one. The third pick is served from the
        // remembered failure, with no new fetch.
        assertEquals(2, server.count("/7.html"));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionRequests() throws Exception {
        // A mounted external storage lets the ringtone path go on to the storage permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Application.APP_OPS_SERVICE);
        // With WRITE_SETTINGS refused, the first ringtone pick has to ask for that right before
        // anything else.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Audio298843 screen = open();
        host.host();

        // Item 3 on row 1 sets the alarm sound for placeholder_2.wav, as the service intent below
        // shows.
        pick(screen, 1, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the dialog opens the system screen for write settings and waits for its
        // result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The right is granted before the result is delivered, so the screen finds it held when it
        // checks again.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        idle();

        // Storage is requested next with code 3, which is the code the result below must carry.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric shows no permission prompt, so the grant is delivered by calling the
        // callback directly.
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent alarm = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), alarm.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, alarm.getIntExtra(P + ".SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("placeholder_2.wav",
                ((AudioItem) alarm.getParcelableExtra(P + ".SetRingtoneService.AUDIO_ITEM")).uri);

        // Both rights are now held, so item 1 starts the service at once, here with the ringtone
        // type.
        pick(screen, 0, 1);
        assertEquals(RingtoneManager.TYPE_RINGTONE,
                shadowOf(app).getNextStartedService().getIntExtra(P + ".SetRingtoneService.RINGTONE_TYPE", 0));
        pick(screen, 2, 2);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                shadowOf(app).getNextStartedService().getIntExtra(P + ".SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void sharesTheCurrentTrackOrTheOnePickedAndGoToCurrentSaysNoneIsPlaying() throws Exception {
        Audio298843 screen = open();
        // Tapping row 2 makes track 3 the current track before sharing.
        row(screen, 2).performClick();
        host.host();
        assertTrue(option(screen, R.id.share));
        assertEquals("Listening to Placeholder track 3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Item 4 shares the picked row 0, not the current track.
        pick(screen, 0, 4);
        assertEquals("Listening to Placeholder track 1",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(option(screen, R.id.goto_current_track));
        // The expected result of going to the current track here is the no_current_track toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void downloadsCancelsPlaysAndDeletesAWebTrack() throws Exception {
        server = new AudioScreenHost.Server(38843);
        // Holding the latch at 1 keeps the episode download in progress long enough to be
        // cancelled; it is counted down before the second attempt.
        server.episodeRelease = new CountDownLatch(1);
        Audio298843 screen = open();
        host.host();

        // Item 12 queues the download, and the row shows the queued state before any intent is
        // handed over.
        pick(screen, 0, 12);
        assertEquals(screen.getString(R.string.cache_state_queued), cacheText(screen, 0));
        // Handing over just one intent lets the download start, so the state moves to downloading.
        host.hostNext();
        waitFor(() -> cacheText(screen, 0).equals(screen.getString(R.string.cache_state_downloading)));
        // Item 13 cancels the running download.
        pick(screen, 0, 13);
        host.host();
        waitFor(() -> cacheText(screen, 0).equals(screen.getString(R.string.cache_state_cancelled)));

        server.episodeRelease.countDown();
        pick(screen, 0, 12);
        host.host();
        waitFor(() -> cacheText(screen, 0).equals(screen.getString(R.string.cache_state_saved)));
        // The cache service maps the episode URL to the file that the completed download wrote.
        String path = host.cacheService.getFilePath(EP1);
        assertTrue(new File(path).exists());

        pick(screen, 0, 14);
        host.host();
        // Item 14 plays the track, and not streaming means it plays from the saved file.
        assertTrue(host.audioService.isPlaying());
        assertFalse(host.audioService.isStreaming());

        pick(screen, 0, 19);
        // Item 19 deletes the cached copy; the test waits until both the file and the row's cache
        // label are gone.
        waitFor(() -> !new File(path).exists() && cacheText(screen, 0).isEmpty());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void refreshExpandsTheFeedAndTheSavedListIsUsedUntilStale() throws Exception {
        server = new AudioScreenHost.Server(38843);
        ActivityController<Audio298843> first = Robolectric.buildActivity(Audio298843.class);
        Audio298843 screen = open(first);
        // The options menu is built by hand so that the refresh item can be inspected and selected
        // directly.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);

        // No saved list yet: the feed is expanded, with the spinner turning meanwhile.
        assertEquals(LOAD, host.hostNext().getAction());
        // While the load runs, the refresh item shows an action view, which is the spinner.
        assertNotNull(refresh.getActionView());
        host.host();
        assertNull(refresh.getActionView());
        // With the feed expanded, the list is the two episodes and the stream.
        assertEquals(Arrays.asList("Episode 1", "Episode 2", "Test stream"), titles(screen));

        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        host.host();
        assertNull(refresh.getActionView());
        // There are two feed fetches: one for the first start and one for the refresh.
        assertEquals(2, server.count("/feed.xml"));

        // The next screen uses the saved list, until it is a day old.
        first.pause().stop().destroy();
        // A new screen after the first is destroyed has to read the saved list.
        ActivityController<Audio298843> second = Robolectric.buildActivity(Audio298843.class);
        screen = open(second);
        assertFalse(host.host().contains(EXPAND));
        assertEquals(3, titles(screen).size());
        second.pause().stop().destroy();
        host.host();
        // The second screen did not fetch the feed, so the count stays at 2.
        assertEquals(2, server.count("/feed.xml"));

        // 25 hours is 90,000,000 ms, which is past the 86,400,000 ms of a day, so the saved list
        // counts as stale and the next screen fetches a third time.
        host.age("Audio298843_playlist.json", 25 * 60 * 60 * 1000L);
        screen = open();
        assertTrue(host.host().contains(EXPAND));
        assertEquals(3, titles(screen).size());
        assertEquals(3, server.count("/feed.xml"));
    }
}
