/*
 * Runs AudioCacheService against a local HttpServer that serves one fixed-length track and one
 * slow endless stream. start() keeps one ServiceController per class name, so repeated intents
 * reach the same instance, and await() feeds every service start the app issues back through
 * start() while polling the main looper until a condition holds. One test follows a download
 * through saving the cache index, reloading it in a new instance and deleting the file; the other
 * checks that cancelled and failed downloads leave no file and that the failure is broadcast with
 * its message and URL.
 */
package net.mivorio.dev445584.app453630;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** The cache service as Android starts it, downloading from a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Known bytes let the downloaded file be compared exactly.
     */
    private static final byte[] TRACK = "ID3 a short track of our own".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name; clearing it makes the next start build a new instance.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port, read back into base, so nothing depends on a
        // fixed one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets the endless response keep writing while other requests, such as the
        // one for the missing file, are answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, TRACK.length);
            exchange.getResponseBody().write(TRACK);
            exchange.close();
        });
        server.createContext("/endless.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of 0 selects chunked encoding, so the response has no known end; it writes
            // for about 12 s (600 × 20 ms) unless the client goes away first.
            exchange.sendResponseHeaders(200, 0);
            // Once the client disconnects, a write throws and the catch below ends the handler
            // quietly.
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 600; i++) {
                    out.write(TRACK);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception closedByClient) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Intent command(String action, String extra, String value) {
        // An explicit component, so start() can read the service class name from getComponent.
        return new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value);
    }

    /** Starts (or starts again) a service with the intent, as Android would. */
    private Service start(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            // Built and created with the first intent for its class; later intents for the same
            // class reuse this controller.
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            running.put(name, controller);
        }
        // The start id is the number of running services, not a per-call counter: with only the
        // cache service running, every start passes 1.
        controller.withIntent(intent).startCommand(0, running.size());
        return controller.get();
    }

    /** Runs the main looper and the services the app starts until done holds, for at most 10 s. */
    private void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Services the app starts, including further starts of the cache service itself, are
            // delivered before the condition is checked.
            while ((started = shadowOf(app).getNextStartedService()) != null)
                start(started);
            if (done.call())
                return;
            // Fails instead of looping forever; the 10 s deadline is fixed when await is called.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private boolean broadcast(String action) {
        // Scans every broadcast sent since the test began, so an earlier broadcast of the same
        // action also counts.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                return true;
        return false;
    }

    @Test
    public void downloadedTrackSurvivesSaveAndLoadAndIsDeleted() throws Exception {
        String url = base + "/track.mp3";
        AudioCacheService service = (AudioCacheService) start(command(AudioCacheService.ACTION_DOWNLOAD,
                AudioCacheService.EXTRA_FROM_URI, url));
        await(() -> service.getType(url) == CacheItem.CacheState.DOWNLOADED);
        File file = new File(service.getPath(url));
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertTrue(service.getItem(url).enabled);
        assertTrue(broadcast(AudioCacheService.BROADCAST_DOWNLOADED));

        start(command(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "Test_cache.dat"));
        await(() -> broadcast(AudioCacheService.BROADCAST_SAVED));
        // Destroying every controller and clearing the map means the next start builds a new
        // AudioCacheService, which knows only what it reads from the saved file.
        for (ServiceController<? extends Service> controller : running.values())
            controller.destroy();
        running.clear();

        // A new service instance reads the page's cache file.
        AudioCacheService reloaded = (AudioCacheService) start(command(AudioCacheService.ACTION_LOAD_CACHE,
                AudioCacheService.EXTRA_FILENAME, "Test_cache.dat"));
        // Checked before await: right after the load command the new instance does not yet know
        // the URL.
        assertFalse(reloaded.isCached(url));
        await(() -> broadcast(AudioCacheService.BROADCAST_LOADED));
        assertTrue(reloaded.isCached(url));
        assertTrue(reloaded.getItem(url).enabled);
        assertEquals(CacheItem.CacheState.DOWNLOADED, reloaded.getType(url));

        start(command(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, url));
        await(() -> broadcast(AudioCacheService.BROADCAST_DELETED));
        assertFalse(file.exists());
        // After deletion getItem still returns the item, now disabled.
        assertFalse(reloaded.getItem(url).enabled);
    }

    @Test
    public void cancelledAndFailedDownloadsLeaveNoFile() throws Exception {
        String endless = base + "/endless.mp3";
        // ACTION_START only provides a running instance; the downloads below are requested by
        // calling it directly.
        AudioCacheService service = (AudioCacheService) start(command(AudioCacheService.ACTION_START,
                AudioCacheService.EXTRA_FILENAME, ""));
        assertTrue(service.download(endless, false, false));
        // Waiting for DOWNLOADING makes the cancel hit a transfer that is under way.
        await(() -> service.getType(endless) == CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(endless);
        await(() -> service.getType(endless) == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(service.getPath(endless)).exists());
        // Neither the final file nor its .part file remains after the cancel.
        assertFalse(new File(service.getPath(endless) + ".part").exists());

        String missing = base + "/missing.mp3";
        assertTrue(service.download(missing, false, false));
        // No context matches this path, so HttpServer answers 404, which should end in ERROR.
        await(() -> service.getType(missing) == CacheItem.CacheState.ERROR);
        assertFalse(new File(service.getPath(missing)).exists());
        // Takes the first error broadcast; its message carries the status code and its file extra
        // the failing URL.
        Intent error = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> AudioCacheService.BROADCAST_ERROR.equals(i.getAction())).findFirst().get();
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));
        assertEquals(missing, error.getStringExtra(AudioCacheService.EXTRA_FILE));
    }
}
