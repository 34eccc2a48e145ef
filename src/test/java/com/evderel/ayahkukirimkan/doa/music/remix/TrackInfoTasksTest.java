/*
 * Tests the background tasks that fetch stream status and read track tags, each reporting through
 * callbacks that append to calls. A local HttpServer on a free port serves page with the chosen
 * status at /7.html; streamUrl gives a stream address on that server, and the task must turn it
 * into the /7.html request, since any other path gets no page. awaitCalls waits for results by
 * sleeping and idling the main looper. Tag tests preload metadata or an exception into
 * Robolectric's ShadowMediaMetadataRetriever for a data source.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private HttpServer server;
    /**
     * Volatile because the server's handler threads read status and page while the test thread
     * sets them.
     */
    private volatile int status = 200;
    private volatile String page = "";
    /**
     * Each report is appended in order: a StreamMetadata or TrackInfo for a result, a "url code"
     * string for an error, or null.
     */
    private final List<Object> calls = new ArrayList<>();

    private final MetadataFetchTask.ResultCallback resultCallback = new MetadataFetchTask.ResultCallback() {
        @Override
        public void onResult(StreamMetadata metadata) {
            calls.add(metadata);
        }

        @Override
        public void onError(String url, int code) {
            calls.add(url + " " + code);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private void awaitCalls(int count) throws InterruptedException {
        // Up to 1000 rounds of 10 ms; the loop ends early once count results are in, and callers
        // check the count themselves.
        for (int i = 0; i < 1000 && calls.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void statusLineIsParsedIntoStreamMetadata() throws Exception {
        // The status line gives current listeners, server status, peak, max, unique listeners and
        // bitrate, then the song title, which keeps its own comma.
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "5,1,12,100,4,128,Artist - Song, Live</body></html>";
        new MetadataFetchTask(resultCallback).execute(streamUrl());
        awaitCalls(1);

        assertEquals(1, calls.size());
        StreamMetadata m = (StreamMetadata) calls.get(0);
        assertEquals(5, m.currentListeners);
        assertEquals(1, m.serverStatus);
        assertEquals(12, m.peakListeners);
        assertEquals(100, m.maxListeners);
        assertEquals(4, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Artist - Song, Live", m.getSongTitle());
    }

    @Test
    public void answersThatAreNoStatusLineGiveRememberedCodesThenEmptyMetadata() throws Exception {
        // A page with no status line yields code -1; a status line whose first field is not a
        // number yields -3. In both cases onError comes first, then onResult with the shared
        // StreamMetadata.empty().
        page = "<html><body><h1>Welcome</h1></body></html>";
        new MetadataFetchTask(resultCallback).execute(streamUrl());
        awaitCalls(2);
        assertEquals(streamUrl() + " -1", calls.get(0));
        assertSame(StreamMetadata.empty(), calls.get(1));

        calls.clear();
        page = "<body>five,1,12,100,4,128,Song</body>";
        new MetadataFetchTask(resultCallback).execute(streamUrl());
        awaitCalls(2);
        assertEquals(streamUrl() + " -3", calls.get(0));
        assertSame(StreamMetadata.empty(), calls.get(1));
    }

    @Test
    public void serverAndConnectionErrorsGetTheirOwnCodes() throws Exception {
        // HTTP 500 gives -2 and a refused connection gives -4, each again followed by the empty
        // metadata.
        status = 500;
        new MetadataFetchTask(resultCallback).execute(streamUrl());
        awaitCalls(2);
        assertEquals(streamUrl() + " -2", calls.get(0));
        assertSame(StreamMetadata.empty(), calls.get(1));

        calls.clear();
        // Binding port 0 and then closing yields a port number that nothing listens on.
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        String closedUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        socket.close();
        new MetadataFetchTask(resultCallback).execute(closedUrl);
        awaitCalls(2);
        assertEquals(closedUrl + " -4", calls.get(0));
        assertSame(StreamMetadata.empty(), calls.get(1));
    }

    @Test
    public void cancelledTaskCallsNothing() throws Exception {
        page = "5,1,12,100,4,128,Song";
        MetadataFetchTask task = new MetadataFetchTask(resultCallback);
        task.execute(streamUrl());
        // Cancelling right after execute must still let the task reach FINISHED, with neither
        // callback called.
        task.cancel(true);
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void assetTagsAreReadIntoTrackInfo() throws Exception {
        // The file holds 64 zero bytes; the descriptor covers 32 of them from offset 16, and the
        // shadow's metadata is keyed by the same descriptor, offset and length.
        File file = File.createTempFile("track", ".mp3");
        OutputStream out = new FileOutputStream(file);
        out.write(new byte[64]);
        out.close();
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 16, 32);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        new AssetInfoTask(calls::add).execute(afd);
        awaitCalls(1);

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Song", info.title);
        assertEquals("Singer", info.artist);
        // No album was preloaded, so the task reports an empty string, not null.
        assertEquals("", info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void fileTagsAreReadIntoTrackInfoOrNullWhenUnreadable() throws Exception {
        // song.mp3 has only an album tag; broken.mp3 makes the retriever throw, and the task then
        // reports null as its result.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/song.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"),
                new IllegalArgumentException("not audio"));

        new FileMetadataTask(calls::add).execute("/sdcard/song.mp3");
        awaitCalls(1);
        assertEquals("Album", ((TrackInfo) calls.get(0)).album);

        new FileMetadataTask(calls::add).execute("/sdcard/broken.mp3");
        awaitCalls(2);
        assertEquals(2, calls.size());
        assertNull(calls.get(1));
    }
}
