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

/** Audio59308 opened from the launcher; its track info goes through its named helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio59308Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShoutcastServer radio;
    private AppHost host;
    private Audio59308 page;

    @Before
    public void open() throws Exception {
        radio = new ShoutcastServer(8000, "River Show");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource river = DataSource.toDataSource("asset@" + app.getAssets().openFd("Audio59308/river.wav").getStartOffset());
        ShadowMediaPlayer.addMediaInfo(river, new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaMetadataRetriever.addMetadata(river, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Otters");
        host = new AppHost(app);
        page = Robolectric.buildActivity(Audio59308.class, DashboardTest.choose(DashboardTest.start(), Audio59308.class)).setup().get();
        host.run(1000);
    }

    @After
    public void close() {
        radio.stop();
    }

    private void trackInfo(int index) throws Exception {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        page.onContextItemSelected(item);
        host.run(500);
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void playsATrackAndShowsItsInfo() throws Exception {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        list.measure(1000, 5000);
        list.layout(0, 0, 1000, 5000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.run(500);
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("River", service.getCurrentItem().title);

        trackInfo(0);
        assertEquals("The Otters", dialogText(R.id.artist_text));
        page.removeDialog(2);
        trackInfo(1);
        assertTrue(dialogText(R.id.title_text).endsWith("River Show"));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("The stream is online"));
    }

    @Test
    public void aFailedStreamIsNotAskedAgain() throws Exception {
        radio.stop();
        trackInfo(1);
        assertEquals("Mivorio Radio", dialogText(R.id.title_text));
        assertEquals("http://localhost:8000/;", page.lastBadHtml);
        page.removeDialog(2);
        radio = new ShoutcastServer(8000, "River Show");
        trackInfo(1);
        assertEquals("", dialogText(R.id.shoutcast_text));
    }
}
