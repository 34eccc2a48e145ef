package com.evderel.ayahkukirimkan.doa.music.remix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status line (SHOUTcast's 7.html: current listeners, status,
 * peak, max, unique listeners, bitrate, song title) and parses it into a StreamMetadata. When
 * that fails, onError gets the requested URL and a code, and then onResult gets
 * StreamMetadata.empty(), so the caller's progress ends either way. Codes -1 and -3 mean the
 * server's answer is no status line, so asking again is useless; -2 and -4 are a server error and
 * a connection error.
 */
public class MetadataFetchTask extends TrackInfoTask<String, StreamMetadata> {

    /** The answer holds no seven-field status line (e.g. an HTML page). */
    public static final int ERROR_NOT_STATUS_LINE = -1;
    /** The server answered with an HTTP error. */
    public static final int ERROR_SERVER = -2;
    /** The line has seven fields, but its counts are not numbers. */
    public static final int ERROR_BAD_VALUES = -3;
    /** The server could not be reached or the answer could not be read. */
    public static final int ERROR_CONNECTION = -4;

    private static final int TIMEOUT_MS = 15000;

    public interface ResultCallback {
        void onResult(StreamMetadata metadata);

        void onError(String url, int code);
    }

    private final ResultCallback callback;
    private String url;
    private int errorCode;

    public MetadataFetchTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        // Kept in a field so that onError can report the URL that was requested.
        url = urls[0];
        String body;
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast serves the status page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode throws IOException when the server cannot be reached, which ends as
            // ERROR_CONNECTION.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_SERVER;
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                body = out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A malformed URL is also an IOException and ends here.
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Runs after the connection is closed, so parse errors are kept apart from connection
        // errors.
        return parse(body);
    }

    /**
     * The status line is the page's text without its tags:
     * "current,status,peak,max,unique,bitrate,song title" (the title may hold commas).
     */
    private StreamMetadata parse(String body) {
        // Example: "<body>12,1,40,100,30,128,A, B</body>" gives six counts and the title "A, B".
        // The limit of 7 keeps the commas in the title.
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // With the limit there can never be more than seven fields, only fewer.
        if (fields.length != 7) {
            errorCode = ERROR_NOT_STATUS_LINE;
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.serverStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            errorCode = ERROR_BAD_VALUES;
            return null;
        }
        // The title may be empty.
        metadata.songTitle = fields[6].trim();
        return metadata;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata != null) {
            callback.onResult(metadata);
        } else {
            // onError always comes before onResult, and both run on the main thread.
            callback.onError(url, errorCode);
            callback.onResult(StreamMetadata.empty());
        }
    }
}
