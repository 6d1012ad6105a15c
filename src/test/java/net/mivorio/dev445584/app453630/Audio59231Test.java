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

/** Audio59231, written around its manager and helpers, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio59231Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShoutcastServer radio;
    private AppHost host;
    private Audio59231 page;

    @Before
    public void open() throws Exception {
        radio = new ShoutcastServer(8000, "Night Show");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource night = DataSource.toDataSource("asset@" + app.getAssets().openFd("Audio59231/night.wav").getStartOffset());
        ShadowMediaPlayer.addMediaInfo(night, new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaMetadataRetriever.addMetadata(night, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Owls");
        host = new AppHost(app);
        page = Robolectric.buildActivity(Audio59231.class, DashboardTest.choose(DashboardTest.start(), Audio59231.class)).setup().get();
        host.run(1000);
    }

    @After
    public void close() {
        radio.stop();
    }

    private String trackInfo(int index, int id) throws Exception {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        page.onContextItemSelected(item);
        host.run(500);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void listsItsTracksPlaysOneAndShowsTrackInfo() throws Exception {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        list.measure(1000, 5000);
        list.layout(0, 0, 1000, 5000);
        assertEquals("Mivorio Radio", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.title_text)).getText());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.run(500);
        assertTrue(host.service(AudioService.class).isPlaying());
        assertEquals("Night", host.service(AudioService.class).getCurrentItem().title);

        assertEquals("The Owls", trackInfo(0, R.id.artist_text));
        page.removeDialog(2);
        assertTrue(trackInfo(1, R.id.shoutcast_text).startsWith("The stream is online"));
    }

    @Test
    public void aFailedStreamShowsItsTitleAndIsNotAskedAgain() throws Exception {
        radio.stop();
        assertEquals("Mivorio Radio", trackInfo(1, R.id.title_text));
        page.removeDialog(2);
        radio = new ShoutcastServer(8000, "Night Show");
        assertEquals("", trackInfo(1, R.id.shoutcast_text));
        assertEquals("http://localhost:8000/;", page.lastBadHtml);
    }
}
