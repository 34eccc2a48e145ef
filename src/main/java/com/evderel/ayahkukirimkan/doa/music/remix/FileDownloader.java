/*
 * Each request from onStartCommand becomes a Download thread, registered in the downloads map
 * under its FROM_URI while holding the map's lock. The thread does the network and file work,
 * sends its broadcasts through broadcast, and then removes itself from the map under the same
 * lock. The service stops when the map is empty, either at once in onStartCommand or when the last
 * thread finishes. lastStartId is shared between the two so that the finishing thread can stop the
 * service.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, each download on its own thread, and reports
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR by broadcast. A start intent with no action
 * starts a download; CANCEL stops the running download of FROM_URI. A reply whose MIME type is
 * in UNACCEPTABLE_MIME_TYPES is refused. The file is written beside the target and renamed when
 * complete, so TO_PATH only ever holds a whole file; without OVERWRITE an existing one counts as
 * downloaded.
 */
public class FileDownloader extends Service {

    public final static String ACTION_CANCEL = "com.evderel.ayahkukirimkan.doa.music.remix.FileDownloader.action.CANCEL";

    public final static String BROADCAST_DOWNLOADING = "com.evderel.ayahkukirimkan.doa.music.remix.FileDownloader.broadcast.DOWNLOADING";
    public final static String BROADCAST_DOWNLOADED = "com.evderel.ayahkukirimkan.doa.music.remix.FileDownloader.broadcast.DOWNLOADED";
    public final static String BROADCAST_CANCELLED = "com.evderel.ayahkukirimkan.doa.music.remix.FileDownloader.broadcast.CANCELLED";
    public final static String BROADCAST_ERROR = "com.evderel.ayahkukirimkan.doa.music.remix.FileDownloader.broadcast.ERROR";

    /**
     * Holds the running downloads keyed by FROM_URI; an entry lives from start until its thread
     * ends, so a repeat request for a running URI is ignored. The map also serves as the lock for
     * itself and for lastStartId.
     */
    private final HashMap<String, Download> downloads = new HashMap<String, Download>();
    /**
     * Holds the newest start id, so a thread's stopSelf(lastStartId) names the latest command and
     * does stop the service.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(final Intent intent) {
        // Binding is refused; the service is driven only by start intents.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        synchronized (downloads) {
            lastStartId = startId;
            if (intent != null) {
                final String fromUri = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI");
                if (ACTION_CANCEL.equals(intent.getAction())) {
                    final Download download = downloads.get(fromUri);
                    if (download != null) {
                        download.cancel();
                    }
                } else if (intent.getAction() == null && fromUri != null && !downloads.containsKey(fromUri)) {
                    final Download download = new Download(intent);
                    downloads.put(fromUri, download);
                    download.start();
                }
            }
            // A cancel for an unknown URI or an ignored request leaves the map empty, and the
            // service then stops at once.
            if (downloads.isEmpty()) {
                stopSelf(startId);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * AUTOPLAY is copied from the request only when one is passed, which only the DOWNLOADED
     * broadcast does.
     */
    private void broadcast(final String action, final String fromUri, final String toPath, final Intent request, final String message) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI", fromUri);
        if (toPath != null) {
            intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.TO_PATH", toPath);
        }
        if (request != null) {
            intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.AUTOPLAY",
                    request.getBooleanExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.AUTOPLAY", false));
        }
        if (message != null) {
            intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.ERROR_MESSAGE", message);
        }
        sendBroadcast(intent);
    }

    private class Download extends Thread {

        private final Intent request;
        private final String fromUri;
        private final String toPath;
        /**
         * Both fields are volatile because cancel runs on the service's thread while run reads
         * them on the download thread.
         */
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        Download(final Intent request) {
            this.request = request;
            fromUri = request.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI");
            toPath = request.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.TO_PATH");
        }

        /**
         * The flag is set before disconnecting, so the read that fails after disconnect is
         * reported as CANCELLED rather than ERROR.
         */
        void cancel() {
            cancelled = true;
            final HttpURLConnection open = connection;
            if (open != null) {
                // unblocks a read that waits on the network
                open.disconnect();
            }
        }

        @Override
        public void run() {
            final File target = new File(toPath);
            final File part = new File(toPath + ".part");
            String error = null;
            broadcast(BROADCAST_DOWNLOADING, fromUri, toPath, null, null);
            try {
                // An existing target without OVERWRITE skips the network entirely and goes
                // straight to DOWNLOADED.
                if (!target.exists() || request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
                    connection = (HttpURLConnection) new URL(fromUri).openConnection();
                    final String accept = request.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.ACCEPT_HEADER");
                    if (accept != null) {
                        connection.setRequestProperty("Accept", accept);
                    }
                    final int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        // For example, a 404 reply gives the error text "HTTP 404 Not Found".
                        throw new Exception("HTTP " + code + " " + connection.getResponseMessage());
                    }
                    final String type = connection.getContentType();
                    final ArrayList<String> refused = request.getStringArrayListExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.UNACCEPTABLE_MIME_TYPES");
                    // Parameters are stripped and the type is lowercased before the lookup:
                    // "Audio/MPEG; charset=x" is checked as "audio/mpeg", so the list's entries
                    // must be lowercase to match.
                    if (type != null && refused != null
                            && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                        throw new Exception("Unacceptable MIME type " + type);
                    }
                    final InputStream in = connection.getInputStream();
                    final OutputStream out = new FileOutputStream(part);
                    try {
                        final byte[] buffer = new byte[8192];
                        int count;
                        // The flag is checked before each read, so a cancel stops the copy after
                        // at most one more buffer of 8192 bytes.
                        while (!cancelled && (count = in.read(buffer)) >= 0) {
                            out.write(buffer, 0, count);
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    // A cancelled download keeps its .part file here; it is deleted below.
                    if (!cancelled && !part.renameTo(target)) {
                        throw new Exception("Unable to write " + toPath);
                    }
                }
            } catch (final Exception e) {
                // Exceptions such as a bare NullPointerException have no message, so the
                // exception's own string is used instead.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Cancellation is checked before the error, because a cancel also makes the read fail.
            if (cancelled) {
                part.delete();
                broadcast(BROADCAST_CANCELLED, fromUri, null, null, null);
            } else if (error != null) {
                part.delete();
                broadcast(BROADCAST_ERROR, fromUri, null, null, error);
            } else {
                broadcast(BROADCAST_DOWNLOADED, fromUri, toPath, request, null);
            }
            // Removal happens after the final broadcast, so a new request for the same URI can
            // only begin once this one has reported.
            synchronized (downloads) {
                downloads.remove(fromUri);
                if (downloads.isEmpty()) {
                    stopSelf(lastStartId);
                }
            }
        }
    }
}
