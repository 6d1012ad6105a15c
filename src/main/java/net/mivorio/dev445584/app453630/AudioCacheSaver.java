/*
 * Serializes a cache map to app-private storage on the IntentService worker thread and broadcasts
 * the outcome. The map arrives as a Parcelable extra and is written as toJson's UTF-8 bytes.
 * MODE_PRIVATE replaces any earlier content. The result action is BROADCAST plus SAVED or ERROR,
 * and it carries the file name.
 */
package net.mivorio.dev445584.app453630;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap of EXTRA_AUDIO_CACHE to the app's file EXTRA_FILENAME and reports
 * SAVED or ERROR with that name.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST = "net.mivorio.dev445584.app453630.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        // Stays ERROR unless both the write and the close finish. result is set after the finally,
        // so a failing close still reports ERROR.
        String result = "ERROR";
        try {
            OutputStream out = openFileOutput(file, Context.MODE_PRIVATE);
            try {
                out.write(map.toJson().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            result = "SAVED";
        } catch (IOException | JSONException e) {
            // reported as ERROR below
        }
        Intent done = new Intent(BROADCAST + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(AudioCacheService.EXTRA_FILENAME, file);
        sendBroadcast(done);
    }
}
