package net.mivorio.dev445584.app453630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import shoutcast.ShoutcastServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio59114 opened from the launcher: its asset track and the live stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio59114Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShoutcastServer radio;
    private AppHost host;
    private Audio59114 page;

    @Before
    public void open() throws Exception {
        radio = new ShoutcastServer(8000, "Evening Show");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource chime = DataSource.toDataSource("asset@" + app.getAssets().openFd("Audio59114/chime.wav").getStartOffset());
        ShadowMediaPlayer.addMediaInfo(chime, new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
        host = new AppHost(app);
        page = Robolectric.buildActivity(Audio59114.class, DashboardTest.choose(DashboardTest.start(), Audio59114.class)).setup().get();
        host.run(500);
    }

    @After
    public void close() {
        radio.stop();
    }

    private String text(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void trackInfo(int index) throws Exception {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        page.onContextItemSelected(item);
        host.run(500);
    }

    @Test
    public void listsPlaysAndShowsTrackInfo() throws Exception {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        list.measure(1000, 5000);
        list.layout(0, 0, 1000, 5000);
        assertEquals(2, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.run(500);
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Chime", service.getCurrentItem().title);

        trackInfo(0);
        assertEquals("Chime", text(R.id.title_text));
        assertEquals("The Bells", text(R.id.artist_text));
        page.removeDialog(2);
        trackInfo(1);
        assertTrue(text(R.id.title_text).endsWith("Evening Show"));
        assertTrue(text(R.id.shoutcast_text).startsWith("The stream is online"));
    }

    /** Unlike Audio59057, an asset that can't be read shows the item's own info, not an error. */
    @Test
    public void anUnreadableAssetShowsTheItemsInfo() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio59114/playlist_453630_445584_59114";
        expander.expand(new String[] {"missing.wav"}, new String[] {"Missing"}, new String[] {"Gone"}, new String[] {"file"});
        Audio59114_PlaylistManager.setLoadedPlaylist(expander.build());
        app.sendBroadcast(new Intent("net.mivorio.dev445584.app453630.Audio59114.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        host.run(200);
        trackInfo(0);
        assertEquals("Missing", text(R.id.title_text));
        assertEquals("Gone", text(R.id.description_text));
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
