/*
 * Runs SetRingtoneService on an asset track and checks what it leaves behind: one broadcast, the
 * system default ringtone setting, and a media store row for the copied file. setRingtone starts
 * the service the way the host would and waits for its answer; a missing asset must end in an
 * error broadcast with no setting written and no media row added.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Hands the intent to the service as the host would and waits for its broadcast. */
    private String setRingtone(String assetName) throws InterruptedException {
        // The item is an ASSET track named by assetName, with an empty folder and the ringtone
        // type, so the service reads the file from the app's assets.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM,
                new AudioItem(AudioItem.TrackType.ASSET, assetName, "Placeholder", ""));
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The broadcast may come later, so the loop sleeps and idles the main looper until one
        // arrives or 1000 rounds of 10 ms pass; exactly one broadcast must have been sent.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (int i = 0; i < 1000 && broadcasts.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0).getAction();
    }

    @Test
    public void assetTrackBecomesTheDefaultRingtone() throws Exception {
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, setRingtone("placeholder_1.wav"));

        // The default ringtone is the media store row of the copy.
        Uri ringtone = Uri.parse(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        // The ringtone setting holds a media store uri whose row must give the copy's file path
        // and an IS_RINGTONE flag of 1.
        Cursor row = app.getContentResolver().query(ringtone,
                new String[]{MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null);
        assertTrue(row.moveToFirst());
        File copy = new File(row.getString(0));
        // The copy lands in the Ringtones directory of external storage with the same byte length
        // as the asset.
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_RINGTONES),
                copy.getParentFile());
        assertEquals(app.getAssets().openFd("placeholder_1.wav").getLength(), copy.length());
        assertEquals(1, row.getInt(1));
        row.close();
    }

    @Test
    public void missingAssetEndsInErrorWithNothingSet() throws Exception {
        assertEquals(SetRingtoneService.BROADCAST_ERROR, setRingtone("missing.wav"));
        // On error no setting is written and no audio row is added to the external media store.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertEquals(0, rows.getCount());
        rows.close();
    }
}
