/*
 * Opens each listed Audio page from the launcher and checks the behaviour they share. check()
 * primes the shadow player and metadata retriever for the page's asset, opens the page, requires
 * every registered receiver to be not exported, plays the first of the two rows, and reads the
 * track-info dialog for the asset and for the stream. Some pages also get unreadableAsset, which
 * installs a one-entry playlist of a missing asset through the page's own manager, or
 * failedStream, which asks for stream info while the radio server is down. Each test gets a new
 * AppHost and a radio server on a fixed port that stop() releases.
 */
package net.mivorio.dev445584.app453630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import shoutcast.ShoutcastServer;

import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The pages 59111 .. 59312, each opened from the launcher: it lists, plays and shows track info through its helpers. */
@RunWith(RobolectricTestRunner.class)
public class AudioPagesTest {
    /**
     * What each failedStream test expects the page to have recorded as the address it failed to
     * read.
     */
    private static final String STREAM = "http://localhost:8000/;";
    private final Application app = RuntimeEnvironment.getApplication();
    private ShoutcastServer radio;
    private AppHost host;

    @Before
    public void start() throws Exception {
        // On a fixed port, so stop() has to release it before the next test's start().
        radio = new ShoutcastServer(8000, "Night Show");
        // Asset descriptors become asset@offset strings, the keys under which check() registers
        // media info.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Created before any page opens so the pages' binds reach AudioService and
        // AudioCacheService.
        host = new AppHost(app);
    }

