package com.evderel.ayahkukirimkan.doa.music.remix;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * Reads the AudioCacheMap stored in the app file FILENAME and answers LOADED with it in
 * AUDIO_CACHE, or ERROR, each with the same FILENAME. A file that does not exist yet (first run)
 * loads as an empty map, so the cache service still saves it later.
 */
public class AudioCacheLoader extends IntentService {

    public final static String BROADCAST_LOADED = "com.evderel.ayahkukirimkan.doa.music.remix.AudioCacheLoader.broadcast.LOADED";
    public final static String BROADCAST_ERROR = "com.evderel.ayahkukirimkan.doa.music.remix.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FILENAME");
        // The answer starts as ERROR and becomes LOADED only once the whole file has been read and
        // parsed, so a failure at any step answers ERROR.
        final Intent result = new Intent(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FILENAME", filename);
        // A null or empty file name answers ERROR without touching storage.
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheMap cache = new AudioCacheMap();
                if (new File(getFilesDir(), filename).exists()) {
                    final InputStream in = openFileInput(filename);
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try {
                        final byte[] buffer = new byte[8192];
                        int count;
                        // The bytes are collected whole before decoding, so a UTF-8 character
                        // split across two reads stays intact.
                        while ((count = in.read(buffer)) > 0) {
                            bytes.write(buffer, 0, count);
                        }
                    } finally {
                        in.close();
                    }
                    cache = AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")));
                }
                result.setAction(BROADCAST_LOADED);
                result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
            } catch (final Exception e) {
                // answered as ERROR
            }
        }
        // Sent in every case, so a waiting caller always gets an answer.
        sendBroadcast(result);
    }
}
