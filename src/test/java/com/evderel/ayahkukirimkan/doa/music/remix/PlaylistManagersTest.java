/*
 * Each test builds a manager service with Robolectric and calls its protected onHandleIntent by
 * reflection, on the test thread or on a worker. It then reads the broadcasts the application
 * recorded, along with the manager's static status and current playlist. A local HttpServer
 * answers /feed.xml with a two-item RSS feed; its response code and a pair of latches are fields
 * the handler reads, so a test can make it fail or hold it mid-request. Manager pairs each service
 * class with method references to its statics, so the one loadExpandLoad scenario runs against
 * every manager. The current playlist is static, so each scenario sets it before use.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The eight playlist managers, driven by the intents the screens send: LOAD, EXPAND (with
 * SAVE_AFTER_EXPANDING) and CANCEL. The test plays the host and hands each intent to the
 * service; the feed of the mcc999 Audio298842 arrays is served on 127.0.0.1:38842.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999")
public class PlaylistManagersTest {

    /**
     * Both prefixes build names: an action reads P + ".Audio298842.PlaylistManager.action.LOAD",
     * and an extra reads X + "FILENAME".
     */
    private static final String P = "com.evderel.ayahkukirimkan.doa.music.remix";
    private static final String X = P + ".PlaylistManager.extra.";
    /**
     * Two episodes with enclosures on the local server; only the first has a description.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://127.0.0.1:38842/ep1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title>"
            + "<enclosure url=\"http://127.0.0.1:38842/ep2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private HttpServer server;
    /**
     * These are volatile because the server's handler thread reads them while the test thread
     * writes them. While the latches are null, the handler answers at once.
     */
    private volatile CountDownLatch feedRequested;
    private volatile CountDownLatch feedRelease;
    /**
     * This is reset for each test, because JUnit makes a new instance per test.
     */
    private volatile int feedCode = 200;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The fixed port matches the enclosure URLs in FEED, and setUp fails if something else
        // holds it. A backlog of 0 leaves the queue size to the system.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 38842), 0);
        server.createContext("/feed.xml", exchange -> {
            try {
                // When armed, the handler signals that the request arrived, then waits up to 5 s
                // for release. An interrupt restores the flag, and the reply is still sent.
                if (feedRequested != null) {
                    feedRequested.countDown();
                    feedRelease.await(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = FEED.getBytes("UTF-8");
            // The feed body goes out with whatever code is set, 404 included; the length is the
            // UTF-8 byte count.
            exchange.sendResponseHeaders(feedCode, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // A zero delay frees the port at once for the next test's setUp.
        server.stop(0);
    }

    /** One manager's class, screen name and statics. */
    private static class Manager {
        final Class<? extends IntentService> type;
        final String screen;
        /**
         * Takes the application, passed as its ContextWrapper.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> getCurrent;

        Manager(Class<? extends IntentService> type, String screen,
                Function<ContextWrapper, PlaylistStatus> status, Consumer<Playlist> setCurrent,
                Supplier<Playlist> getCurrent) {
            this.type = type;
            this.screen = screen;
            this.status = status;
            this.setCurrent = setCurrent;
            this.getCurrent = getCurrent;
        }
    }

    /**
     * Shared by the scenario and by the two error tests.
     */
    private static final Manager M842 = new Manager(Audio298842_PlaylistManager.class, "Audio298842",
            Audio298842_PlaylistManager::getStatus, Audio298842_PlaylistManager::setCurrentPlaylist,
            Audio298842_PlaylistManager::getCurrentPlaylist);

    private Intent intent(Manager m, String action) {
        // The action carries the screen name, and the component is set to the service class.
        // FILENAME names the playlist file, for example Audio298842_playlist.json.
        Intent intent = new Intent(P + "." + m.screen + ".PlaylistManager.action." + action, null, app, m.type);
        intent.putExtra(X + "FILENAME", m.screen + "_playlist.json");
        return intent;
    }

    private Intent expandIntent(Manager m) {
        Intent intent = intent(m, "EXPAND");
        // Every manager is given Audio298842's arrays; under the mcc999 qualifier these are the
        // arrays the class comment describes.
        intent.putExtra(X + "FILES_RES_ID", R.array.Audio298842_track_files);
        intent.putExtra(X + "TITLES_RES_ID", R.array.Audio298842_track_titles);
        intent.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio298842_track_descriptions);
        intent.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio298842_track_types);
        intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** Hands the intent to the worker's onHandleIntent, as the IntentService's thread would. */
    private static void handle(IntentService service, Intent intent) {
        try {
            // onHandleIntent is declared on IntentService, so it is looked up there; invoke still
            // runs the subclass's override.
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            // Any reflective failure fails the test, including an exception thrown by the handler
            // and wrapped by invoke.
            throw new AssertionError(e);
        }
    }

    /** Broadcast actions since the last call, with the manager's prefix cut off. */
    private String broadcasts(Manager m) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        StringBuilder names = new StringBuilder();
        for (Intent i : sent) {
            // For example, a broadcast ending in .broadcast.ERROR with STATUS CANCELLED_EXPANDING
            // becomes "ERROR:CANCELLED_EXPANDING"; several are joined by spaces.
            names.append(i.getAction().replace(P + "." + m.screen + ".PlaylistManager.broadcast.", ""))
                    .append(i.hasExtra(X + "STATUS") ? ":" + i.getStringExtra(X + "STATUS") : "").append(' ');
        }
        // Clearing makes each call report only what was sent since the previous one.
        shadowOf(app).clearBroadcastIntents();
        return names.toString().trim();
    }

    private Playlist shell(String screen) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // substring(5) drops the first five characters, so "Audio298842" gives the id
        // "Audio298842/playlist_781195_697570_98842".
        expander.id = screen + "/playlist_781195_697570_" + screen.substring(5);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Only an id and a source are set; the items are expected to come from EXPAND.
        return expander.build();
    }

    /**
     * What a screen does on its first start and on the next: LOAD, EXPAND and save, LOAD. A file
     * that is no playlist is an error, and an EXPAND after a CANCEL is only cancelled.
     */
    private void loadExpandLoad(Manager m) throws Exception {
        // Clears any playlist another test left in the static.
        m.setCurrent.accept(null);
        IntentService service = Robolectric.buildService(m.type).create().get();

        // Mode 0 is MODE_PRIVATE, which replaces any earlier content.
        try (java.io.OutputStream out = app.openFileOutput(m.screen + "_playlist.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        handle(service, intent(m, "LOAD"));
        // Content that cannot be read as a playlist is expected to give ERROR_LOADING, both in the
        // broadcast and in the status.
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", broadcasts(m));
        assertEquals(PlaylistStatus.ERROR_LOADING, m.status.apply(app));
        app.deleteFile(m.screen + "_playlist.json");
        handle(service, intent(m, "LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", broadcasts(m));

        Playlist shell = shell(m.screen);
        // EXPAND works from the current playlist held in the static, not from the file.
        m.setCurrent.accept(shell);
        handle(service, expandIntent(m));
        // Expanding and saving come as two broadcasts, in that order.
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", broadcasts(m));
        assertEquals(PlaylistStatus.SAVED, m.status.apply(app));

        // A new service instance stands for the screen's next start.
        service = Robolectric.buildService(m.type).create().get();
        handle(service, intent(m, "LOAD"));
        assertEquals("PLAYLIST_LOADED", broadcasts(m));
        assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
        Playlist loaded = m.getCurrent.get();
        assertTrue(loaded.isSameAs(shell));
        // There are three items: the two feed episodes at 0 and 1 and, at 2, an item the test
        // expects to be a live stream.
        assertEquals(3, loaded.size());
        assertEquals("http://127.0.0.1:38842/ep1.mp3", loaded.getUri(0));
        assertEquals("Episode 2", loaded.getItem(1).title);
        assertTrue(loaded.getItem(2).trackType.isLiveStream());

        // CANCEL goes through onStartCommand rather than the handler. The next EXPAND is then
        // expected to report only the cancellation.
        service.onStartCommand(intent(m, "CANCEL"), 0, 1);
        handle(service, expandIntent(m));
        assertEquals("ERROR:CANCELLED_EXPANDING", broadcasts(m));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(app));
    }

    @Test
    public void audio298842Manager() throws Exception {
        loadExpandLoad(M842);
    }

    @Test
    public void audio298843Manager() throws Exception {
        loadExpandLoad(new Manager(Audio298843_PlaylistManager.class, "Audio298843",
                Audio298843_PlaylistManager::getStatus, Audio298843_PlaylistManager::setCurrentPlaylist,
                Audio298843_PlaylistManager::getCurrentPlaylist));
    }

    @Test
    public void audio298844Manager() throws Exception {
        loadExpandLoad(new Manager(Audio298844_PlaylistManager.class, "Audio298844",
                Audio298844_PlaylistManager::getStatus, Audio298844_PlaylistManager::setCurrentPlaylist,
                Audio298844_PlaylistManager::getCurrentPlaylist));
    }

    @Test
    public void audio298845Manager() throws Exception {
        // This manager names its status method readStatus; the reference fills the same slot.
        loadExpandLoad(new Manager(Audio298845_PlaylistManager.class, "Audio298845",
                Audio298845_PlaylistManager::readStatus, Audio298845_PlaylistManager::setCurrentPlaylist,
                Audio298845_PlaylistManager::getCurrentPlaylist));
    }

    @Test
    public void audio298846Manager() throws Exception {
        loadExpandLoad(new Manager(Audio298846_PlaylistManager.class, "Audio298846",
                Audio298846_PlaylistManager::getStatus, Audio298846_PlaylistManager::setCurrentPlaylist,
                Audio298846_PlaylistManager::getCurrentPlaylist));
    }

    @Test
    public void audio298847Manager() throws Exception {
        loadExpandLoad(new Manager(Audio298847_PlaylistManager.class, "Audio298847",
                Audio298847_PlaylistManager::getStatus, Audio298847_PlaylistManager::setCurrentPlaylist,
                Audio298847_PlaylistManager::getCurrentPlaylist));
    }

    @Test
    public void audio298848Manager() throws Exception {
        loadExpandLoad(new Manager(Audio298848_PlaylistManager.class, "Audio298848",
                Audio298848_PlaylistManager::readStatus, Audio298848_PlaylistManager::setCurrentPlaylist,
                Audio298848_PlaylistManager::getCurrentPlaylist));
    }

    @Test
    public void audio302216Manager() throws Exception {
        loadExpandLoad(new Manager(Audio302216_PlaylistManager.class, "Audio302216",
                Audio302216_PlaylistManager::getStatus, Audio302216_PlaylistManager::setCurrentPlaylist,
                Audio302216_PlaylistManager::getCurrentPlaylist));
    }

    /** The managers share their error paths; they are driven once, through Audio298842's. */
    @Test
    public void staleFileAndFailedExpandsAreReported() throws Exception {
        IntentService service = Robolectric.buildService(M842.type).create().get();
        M842.setCurrent.accept(null);
        // With no current playlist there is nothing to expand, which is reported as
        // ERROR_EXPANDING.
        handle(service, expandIntent(M842));
        assertEquals("ERROR:ERROR_EXPANDING", broadcasts(M842));

        M842.setCurrent.accept(shell("Audio298842"));
        // The feed now answers 404, which is also expected to fail the expand.
        feedCode = 404;
        handle(service, expandIntent(M842));
        assertEquals("ERROR:ERROR_EXPANDING", broadcasts(M842));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, M842.status.apply(app));

        Playlist old = shell("Audio298842");
        // This dates the playlist 25 h back: 25 * 60 * 60 * 1000 = 90,000,000 ms. The default age
        // limit is expected to reject that as STALE.
        old.timestamp = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
        new Playlist.PlaylistLoader(old).write(app, "Audio298842_playlist.json");
        handle(service, intent(M842, "LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED:STALE", broadcasts(M842));
        // A maximum age of 0 is expected to accept the file whatever its age.
        Intent anyAge = intent(M842, "LOAD").putExtra(X + "MAX_AGE_MILLISECS", 0L);
        handle(service, anyAge);
        assertEquals("PLAYLIST_LOADED", broadcasts(M842));
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        M842.setCurrent.accept(shell("Audio298842"));
        IntentService service = Robolectric.buildService(M842.type).create().get();
        // Arming both latches makes the server hold the feed request until it is released.
        feedRequested = new CountDownLatch(1);
        feedRelease = new CountDownLatch(1);
        // The expand runs on a worker so the test thread stays free to cancel while the request is
        // held.
        Thread worker = new Thread(() -> handle(service, expandIntent(M842)));
        worker.start();
        // Waiting for the request makes sure the cancel arrives mid-expand.
        assertTrue(feedRequested.await(5, TimeUnit.SECONDS));
        service.onStartCommand(intent(M842, "CANCEL"), 0, 1);
        // Releasing the reply lets the expand finish. It is expected to stop with cancellation and
        // write no file.
        feedRelease.countDown();
        // The 5 s bound keeps a hanging worker from blocking the test; in that case the next
        // assertion fails instead.
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertEquals("ERROR:CANCELLED_EXPANDING", broadcasts(M842));
        assertFalse(app.getFileStreamPath("Audio298842_playlist.json").exists());

        // A cancel still in force is expected to turn the next LOAD into CANCELLED_LOADING.
        handle(service, intent(M842, "LOAD"));
        assertEquals("ERROR:CANCELLED_LOADING", broadcasts(M842));
    }
}
