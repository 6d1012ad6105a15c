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

/** Audio59172 opened from the launcher: its asset track and the live stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio59172Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShoutcastServer radio;
    private AppHost host;
    private Audio59172 page;

    @Before
    public void open() throws Exception {
        radio = new ShoutcastServer(8000, "Rainy Show");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource bells = DataSource.toDataSource("asset@" + app.getAssets().openFd("Audio59172/bells.wav").getStartOffset());
        ShadowMediaPlayer.addMediaInfo(bells, new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaMetadataRetriever.addMetadata(bells, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Ringers");
        ShadowMediaMetadataRetriever.addMetadata(bells, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        host = new AppHost(app);
        page = Robolectric.buildActivity(Audio59172.class, DashboardTest.choose(DashboardTest.start(), Audio59172.class)).setup().get();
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
        assertEquals("Bells", service.getCurrentItem().title);

        trackInfo(0);
        assertEquals("Bells", text(R.id.title_text));
        assertEquals("The Ringers", text(R.id.artist_text));
        assertEquals("1999", text(R.id.year_text));
        page.removeDialog(2);
        trackInfo(1);
        assertTrue(text(R.id.title_text).endsWith("Rainy Show"));
        assertTrue(text(R.id.shoutcast_text).startsWith("The stream is online"));
    }
}