    @After
    public void stop() {
        radio.stop();
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void trackInfo(Activity page, int index) throws Exception {
        RoboMenuItem item = new RoboMenuItem(index);
        // Group 6 is the track-info action and the item id is the row index, as in Audio59057Test.
        item.setGroupId(6);
        page.onContextItemSelected(item);
        host.run(500);
    }

    private Activity open(Class<? extends Activity> type) throws Exception {
        // Opened with the intent the launcher builds; the one-second run lets the page load its
        // list and bind.
        Activity page = Robolectric.buildActivity(type, DashboardTest.choose(DashboardTest.start(), type)).setup().get();
        host.run(1000);
        return page;
    }

    /**
     * Its receivers take this app's broadcasts alone; its asset track and the live stream are listed; a tap
     * plays the first; both show their info.
     */
    private void check(Class<? extends Activity> type, String asset, String title) throws Exception {
        // Uses the same key format as the descriptor transform in start(), so the shadows match
        // the source the page opens.
        DataSource tune = DataSource.toDataSource("asset@" + app.getAssets().openFd(asset).getStartOffset());
        ShadowMediaPlayer.addMediaInfo(tune, new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaMetadataRetriever.addMetadata(tune, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Larks");
        ShadowMediaMetadataRetriever.addMetadata(tune, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Activity page = open(type);
        // Covers every receiver registered so far by pages or services; the mask allows other
        // flags to be set too.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
        }

        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        list.measure(1000, 5000);
        list.layout(0, 0, 1000, 5000);
        // Exactly two rows: the asset track and the stream.
        assertEquals(2, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.run(500);
        assertTrue(host.service(AudioService.class).isPlaying());
        assertEquals(title, host.service(AudioService.class).getCurrentItem().title);

        trackInfo(page, 0);
        assertEquals(title, dialogText(R.id.title_text));
        assertEquals("The Larks", dialogText(R.id.artist_text));
        assertEquals("1999", dialogText(R.id.year_text));
        // Removing dialog 2 makes the next show build it afresh for the stream, rather than reuse
        // the asset's contents.
        page.removeDialog(2);
        trackInfo(page, 1);
        assertTrue(dialogText(R.id.title_text).endsWith("Night Show"));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("The stream is online"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
    }

    /** An asset that can't be read still shows its entry's title and description, and no error. */
    private void unreadableAsset(Class<? extends Activity> type, Consumer<Playlist> load) throws Exception {
        Activity page = open(type);
        String name = type.getSimpleName();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // Derived from the class name: for Audio59114, substring(5) drops the first five
        // characters, giving Audio59114/playlist_453630_445584_59114.
        expander.path = name + "/playlist_453630_445584_" + name.substring(5);
        // Parallel one-element arrays; the dialog below shows the second as the title and the
        // third as the description.
        expander.expand(new String[] {"missing.wav"}, new String[] {"Missing"}, new String[] {"Gone"}, new String[] {"file"});
        // load is the page's own manager setter, whose name differs between pages.
        load.accept(expander.build());
        // The action is built from the page's class name, so it matches that page's manager.
        app.sendBroadcast(new Intent(type.getName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        host.run(200);
        load.accept(null); // the manager's playlist is process-wide: leave none for later tests
        trackInfo(page, 0);
        assertEquals("Missing", dialogText(R.id.title_text));
        assertEquals("Gone", dialogText(R.id.description_text));
        // Unlike Audio59057, these pages may show no toast at all for it.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** A stream whose server is gone shows its entry alone, and is not asked again once the server is back. */
    private Activity failedStream(Class<? extends Activity> type) throws Exception {
        Activity page = open(type);
        // With the server stopped, the first info request fails and the dialog shows only the
        // entry's title.
        radio.stop();
        trackInfo(page, 1);
        assertEquals("Mivorio Radio", dialogText(R.id.title_text));
        page.removeDialog(2);
        // Restarted on the same port so that a new request could succeed; an empty Shoutcast text
        // shows that none was made.
        radio = new ShoutcastServer(8000, "Night Show");
        trackInfo(page, 1);
        assertEquals("", dialogText(R.id.shoutcast_text));
        return page;
    }

    @Test
    public void audio59111() throws Exception {
        check(Audio59111.class, "Audio59111/evening.wav", "Evening");
    }

    @Test
    public void audio59114() throws Exception {
        check(Audio59114.class, "Audio59114/chime.wav", "Chime");
    }

    @Test
    public void audio59114UnreadableAsset() throws Exception {
        unreadableAsset(Audio59114.class, Audio59114_PlaylistManager::setLoadedPlaylist);
    }

    @Test
    public void audio59168() throws Exception {
        check(Audio59168.class, "Audio59168/rain.wav", "Rain");
    }

    @Test
    public void audio59172() throws Exception {
        check(Audio59172.class, "Audio59172/bells.wav", "Bells");
    }

    @Test
    public void audio59231() throws Exception {
        check(Audio59231.class, "Audio59231/night.wav", "Night");
    }

    @Test
    public void audio59231FailedStream() throws Exception {
        // The page is cast back to read the field in which it keeps the failed address.
        assertEquals(STREAM, ((Audio59231) failedStream(Audio59231.class)).lastBadHtml);
    }

    @Test
    public void audio59232() throws Exception {
        check(Audio59232.class, "Audio59232/waves.wav", "Waves");
    }

    @Test
    public void audio59233() throws Exception {
        check(Audio59233.class, "Audio59233/drums.wav", "Drums");
    }

    @Test
    public void audio59278() throws Exception {
        check(Audio59278.class, "Audio59278/chime.wav", "Chime");
    }

    @Test
    public void audio59280() throws Exception {
        check(Audio59280.class, "Audio59280/bell.wav", "Bell");
    }

    @Test
    public void audio59280UnreadableAsset() throws Exception {
        unreadableAsset(Audio59280.class, Audio59280_PlaylistManager::setLoadedPlaylist);
    }

    @Test
    public void audio59283() throws Exception {
        check(Audio59283.class, "Audio59283/drum.wav", "Drum");
    }

    @Test
    public void audio59285() throws Exception {
        check(Audio59285.class, "Audio59285/birdsong.wav", "Birdsong");
    }

    @Test
    public void audio59286() throws Exception {
        check(Audio59286.class, "Audio59286/harbour.wav", "Harbour");
    }

    @Test
    public void audio59306() throws Exception {
        check(Audio59306.class, "Audio59306/forest.wav", "Forest");
    }

    @Test
    public void audio59306FailedStream() throws Exception {
        // This page keeps the failed address under a different field name than the others.
        assertEquals(STREAM, ((Audio59306) failedStream(Audio59306.class)).lastMetadataHtml);
    }

    @Test
    public void audio59308() throws Exception {
        check(Audio59308.class, "Audio59308/river.wav", "River");
    }

    @Test
    public void audio59308FailedStream() throws Exception {
        assertEquals(STREAM, ((Audio59308) failedStream(Audio59308.class)).lastBadHtml);
    }

    @Test
    public void audio59309() throws Exception {
        check(Audio59309.class, "Audio59309/crickets.wav", "Crickets");
    }

    @Test
    public void audio59310() throws Exception {
        check(Audio59310.class, "Audio59310/dawn.wav", "Dawn");
    }

    @Test
    public void audio59310FailedStream() throws Exception {
        assertEquals(STREAM, ((Audio59310) failedStream(Audio59310.class)).lastBadHtml);
    }

    @Test
    public void audio59311() throws Exception {
        check(Audio59311.class, "Audio59311/noon.wav", "Noon");
    }

    @Test
    public void audio59311UnreadableAsset() throws Exception {
        unreadableAsset(Audio59311.class, Audio59311_PlaylistManager::setCurrentPlaylist);
    }

    @Test
    public void audio59312() throws Exception {
        check(Audio59312.class, "Audio59312/evening.wav", "Evening");
    }

    @Test
    public void audio59312FailedStream() throws Exception {
        assertEquals(STREAM, ((Audio59312) failedStream(Audio59312.class)).lastBadHtml);
    }
}
