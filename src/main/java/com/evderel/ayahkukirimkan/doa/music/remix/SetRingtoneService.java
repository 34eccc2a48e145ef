/*
 * onHandleIntent runs each request on the IntentService worker thread. It reads the track, its
 * playlist folder and the sound type from the extras and passes them to setRingtone. A true result
 * becomes the RINGTONE_SET broadcast; a false result, or any IOException or RuntimeException,
 * becomes ERROR. setRingtone picks the shared folder from the type, opens the source stream and
 * fills the media store row. From API 29 it inserts the row first and writes the audio through it;
 * on older releases it writes the file first and then inserts a row that points at it. The default
 * sound is changed only after a row exists.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. The track (an asset
 * under the playlist's folder, or a file at its address) is copied to the shared storage folder
 * for that type, added to the media store and set through RingtoneManager. RINGTONE_SET is
 * broadcast when that is done, ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = "com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means the ringtone; notification and alarm sounds must be asked for
        // explicitly.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        try {
            // A missing track skips setRingtone, so set stays false and ERROR is sent.
            set = item != null && setRingtone(item, folder, type);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set " + (item != null ? item.uri : null) + " as sound type " + type, e);
        }
        // Exactly one of the two broadcasts goes out for each intent, also after a caught
        // exception.
        Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // A receiver's filter matches only if it lists every category of the intent, so listeners
        // must declare CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                // Any other type returns before a stream is opened, so there is nothing to close.
                return false;
        }
        // An asset is opened under the playlist's folder when one is set ("music" and "a.mp3" give
        // "music/a.mp3"); any other track is read from its address.
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder == null || "".equals(folder) ? item.uri : folder + "/" + item.uri);
        } else {
            in = new URL(item.uri).openStream();
        }
        // The copy keeps the track's own file name: an asset uri of placeholder_1.wav gives
        // placeholder_1.wav.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the name's extension; an extension the map does not know stores
        // null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // For an accepted type exactly one of these three flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri ringtoneUri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places the file in the folder; it is written through the row.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                ringtoneUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A failed insert returns false, and the finally block still closes the source.
                if (ringtoneUri == null) {
                    return false;
                }
                // copy closes the row's output stream when it ends, whether or not it succeeds.
                copy(in, getContentResolver().openOutputStream(ringtoneUri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The folder must already exist or be created here; otherwise the call returns
                // false.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    return false;
                }
                File file = new File(dir, name);
                // A file of the same name already in the folder is truncated and overwritten.
                copy(in, new FileOutputStream(file));
                // On these releases the row finds the audio through the absolute path of the file
                // just written.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                ringtoneUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (ringtoneUri == null) {
                    return false;
                }
            }
        } finally {
            // The source is closed on every path after it was opened, including the early returns
            // and a failed copy.
            in.close();
        }
        // Reached only with a non-null row uri, so the default never points at a row that was not
        // created.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
        return true;
    }

    /**
     * Copies in 8192-byte chunks until read returns -1 and always closes out, even when a read or
     * write throws; in stays open for the caller to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
