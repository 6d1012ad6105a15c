/*
 * Drives the Audio59057 page end to end under Robolectric. A local HttpServer serves the m3u
 * playlist and stub media files, a ShoutcastServer provides the live stream, and the shadow media
 * player and metadata retriever are primed with the tracks the page opens. open() starts the page
 * with the launcher's intent and runs AppHost so the page's services are created and bound. Each
 * test then acts through row clicks, context-menu items or the options menu, runs the host again,
 * and asserts on AudioService, AudioCacheService, toasts or dialogs. Both servers use fixed ports,
 * so close() must release them before the next open().
 */
package net.mivorio.dev445584.app453630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import shoutcast.ShoutcastServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio59057 opened from the launcher, with the media and Shoutcast servers on this machine. */
@RunWith(RobolectricTestRunner.class)
public class Audio59057Test {
    /**
     * The media server's root; the cache test also uses it to build the URL of outro.wav when it
     * looks up that track's cache state.
     */
    static final String MEDIA = "http://localhost:8731/Audio59057/";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer media;
    private ShoutcastServer radio;
    /** The playlist file the media server serves; a test may change it. */
    private String m3u = "#EXTM3U\n#EXTINF:215,Opening\nintro.mp3\n";
    private AppHost host;
    private Audio59057 page;

    @Before
    public void open() throws Exception {
        media = HttpServer.create(new InetSocketAddress("localhost", 8731), 0);
        // Any path ending in .m3u is answered from the m3u field, so a test can change it before a
        // refresh; every other path is read from the stubs/media directory.
        media.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".m3u") ? m3u.getBytes("UTF-8") : Files.readAllBytes(new File("stubs/media" + path).toPath());
            // The length is sent before the body, so the whole body is built first.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        media.start();
        radio = new ShoutcastServer(8000, "Morning Show");
        // Assets are read through descriptors; the host names each by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The key is the same asset@offset string the transform produces, so the shadows recognise
        // morning.wav when the page opens it through its descriptor.
        DataSource morning = DataSource.toDataSource("asset@" + app.getAssets().openFd("Audio59057/morning.wav").getStartOffset());
        // Without registered media info the shadow player cannot prepare a source; the two numbers
        // are the duration (1000 ms) and the preparation delay (0).
        ShadowMediaPlayer.addMediaInfo(morning, new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + "outro.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaMetadataRetriever.addMetadata(morning, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Larks");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Created before the page is built so that the page's binds during setup reach the
        // services' binders.
        host = new AppHost(app);
        Intent intent = DashboardTest.choose(DashboardTest.start(), Audio59057.class);
        page = Robolectric.buildActivity(Audio59057.class, intent).setup().get();
        // Gives the page time to load its playlist and bind, after which the first test expects
        // four rows.
        host.run(1000);
    }

    @After
    public void close() {
        media.stop(0);
        radio.stop();
    }

    private String rowTitle(int index) {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        // Measuring and laying out a tall list makes RecyclerView create the holders that
        // findViewHolderForAdapterPosition returns.
        list.measure(1000, 5000);
        list.layout(0, 0, 1000, 5000);
        return ((TextView) list.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.title_text)).getText().toString();
    }

    private void choose(int group, int index) throws Exception {
        // The page's context-menu handler dispatches on the group id and uses the item id as the
        // row index, so a bare menu item with those two ids reaches the same code as a long press.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        page.onContextItemSelected(item);
        host.run(500);
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheTracksAndPlaysTheTappedOne() throws Exception {
        // Rows 0 to 3 in the order the page builds them: the asset track first, then the m3u
        // entry, then the other two entries.
        assertEquals(Arrays.asList("Morning", "Opening", "Outro", "Mivorio Radio"),
                Arrays.asList(rowTitle(0), rowTitle(1), rowTitle(2), rowTitle(3)));
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        host.run(500);
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Outro", service.getCurrentItem().title);
        assertTrue(com.flurry.android.a.log.contains("page_view {activity_type=Audio, package_name=net.mivorio.dev445584.app453630}"));

        // Up goes back to the launcher.
        page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Up starts the launcher explicitly and finishes this page.
        assertEquals(Dashboard.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void shuffleAndRepeatCycleAndPersist() throws Exception {
        page.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.indicator_repeat).performClick();
        // Repeat moves one mode per click; two clicks from the initial state reach all tracks, and
        // a third turns it off.
        page.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
        page.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // A second page built without the launcher intent finds shuffle still on, so its first
        // click turns it off, which shows the setting outlived the first page.
        Audio59057 again = Robolectric.buildActivity(Audio59057.class).setup().get();
        host.run(500);
        again.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTrackInfoOfAnAssetAndOfTheLiveStream() throws Exception {
        choose(6, 0);
        assertEquals("Morning", dialogText(R.id.title_text));
        assertEquals("The Larks", dialogText(R.id.artist_text));

        // Android prepares a managed dialog on each show, Robolectric only when it creates it.
        page.removeDialog(2);
        choose(6, 3);
        // The live title comes from the ShoutcastServer started in open().
        assertTrue(dialogText(R.id.title_text).endsWith("Morning Show"));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("The stream is online"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
    }

    @Test
    public void anUnreadableAssetShowsAnError() throws Exception {
        // Builds a one-entry playlist naming an asset that does not exist and installs it through
        // the page's manager; the broadcast below makes the page take it up.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio59057/playlist_453630_445584_59057";
        expander.expand(new String[] {"missing.wav"}, new String[] {"Missing"}, new String[] {""}, new String[] {"file"});
        Audio59057_PlaylistManager.setCurrentPlaylist(expander.build());
        app.sendBroadcast(new Intent("net.mivorio.dev445584.app453630.Audio59057.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        host.run(200);
        choose(6, 0);
        // On this page the unreadable asset ends in a toast, not a dialog.
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsATrackAsRingtoneAndSharesIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(1, 0);
        // Group 1 on row 0 sets the ringtone; the test checks only that a default ringtone URI now
        // exists.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Group 4 on row 0 shares: the started activity is a plain ACTION_SEND whose text names
        // the track.
        choose(4, 0);
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Morning"));
    }

    @Test
    public void cachesATrackAndDeletesIt() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Group 12 on row 2 asks the cache service to download outro.wav; the extra run gives the
        // download time to finish.
        choose(12, 2);
        host.run(1000);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getType(MEDIA + "outro.wav"));
        File file = new File(cache.getPath(MEDIA + "outro.wav"));
        assertTrue(file.exists());

        // Group 19 on the same row deletes the cached copy.
        choose(19, 2);
        host.run(500);
        assertFalse(file.exists());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        // intro.mp3 can only be prepared once it has media info, so it is registered here, where
        // it is played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + "intro.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        // Called for its layout side effect, so the holder for row 1 exists before the click.
        rowTitle(1);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run(500);
        // The served m3u gains an entry; the refresh has to fetch it again for Encore to appear at
        // row 2.
        m3u += "#EXTINF:180,Encore\nencore.mp3\n";
        page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.run(1000);
        assertEquals("Encore", rowTitle(2));
        // The track that plays stays the current one in the new list.
        assertEquals("Opening", host.service(AudioService.class).getPlaylist().getCurrentItem().title);
    }
}
