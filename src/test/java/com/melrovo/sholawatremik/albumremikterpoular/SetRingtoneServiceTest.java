/*
 * Runs SetRingtoneService through Robolectric's intent-service controller with the extras an album
 * screen sends: an ASSET AudioItem, its asset folder and a RingtoneManager type. A receiver
 * records the suffix of each RINGTONE_SET or ERROR broadcast. The tests then check the default
 * sound URI RingtoneManager reports, the bytes behind it against the asset, and that URI's
 * MediaStore flags and relative path.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService started with the extras the album screens put. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The same prefix names the extras and the two broadcast actions.
     */
    private static final String P = "com.melrovo.sholawatremik.albumremikterpoular.SetRingtoneService.";
    /**
     * The asset is read from FOLDER + "/" + the item's uri, e.g.
     * "Audio306492/playlist_788986_688754_306492/intro.wav".
     */
    private static final String FOLDER = "Audio306492/playlist_788986_688754_306492";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds action names with P cut off, so one success reads "[RINGTONE_SET]".
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    /**
     * handleIntent runs onHandleIntent synchronously; the idle afterwards delivers the local
     * broadcasts it queued.
     */
    private void setAsSound(String uri, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "Intro", "", AudioItem.TrackType.ASSET));
        intent.putExtra(P + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsAnAssetTrackAsRingtone() throws Exception {
        setAsSound("intro.wav", RingtoneManager.TYPE_RINGTONE);
        assertEquals("[RINGTONE_SET]", results.toString());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // Only the first 8192 bytes are compared; equal read counts plus equal zero-filled buffers
        // mean that prefix matches.
        byte[] asset = new byte[8192], copy = new byte[8192];
        try (InputStream original = app.getAssets().open(FOLDER + "/intro.wav"); InputStream copied = app.getContentResolver().openInputStream(uri)) {
            assertEquals(original.read(asset), copied.read(copy));
        }
        assertArrayEquals(asset, copy);
        // Columns 0, 1 and 2 are IS_RINGTONE, IS_ALARM and RELATIVE_PATH, read in that order
        // below.
        Cursor row = app.getContentResolver().query(uri, new String[] {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getInt(0));
        assertEquals(0, row.getInt(1));
        // The copy is filed under the ringtones directory.
        assertTrue(row.getString(2).startsWith(Environment.DIRECTORY_RINGTONES));
        row.close();
    }

    @Test
    public void aTrackThatCannotBeCopiedReportsAnError() {
        // An asset that does not exist yields a single ERROR, and no default alarm URI is set.
        setAsSound("missing.wav", RingtoneManager.TYPE_ALARM);
        assertEquals("[ERROR]", results.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
