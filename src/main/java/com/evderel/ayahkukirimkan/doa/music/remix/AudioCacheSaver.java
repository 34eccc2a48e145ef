/*
 * Persists a cache map on the IntentService worker thread, handling one intent at a time. Each
 * request writes the map's full JSON to a private app file, replacing its earlier content. A
 * missing or empty filename, or a missing cache extra, skips the write and answers with ERROR.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.app.IntentService;
import android.content.Intent;

import java.io.OutputStream;

/**
 * Writes the AudioCacheMap of AUDIO_CACHE as JSON to the app file FILENAME, one request after
 * another, and answers SAVED or ERROR with the same FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public final static String BROADCAST_SAVED = "com.evderel.ayahkukirimkan.doa.music.remix.AudioCacheSaver.broadcast.SAVED";
    public final static String BROADCAST_ERROR = "com.evderel.ayahkukirimkan.doa.music.remix.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        // The action stays ERROR unless both the write and the close succeed.
        String action = BROADCAST_ERROR;
        if (filename != null && filename.length() > 0 && cache != null) {
            try {
                final OutputStream out = openFileOutput(filename, MODE_PRIVATE);
                try {
                    out.write(cache.toJson().toString().getBytes("UTF-8"));
                } finally {
                    // Closing in finally releases the file even when toJson or write throws; that
                    // exception is still caught below.
                    out.close();
                }
                action = BROADCAST_SAVED;
            } catch (final Exception e) {
                // answered as ERROR below
            }
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename is echoed back, even when null, so receivers can match the answer to their
        // request.
        result.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
