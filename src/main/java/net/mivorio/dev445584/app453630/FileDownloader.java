/*
 * Runs download requests one by one on the IntentService's single worker thread, while cancel
 * requests are noted at once on the main thread. onStartCommand adds a cancelled URI to a shared
 * concurrent set before the intent is queued. onHandleIntent consumes that flag before connecting
 * and before each buffer read. Each outcome goes out as a broadcast whose action is BROADCAST plus
 * the state name, carrying the source, target, autoplay flag and any error message.
 */
package net.mivorio.dev445584.app453630;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI over HTTP to EXTRA_TO_PATH, one request at a time, and reports
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. The file is written beside its target and
 * renamed at the end, so a file at EXTRA_TO_PATH is always complete. ACTION_CANCEL stops the
 * running or a queued download of its EXTRA_FROM_URI.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "net.mivorio.dev445584.app453630.FileDownloader.action.CANCEL";
    static final String BROADCAST = "net.mivorio.dev445584.app453630.FileDownloader.broadcast.";

    /**
     * URIs whose download should stop. The set is written on the main thread and read on the
     * worker, so it is concurrent. remove() both tests and clears a flag, so one cancel stops at
     * most one download.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Flagged here, as the running download is still busy on the worker thread.
        if (ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // The cancel intent is still queued, so onHandleIntent can drop a flag that no download
        // consumed.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Any earlier request for this URI has already run by now, so a leftover flag is
            // cleared and cannot cancel a later request for the same URI.
            cancelled.remove(from);
            return;
        }
        String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
        File target = new File(to);
        // An existing file counts as already downloaded unless EXTRA_OVERWRITE asks for it to be
        // fetched again.
        if (target.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            broadcast("DOWNLOADED", from, to, autoPlay, null);
            return;
        }
        broadcast("DOWNLOADING", from, to, autoPlay, null);
        File part = new File(to + ".part");
        // A cancel that came before this request started skips the connection entirely but still
        // reports CANCELLED below.
        boolean stopped = cancelled.remove(from);
        HttpURLConnection connection = null;
        try {
            if (!stopped) {
                connection = (HttpURLConnection) new URL(from).openConnection();
                String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                // Any status but 200, e.g. 404, becomes an IOException and so an ERROR broadcast
                // with the code in its message.
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException(from + ": HTTP " + code + " " + connection.getResponseMessage());
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (type != null && unacceptable != null) {
                    for (String mime : unacceptable) {
                        // A prefix match, so an entry "text/html" also rejects "text/html;
                        // charset=UTF-8".
                        if (type.startsWith(mime))
                            throw new IOException(from + ": unacceptable content type " + type);
                    }
                }
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // The flag is checked before each read, so a cancel stops the copy within one
                    // 8192-byte buffer. A cancel that arrives after the last write still yields
                    // CANCELLED.
                    while (!(stopped = cancelled.remove(from)) && (n = in.read(buffer)) != -1)
                        out.write(buffer, 0, n);
                } finally {
                    out.close();
                    in.close();
                }
            }
            if (stopped) {
                part.delete();
                broadcast("CANCELLED", from, to, autoPlay, null);
            } else if (part.renameTo(target)) {
                broadcast("DOWNLOADED", from, to, autoPlay, null);
            } else {
                throw new IOException("Unable to write " + to);
            }
        } catch (IOException e) {
            // Removes any partial file so that a retry starts from nothing.
            part.delete();
            broadcast("ERROR", from, to, autoPlay, e.getMessage());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void broadcast(String what, String from, String to, boolean autoPlay, String message) {
        // The action is, for example, BROADCAST + "DOWNLOADED"; receivers tell the outcomes apart
        // by this suffix.
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }
}
