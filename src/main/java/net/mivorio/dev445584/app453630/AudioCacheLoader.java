/*
 * Loads a cache map from app-private storage on the IntentService worker thread and announces the
 * outcome by broadcast. The file's bytes are read in full, decoded as UTF-8 and parsed by
 * AudioCacheMap.fromJson. The result action is BROADCAST plus LOADED or ERROR, and it carries the
 * requested file name so a receiver can tell which load finished.
 */
package net.mivorio.dev445584.app453630;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's file EXTRA_FILENAME into an AudioCacheMap and reports LOADED with the map in
 * EXTRA_AUDIO_CACHE, or ERROR. A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Prefix of the result actions; the outcome word is appended, giving BROADCAST + "LOADED" or
     * BROADCAST + "ERROR".
     */
    static final String BROADCAST = "net.mivorio.dev445584.app453630.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Starts as the ERROR intent. Its action changes to LOADED only when reading and parsing
        // both succeed, so any IOException or JSONException leaves ERROR.
        Intent done = new Intent(BROADCAST + "ERROR");
        try {
            AudioCacheMap map;
            // The inner try catches only FileNotFoundException; any other read failure reaches the
            // outer catch and is reported as ERROR.
            try {
                InputStream in = openFileInput(file);
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1)
                        text.write(buffer, 0, n);
                } finally {
                    // Closed in finally so a failed read still releases the stream before the
                    // outer catch runs.
                    in.close();
                }
                map = AudioCacheMap.fromJson(text.toString("UTF-8"));
            } catch (FileNotFoundException e) {
                map = new AudioCacheMap();
            }
            done.setAction(BROADCAST + "LOADED");
            done.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map);
        } catch (IOException | JSONException e) {
            // reported as ERROR below
        }
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(AudioCacheService.EXTRA_FILENAME, file);
        sendBroadcast(done);
    }
}
