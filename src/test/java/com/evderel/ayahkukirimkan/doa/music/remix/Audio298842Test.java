package com.evderel.ayahkukirimkan.doa.music.remix;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio298842 screen as the launcher opens it. The test plays the host: it binds the screen to
 * an AudioService and an AudioCacheService that it builds, and hands each intent the app starts to
 * the service it names. With the mcc999 arrays the playlist is a feed and a live stream, served
 * with the episodes and the stream's status page on 127.0.0.1:38842.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio298842Test {

    private static final String P = "com.evderel.ayahkukirimkan.doa.music.remix";
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
            + "<item><title>Episode 1</title><enclosure url=\"http://127.0.0.1:38842/ep1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><enclosure url=\"http://127.0.0.1:38842/ep2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private Application app;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private final Map<Class<?>, ServiceController<? extends Service>> hosted = new HashMap<>();
    private HttpServer server;
    private final Map<String, AtomicInteger> requests = new HashMap<>();
    private volatile String statusPage = "<html><body>12,1,30,100,9,128,Song of the hour</body></html>";
    private volatile CountDownLatch episodeRelease = new CountDownLatch(0);

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every asset descriptor is named by its offset, and every data source plays for 2:05.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        cacheService = Robolectric.buildService(AudioCacheService.class, cacheIntent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(cacheIntent));
        Intent startIntent = new Intent(P + ".audio.action.START", null, app, AudioService.class);
        audioService = Robolectric.buildService(AudioService.class, startIntent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(startIntent,
                new ComponentName(app, AudioService.class), audioService.onBind(startIntent));
        while (shadowOf(app).getNextStartedService() != null) {
            // AudioService's own bind to the cache is recorded as a start; the test has bound it.
        }
    }

    @After
    public void tearDown() {
        episodeRelease.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    private void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 38842), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            byte[] body;
            if (path.equals("/feed.xml")) {
                body = FEED.getBytes("UTF-8");
            } else if (path.equals("/7.html")) {
                body = statusPage.getBytes("UTF-8");
            } else {
                body = "not really an mp3".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(body);
                exchange.getResponseBody().flush();
                try {
                    episodeRelease.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private int requestCount(String path) {
        AtomicInteger count = requests.get(path);
        return count == null ? 0 : count.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** The next intent the app started for a service, skipping the binds (recorded as starts). */
    private Intent nextStarted() throws Exception {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && (Class.forName(intent.getComponent().getClassName()) == AudioService.class
                ? (P + ".audio.action.START").equals(intent.getAction())
                : Class.forName(intent.getComponent().getClassName()) == AudioCacheService.class
                        && intent.getAction() == null));
        return intent;
    }

    /**
     * Hands the next intent the app started to its service, as the system would. Returns the
     * intent, or null when none is left.
     */
    private Intent hostNext() throws Exception {
        Intent intent = nextStarted();
        if (intent == null) {
            return null;
        }
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (type == AudioService.class) {
            audioService.onStartCommand(intent, 0, 1);
        } else if (type == AudioCacheService.class) {
            cacheService.onStartCommand(intent, 0, 1);
        } else if (type != SetRingtoneService.class) {
            // The system hands a service a marshalled copy of the intent.
            Parcel parcel = Parcel.obtain();
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent sent = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            sent.setExtrasClassLoader(type.getClassLoader());
            ServiceController<? extends Service> controller = hosted.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type.asSubclass(Service.class), sent).create();
                hosted.put(type, controller);
            }
            if (IntentService.class.isAssignableFrom(type)) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(controller.get(), sent);
            } else {
                controller.withIntent(sent).startCommand(0, 1);
            }
        }
        idle();
        return intent;
    }

    /** Hosts every intent started until none is left; returns their actions. */
    private List<String> host() throws Exception {
        List<String> actions = new ArrayList<>();
        Intent intent;
        while ((intent = hostNext()) != null) {
            if (intent.getAction() != null) {
                actions.add(intent.getAction());
            }
        }
        return actions;
    }

    private Audio298842 open() {
        return open(Robolectric.buildActivity(Audio298842.class));
    }

    private static Audio298842 open(ActivityController<Audio298842> controller) {
        Audio298842 screen = controller.setup().get();
        idle();
        return screen;
    }

    private void close(ActivityController<Audio298842> controller) throws Exception {
        controller.pause().stop().destroy();
        host();
    }

    private static RecyclerView list(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static View row(Activity screen, int position) {
        return list(screen).getChildAt(position);
    }

    private static List<String> titles(Activity screen) {
        RecyclerView list = list(screen);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The row's download state as it shows it, or "" when it shows none. */
    private static String cacheText(Activity screen, int position) {
        TextView state = (TextView) row(screen, position).findViewById(R.id.row_cache_state);
        return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
    }

    /** Long-presses a row and picks the context menu entry of the group given. */
    private static void pick(Activity screen, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                idle();
                return;
            }
        }
        fail("no entry of group " + group);
    }

    private static List<Integer> groups(Activity screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private static boolean option(Activity screen, int id) {
        boolean handled = screen.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
        return handled;
    }

    @Test
    public void theLauncherOpensTheListAndUpReturns() {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView entries = (ListView) launcher.findViewById(android.R.id.list);
        int entry = Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_screen_titles))
                .indexOf(launcher.getString(R.string.Audio298842_activity_title));
        entries.performItemClick(entries.getChildAt(entry), entry, entry);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio298842.class.getName(), opened.getComponent().getClassName());

        Audio298842 screen = open(Robolectric.buildActivity(Audio298842.class, opened));
        assertEquals("Audio 298842", screen.getTitle().toString());
        assertEquals(Arrays.asList("Placeholder track 1", "Placeholder track 2", "Placeholder track 3"),
                titles(screen));

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsReachTheService() throws Exception {
        Audio298842 screen = open();
        row(screen, 1).performClick();
        idle();
        assertEquals(Arrays.asList(P + ".audio.action.PLAY"), host());
        assertTrue(audioService.isPlaying());
        assertEquals(1, audioService.getPlaylist().getCurrentIndex());
        assertEquals("Placeholder track 2", text(screen, R.id.track_title));
        assertEquals("2:05", text(screen, R.id.time_total));
        ImageView playing = (ImageView) row(screen, 1).findViewById(R.id.row_state);
        assertEquals(View.VISIBLE, playing.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // The seek bar and the elapsed time follow the position every second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(125000, seekBar.getMax());
        assertEquals(3, seekBar.getProgress() / 1000);
        assertEquals("0:03", text(screen, R.id.time_current));

        click(screen, R.id.pause);
        host();
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        click(screen, R.id.next);
        host();
        assertEquals(2, audioService.getPlaylist().getCurrentIndex());
        assertEquals("Placeholder track 3", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        host();
        assertEquals(1, audioService.getPlaylist().getCurrentIndex());
        assertTrue(audioService.isPlaying());

        assertTrue(option(screen, R.id.stop));
        host();
        assertTrue(audioService.isStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    private static boolean checked(Audio298842 screen, int id) {
        MenuBuilder menu = new MenuBuilder(screen);
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    @Test
    public void shuffleAndRepeatChangeTheModeAndAreRemembered() {
        ActivityController<Audio298842> controller = Robolectric.buildActivity(Audio298842.class);
        Audio298842 screen = open(controller);
        click(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getPlaylist().shuffleMode);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
        assertTrue(option(screen, R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());

        controller.recreate();
        idle();
        screen = controller.get();
        assertTrue(checked(screen, R.id.shuffle_mode_on));
        assertTrue(checked(screen, R.id.repeat_mode_all));

        option(screen, R.id.shuffle_mode_off);
        option(screen, R.id.repeat_mode_off);
        screen = open();
        assertTrue(checked(screen, R.id.shuffle_mode_off));
        assertTrue(checked(screen, R.id.repeat_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getPlaylist().shuffleMode);
    }

    /** Waits for the track info dialog (dialog 2) and returns its content. */
    private static View trackInfo(Audio298842 screen) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Android prepares a managed dialog on every showDialog; Robolectric only when it creates it.
        screen.onPrepareDialog(2, dialog);
        return dialog.findViewById(R.id.scrollview);
    }

    private static String info(View trackInfo, int id) {
        TextView view = (TextView) trackInfo.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        long offset;
        try (AssetFileDescriptor asset = app.getAssets().openFd("placeholder_1.wav")) {
            offset = asset.getStartOffset();
        }
        DataSource tags = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio298842 screen = open();

        pick(screen, 0, 6);
        View info = trackInfo(screen);
        assertEquals("Placeholder track 1", info(info, R.id.title_text));
        assertEquals("Singer", info(info, R.id.artist_text));
        assertEquals("Album", info(info, R.id.album_text));
        assertEquals("1999", info(info, R.id.year_text));
        assertEquals("", info(info, R.id.shoutcast_text));
        assertEquals("A second of silence.", info(info, R.id.description_text));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void trackInfoOfALiveStreamShowsItsStatusLineAndABadPageIsNotAskedAgain() throws Exception {
        serve();
        Audio298842 screen = open();
        host();
        assertEquals(3, titles(screen).size());

        pick(screen, 2, 6);
        View info = trackInfo(screen);
        assertEquals("Test stream\n\nSong of the hour", info(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\n"
                + "Maximum listeners: 100\nBitrate: 128 kbit/s", info(info, R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();

        statusPage = "<html><body>No status here</body></html>";
        pick(screen, 2, 6);
        assertEquals("", info(trackInfo(screen), R.id.shoutcast_text));
        assertEquals(2, requestCount("/7.html"));
        ShadowDialog.getLatestDialog().dismiss();

        // The answer was no status line, so the URL is not asked again.

        pick(screen, 2, 6);
        assertEquals("Test stream", info(trackInfo(screen), R.id.title_text));
        assertEquals(2, requestCount("/7.html"));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionRequests() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Application.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Audio298842 screen = open();
        host();

        // Without the right to write settings the screen asks for it and opens the system screen.
        pick(screen, 0, 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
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
        Intent ringtone = nextStarted();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        AudioItem item = ringtone.getParcelableExtra(P + ".SetRingtoneService.AUDIO_ITEM");
        assertEquals("placeholder_1.wav", item.uri);
        assertEquals(RingtoneManager.TYPE_RINGTONE, ringtone.getIntExtra(P + ".SetRingtoneService.RINGTONE_TYPE", 0));

        // With both rights held, notification and alarm sounds are set at once.
        pick(screen, 1, 2);
        Intent notification = nextStarted();
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, notification.getIntExtra(P + ".SetRingtoneService.RINGTONE_TYPE", 0));
        pick(screen, 2, 3);
        Intent alarm = nextStarted();
        assertEquals(RingtoneManager.TYPE_ALARM, alarm.getIntExtra(P + ".SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("placeholder_3.wav",
                ((AudioItem) alarm.getParcelableExtra(P + ".SetRingtoneService.AUDIO_ITEM")).uri);
    }

    @Test
    public void sharesTheCurrentTrackOrTheOnePicked() throws Exception {
        Audio298842 screen = open();
        row(screen, 0).performClick();
        host();
        assertTrue(option(screen, R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Placeholder track 1", share.getStringExtra(Intent.EXTRA_TEXT));

        pick(screen, 2, 4);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Placeholder track 3", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToTheCurrentTrackSaysNoneIsPlaying() {
        Audio298842 screen = open();
        assertTrue(option(screen, R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void downloadsCancelsPlaysAndDeletesAWebTrack() throws Exception {
        serve();
        episodeRelease = new CountDownLatch(1);
        Audio298842 screen = open();
        host();
        assertEquals(Arrays.asList(14, 11, 12), groups(screen, 0).subList(5, 8));

        pick(screen, 0, 12);
        assertEquals(screen.getString(R.string.cache_state_queued), cacheText(screen, 0));
        hostNext();
        waitFor(() -> cacheText(screen, 0).equals(screen.getString(R.string.cache_state_downloading)));
        pick(screen, 0, 13);
        host();
        waitFor(() -> cacheText(screen, 0).equals(screen.getString(R.string.cache_state_cancelled)));

        episodeRelease.countDown();
        pick(screen, 0, 12);
        host();
        waitFor(() -> cacheText(screen, 0).equals(screen.getString(R.string.cache_state_saved)));
        String path = cacheService.getFilePath("http://127.0.0.1:38842/ep1.mp3");
        assertTrue(new File(path).exists());

        pick(screen, 0, 14);
        host();
        assertTrue(audioService.isPlaying());
        assertFalse(audioService.isStreaming());

        assertTrue(groups(screen, 0).contains(19));
        pick(screen, 0, 19);
        waitFor(() -> !new File(path).exists() && cacheText(screen, 0).isEmpty());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void refreshExpandsTheFeedAndTheSavedListIsUsedUntilStale() throws Exception {
        serve();
        ActivityController<Audio298842> first = Robolectric.buildActivity(Audio298842.class);
        Audio298842 screen = open(first);
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        assertNotNull(refresh);

        // The first start finds no saved list and expands the feed, with the spinner turning.
        assertEquals(P + ".Audio298842.PlaylistManager.action.LOAD", hostNext().getAction());
        assertNotNull(refresh.getActionView());
        host();
        assertNull(refresh.getActionView());
        assertEquals(Arrays.asList("Episode 1", "Episode 2", "Test stream"), titles(screen));
        assertEquals(1, requestCount("/feed.xml"));

        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        host();
        assertNull(refresh.getActionView());
        assertEquals(2, requestCount("/feed.xml"));

        // The next screen uses the saved list, until it is a day old.
        close(first);
        ActivityController<Audio298842> second = Robolectric.buildActivity(Audio298842.class);
        screen = open(second);
        assertFalse(host().contains(P + ".Audio298842.PlaylistManager.action.EXPAND"));
        assertEquals(3, titles(screen).size());
        assertEquals(2, requestCount("/feed.xml"));

        close(second);
        JSONObject saved;
        try (Reader in = new InputStreamReader(app.openFileInput("Audio298842_playlist.json"), "UTF-8")) {
            StringBuilder json = new StringBuilder();
            int c;
            while ((c = in.read()) != -1) {
                json.append((char) c);
            }
            saved = new JSONObject(json.toString());
        }
        saved.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        try (Writer out = new OutputStreamWriter(app.openFileOutput("Audio298842_playlist.json", 0), "UTF-8")) {
            out.write(saved.toString());
        }
        screen = open();
        host();
        assertEquals(3, titles(screen).size());
        assertEquals(3, requestCount("/feed.xml"));
    }
}
