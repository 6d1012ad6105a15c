package net.mivorio.dev445584.app453630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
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
import org.robolectric.shadows.util.DataSource;

/** Audio59233 opened from the launcher: its asset track and the live stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio59233Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShoutcastServer radio;
    private AppHost host;
    private Audio59233 page;

    @Before
    public void open() throws Exception {
        radio = new ShoutcastServer(8000, "Drum Show");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource drums = DataSource.toDataSource("asset@" + app.getAssets().openFd("Audio59233/drums.wav").getStartOffset());
        ShadowMediaPlayer.addMediaInfo(drums, new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaMetadataRetriever.addMetadata(drums, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Drummers");
        host = new AppHost(app);
        page = Robolectric.buildActivity(Audio59233.class, DashboardTest.choose(DashboardTest.start(), Audio59233.class)).setup().get();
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
        assertEquals("Drums", service.getCurrentItem().title);

        trackInfo(0);
        assertEquals("Drums", text(R.id.title_text));
        assertEquals("The Drummers", text(R.id.artist_text));
        page.removeDialog(2);
        trackInfo(1);
        assertTrue(text(R.id.title_text).endsWith("Drum Show"));
        assertTrue(text(R.id.shoutcast_text).startsWith("The stream is online"));
    }
}
