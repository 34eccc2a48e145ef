package com.evderel.ayahkukirimkan.doa.music.remix;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.evderel.ayahkukirimkan.doa.music.remix.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads for offline use, through AudioCacheService's intents and binder. The test plays the
 * host: it hands each intent the cache service starts (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader) to that service, and tracks are served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "com.evderel.ayahkukirimkan.doa.music.remix";
    /**
     * These are arbitrary bytes served as audio/mpeg. They are compared byte for byte with the
     * saved file, so they need not be a real mp3.
     */
    private static final byte[] TRACK = "ID3 not really an mp3, but bytes to keep".getBytes();

    private HttpServer server;
    private String base;
    /**
     * The latch holds /slow.mp3 open after its first bytes, so the download stays in DOWNLOADING
     * until it is cancelled. tearDown releases it so the handler thread ends.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    private final List<CacheState> states = new ArrayList<CacheState>();

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port. base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, TRACK.length);
            exchange.getResponseBody().write(TRACK);
            exchange.close();
        });
        server.createContext("/page.html", exchange -> {
            final byte[] page = "<html><body>Not found</body></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes HttpServer send a chunked body of unknown length, so the client
            // cannot finish early.
            exchange.sendResponseHeaders(200, 0);
            final OutputStream body = exchange.getResponseBody();
            try {
                body.write(TRACK);
                body.flush();
                // The wait is bounded, so a test that never releases the latch does not block this
                // handler forever.
                release.await(20, TimeUnit.SECONDS);
                exchange.close();
            } catch (final Exception e) {
                // the client has gone
            }
        });
        // A thread pool keeps the blocked slow handler from stalling requests to the other paths.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        createCacheService();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private void createCacheService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        final ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent());
        cache = (AudioCacheService) binder.serviceReference.get();
        // The listener records every state change in order, so the whole sequence can be asserted.
        cache.setListener((key, state) -> states.add(state));
    }

    private Intent cacheIntent(final String action, final String uri) {
        final Intent intent = new Intent(action, null, app, AudioCacheService.class);
        intent.putExtra(P + ".extra.FROM_URI", uri);
        // AUTOPLAY is set so the tests can check that it is carried through to the downloaded
        // broadcast.
        intent.putExtra(P + ".extra.AUTOPLAY", true);
        return intent;
    }

    /** Hands the next intent the app started to the service it names, as the system would. */
    private <T extends Service> ServiceController<T> runNext(final Class<T> type) {
        final Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // the system hands the service a marshalled copy, so the AudioCacheMap extra is parcelled
        final Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        final Intent sent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Without the class loader, the app's own Parcelable extras could not be read back from
        // the copy.
        sent.setExtrasClassLoader(type.getClassLoader());
        return Robolectric.buildService(type, sent).create().startCommand(0, 1);
    }

    private void waitFor(final Callable<Boolean> condition) throws Exception {
        // The condition is polled for up to 10 s. The main looper is idled on each pass so
        // callbacks posted by background threads run.
        final long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    private Intent lastBroadcast(final String action) {
        // Broadcasts pile up over a test, so the last match is returned. The result is null if
        // none was sent.
        Intent found = null;
        for (final Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private String download(final String uri) throws Exception {
        controller.withIntent(cacheIntent(AudioCacheService.ACTION_DOWNLOAD, uri)).startCommand(0, 1);
        runNext(FileDownloader.class);
        waitFor(() -> cache.getState(uri) == CacheState.DOWNLOADED);
        return cache.getFilePath(uri);
    }

    @Test
    public void downloadsIntoCacheThenAnswersAlreadyInCacheThenDeletes() throws Exception {
        final String uri = base + "/track.mp3";
        final String path = download(uri);

        assertEquals(Arrays.asList(CacheState.QUEUED, CacheState.DOWNLOADING, CacheState.DOWNLOADED), states);
        assertTrue(path.startsWith(cache.getCachePath() + File.separator));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isCached(uri));
        assertTrue(cache.getItem(uri).saved);
        final Intent downloaded = lastBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);
        assertEquals(uri, downloaded.getStringExtra(P + ".extra.FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(P + ".extra.TO_PATH"));
        assertTrue(downloaded.getBooleanExtra(P + ".extra.AUTOPLAY", false));

        // A second request for a cached uri starts no downloader. It answers ALREADY_IN_CACHE and
        // sets the state to READY.
        controller.withIntent(cacheIntent(AudioCacheService.ACTION_DOWNLOAD, uri)).startCommand(0, 2);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(path, lastBroadcast(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(P + ".extra.TO_PATH"));
        assertEquals(CacheState.READY, cache.getState(uri));

        controller.withIntent(cacheIntent(AudioCacheService.ACTION_DELETE, uri)).startCommand(0, 3);
        waitFor(() -> lastBroadcast(AudioCacheService.BROADCAST_DELETED) != null);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
        assertEquals(path, lastBroadcast(AudioCacheService.BROADCAST_DELETED).getStringExtra(P + ".extra.TO_PATH"));
    }

    @Test
    public void aDeletionThatEndsAfterTheServiceIsDestroyedIsStillBroadcast() throws Exception {
        final String uri = base + "/track.mp3";
        final String path = download(uri);
        assertTrue(cache.deleteCachedFile(uri));
        // The service is destroyed straight after the deletion starts. The broadcast must still
        // arrive when the deletion ends.
        controller.destroy();
        waitFor(() -> lastBroadcast(AudioCacheService.BROADCAST_DELETED) != null);
        assertFalse(new File(path).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        final String uri = base + "/slow.mp3";
        controller.withIntent(cacheIntent(AudioCacheService.ACTION_DOWNLOAD, uri)).startCommand(0, 1);
        final ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        waitFor(() -> cache.getState(uri) == CacheState.DOWNLOADING);

        cache.cancelDownload(uri);
        final Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        // The cancel intent goes to the same downloader instance that holds the running download.
        downloader.withIntent(cancel).startCommand(0, 2);

        waitFor(() -> cache.getState(uri) == CacheState.CANCELLED);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        // Neither the finished file nor the partial .part file may be left behind.
        assertFalse(new File(cache.getFilePath(uri) + ".part").exists());
    }

    @Test
    public void htmlAnswerEndsInError() throws Exception {
        // The page returns 200 but as text/html. It must end in ERROR with a message naming the
        // type, and must not be saved.
        final String uri = base + "/page.html";
        controller.withIntent(cacheIntent(AudioCacheService.ACTION_DOWNLOAD, uri)).startCommand(0, 1);
        runNext(FileDownloader.class);

        waitFor(() -> cache.getState(uri) == CacheState.ERROR);
        final Intent error = lastBroadcast(AudioCacheService.BROADCAST_ERROR);
        assertEquals(uri, error.getStringExtra(P + ".extra.FILE"));
        assertTrue(error.getStringExtra(P + ".extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void mapIsSavedAndComesBackWhenTheServiceIsCreatedAgain() throws Exception {
        // first run: no cache file yet, the loader answers an empty map
        cache.requestLoad("Test_cache.dat");
        runNext(AudioCacheLoader.class);
        waitFor(() -> lastBroadcast(AudioCacheService.BROADCAST_LOADED) != null);
        final String uri = base + "/track.mp3";
        final String path = download(uri);
        // The progress is set so the test can check that it survives the save and load.
        cache.setProgress(uri, 1234);

        // Destroying the service is what starts AudioCacheSaver.
        controller.destroy();
        runNext(AudioCacheSaver.class);
        waitFor(() -> lastBroadcast(AudioCacheSaver.BROADCAST_SAVED) != null);
        assertTrue(new File(app.getFilesDir(), "Test_cache.dat").exists());

        createCacheService();
        // A new instance starts empty until the saved map is loaded.
        assertFalse(cache.contains(uri));
        cache.requestLoad("Test_cache.dat");
        runNext(AudioCacheLoader.class);
        waitFor(() -> cache.contains(uri));
        assertTrue(cache.isCached(uri));
        assertEquals(path, cache.getFilePath(uri));
        assertEquals(1234, cache.getItem(uri).progress);
        assertEquals(CacheState.DOWNLOADED, cache.getState(uri));
    }
}
