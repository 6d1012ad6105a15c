/*
 * Starts playlist manager services by intent and reads their outcome from broadcasts and from each
 * manager class's static status and current playlist. A local HTTP server on a fixed port serves
 * the track files during each test. await polls the broadcast list from the test thread, since the
 * managers' answers can come after startCommand returns. Action and broadcast names carry the page
 * prefix of the manager being tested. The tests cover expanding and saving then loading, each
 * failed-load status, and cancelling.
 */
package net.mivorio.dev445584.app453630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Playlist managers started as Android starts them; results read from their broadcasts and status. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PKG = "net.mivorio.dev445584.app453630.";
    /**
     * Extras share one prefix across managers, for example
     * net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME, while actions and broadcasts
     * also carry the page name.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer media;
    /**
     * Index of the first broadcast await has not yet examined; it only moves forward within a
     * test.
     */
    private int seen;

    @Before
    public void serveMedia() throws Exception {
        // The media server that R.array.Audio59057_track_files points at (stubs/media).
        media = HttpServer.create(new InetSocketAddress("localhost", 8731), 0);
        media.createContext("/", exchange -> {
            // The request path is resolved under stubs/media relative to the working directory, so
            // /Audio59057/intro.mp3 reads stubs/media/Audio59057/intro.mp3.
            byte[] body = Files.readAllBytes(new File("stubs/media" + exchange.getRequestURI().getPath()).toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        media.start();
    }

    @After
    public void stopMedia() {
        // Stopping after each test frees port 8731 for the next test's server.
        media.stop(0);
    }

    private static Intent action(String page, String name) {
        // For example, page Audio59057 and name EXPAND give
        // net.mivorio.dev445584.app453630.Audio59057.PlaylistManager.action.EXPAND.
        return new Intent(PKG + page + ".PlaylistManager.action." + name);
    }

    private void start(Class<? extends Service> manager, Intent intent) {
        // Each call builds a fresh service instance with start id 1.
        Robolectric.buildService(manager, intent).create().startCommand(0, 1);
    }

    /** Waits for the worker thread's broadcast. */
    private Intent await(String page, String name) throws InterruptedException {
        String wanted = PKG + page + ".PlaylistManager.broadcast." + name;
        for (int i = 0; i < 500; i++) {
            // Idling each round runs main-looper work before the list is read.
            shadowOf(Looper.getMainLooper()).idle();
            // Copied so the scan works on a snapshot while more broadcasts may still be added.
            List<Intent> sent = new ArrayList<Intent>(shadowOf(app).getBroadcastIntents());
            // Broadcasts passed over are never examined again, so when two names are awaited in
            // turn, the second must be sent after the first.
            for (; seen < sent.size(); seen++) {
                if (wanted.equals(sent.get(seen).getAction())) {
                    // The post-increment returns the match and moves seen past it, so the same
                    // broadcast cannot satisfy a later await.
                    return sent.get(seen++);
                }
            }
            // 500 rounds of 10 ms give about 5 seconds before the test fails.
            Thread.sleep(10);
        }
        fail("no " + name);
        return null;
    }

    @Test
    public void expandSavesThenLoadsTheSamePlaylist() throws Exception {
        Playlist.PlaylistExpander page = new Playlist.PlaylistExpander(app);
        // build() turns this path into the playlist id, which both the EXPANDED broadcast and the
        // reloaded playlist must carry.
        page.path = "Audio59057/playlist_453630_445584_59057";
        Audio59057_PlaylistManager.setCurrentPlaylist(page.build());
        start(Audio59057_PlaylistManager.class, action("Audio59057", "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio59057_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio59057_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio59057_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio59057_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio59057_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(page.path, await("Audio59057", "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // SAVE_AFTER_EXPANDING makes the one EXPAND command produce both EXPANDED and SAVED.
        await("Audio59057", "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, Audio59057_PlaylistManager.getStatus(app));
        Playlist expanded = Audio59057_PlaylistManager.getCurrentPlaylist();
        assertEquals(5, expanded.size());
        assertEquals("http://localhost:8731/Audio59057/intro.mp3 Opening", expanded.getItem(1).url + " " + expanded.getItem(1).title);
        assertEquals(true, expanded.getItem(2).type.isLiveStream());
        assertEquals("Outro", expanded.getItem(3).title);

        // Clearing the current playlist ensures the checks below see what LOAD read from the file.
        Audio59057_PlaylistManager.setCurrentPlaylist(null);
        start(Audio59057_PlaylistManager.class, action("Audio59057", "LOAD").putExtra(EXTRA + "FILENAME", "Audio59057_playlist.json"));
        await("Audio59057", "PLAYLIST_LOADED");
        // The file was just written, so the load reports FRESH rather than STALE.
        assertEquals(PlaylistStatus.FRESH, Audio59057_PlaylistManager.getStatus(app));
        Playlist loaded = Audio59057_PlaylistManager.getCurrentPlaylist();
        assertEquals(page.path, loaded.id);
        assertEquals(5, loaded.size());
        assertEquals(true, loaded.getItem(2).isSameAs(expanded.getItem(2)));
    }

    @Test
    public void loadReportsStaleMissingEmptyAndUnnamedFiles() throws Exception {
        Playlist.PlaylistExpander page = new Playlist.PlaylistExpander(app);
        page.path = "Audio59286/playlist_453630_445584_59286";
        Audio59286_PlaylistManager.setCurrentPlaylist(page.build());
        // SAVE writes list.json, which is then backdated so it counts as stale.
        start(Audio59286_PlaylistManager.class, action("Audio59286", "SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        await("Audio59286", "PLAYLIST_SAVED");
        // 2 * 86400000 ms moves the file's time back 48 hours, enough for the next LOAD to report
        // STALE.
        new File(app.getFilesDir(), "list.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);

        start(Audio59286_PlaylistManager.class, action("Audio59286", "LOAD").putExtra(EXTRA + "FILENAME", "list.json"));
        assertEquals("STALE", await("Audio59286", "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // Manager classes are mixed here, and each one reports under its own page prefix.
        start(Audio59057_PlaylistManager.class, action("Audio59057", "LOAD").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals("NOT_FOUND", await("Audio59057", "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // A valid file with an empty tracks array is reported as NOT_FOUND, the same as a missing
        // file.
        Files.write(new File(app.getFilesDir(), "empty.json").toPath(), "{\"tracks\":[]}".getBytes("UTF-8"));
        start(Audio59057_PlaylistManager.class, action("Audio59057", "LOAD").putExtra(EXTRA + "FILENAME", "empty.json"));
        assertEquals("NOT_FOUND", await("Audio59057", "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // After a failed load, the manager no longer reports itself as loading.
        assertEquals(false, Audio59057_PlaylistManager.isLoading(app));
        Files.write(new File(app.getFilesDir(), "broken.json").toPath(), "not json".getBytes("UTF-8"));
        start(Audio59286_PlaylistManager.class, action("Audio59286", "LOAD").putExtra(EXTRA + "FILENAME", "broken.json"));
        assertEquals("ERROR_LOADING", await("Audio59286", "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // An empty filename is reported through the ERROR broadcast rather than
        // PLAYLIST_NOT_LOADED, and the stored status agrees.
        start(Audio59286_PlaylistManager.class, action("Audio59286", "LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_LOADING", await("Audio59286", "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio59286_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelStopsTheQueuedLoadAndExpand() throws Exception {
        // One controller keeps a single service instance, so CANCEL and the commands after it
        // share state.
        org.robolectric.android.controller.ServiceController<Audio59311_PlaylistManager> manager =
                Robolectric.buildService(Audio59311_PlaylistManager.class).create();
        // CANCEL is sent first, yet the LOAD queued after it is still reported as cancelled and
        // sets no playlist.
        manager.withIntent(action("Audio59311", "CANCEL")).startCommand(0, 1);
        manager.withIntent(action("Audio59311", "LOAD").putExtra(EXTRA + "FILENAME", "list.json")).startCommand(0, 2);
        assertEquals("CANCELLED_LOADING", await("Audio59311", "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio59311_PlaylistManager.getCurrentPlaylist());

        // A cancelled expansion is reported once, and its status stays CANCELLED_EXPANDING.
        Playlist.PlaylistExpander page = new Playlist.PlaylistExpander(app);
        page.path = "Audio59311/playlist_453630_445584_59311";
        Audio59311_PlaylistManager.setCurrentPlaylist(page.build());
        manager.withIntent(action("Audio59311", "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio59311_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio59311_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio59311_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio59311_track_types)).startCommand(0, 3);
        assertEquals("CANCELLED_EXPANDING", await("Audio59311", "ERROR").getStringExtra(EXTRA + "STATUS"));
        // The wait gives any remaining worker activity time to change the status, which must still
        // read CANCELLED_EXPANDING.
        Thread.sleep(300);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio59311_PlaylistManager.readStatus(app));
        // This class never clears the broadcast list, so the count covers the whole test: one
        // ERROR for the load and one for the expansion.
        assertEquals(2, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> (PKG + "Audio59311.PlaylistManager.broadcast.ERROR").equals(i.getAction())).count());
    }
}
