package net.mivorio.dev445584.app453630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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

/** The pages 59111 .. 59309, each opened from the launcher: it lists, plays and shows track info through its helpers. */
@RunWith(RobolectricTestRunner.class)
public class AudioPagesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShoutcastServer radio;
    private AppHost host;

    @Before
    public void start() throws Exception {
        radio = new ShoutcastServer(8000, "Night Show");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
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
        item.setGroupId(6);
        page.onContextItemSelected(item);
        host.run(500);
    }

    /** Its asset track and the live stream are listed; a tap plays the first; both show their info. */
    private void check(Class<? extends Activity> type, String asset, String title) throws Exception {
        DataSource tune = DataSource.toDataSource("asset@" + app.getAssets().openFd(asset).getStartOffset());
        ShadowMediaPlayer.addMediaInfo(tune, new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaMetadataRetriever.addMetadata(tune, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Larks");
        Activity page = Robolectric.buildActivity(type, DashboardTest.choose(DashboardTest.start(), type)).setup().get();
        host.run(1000);

        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        list.measure(1000, 5000);
        list.layout(0, 0, 1000, 5000);
        assertEquals(2, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.run(500);
        assertTrue(host.service(AudioService.class).isPlaying());
        assertEquals(title, host.service(AudioService.class).getCurrentItem().title);

        trackInfo(page, 0);
        assertEquals(title, dialogText(R.id.title_text));
        assertEquals("The Larks", dialogText(R.id.artist_text));
        trackInfo(page, 1);
        assertTrue(dialogText(R.id.title_text).endsWith("Night Show"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
    }

    @Test
    public void audio59111() throws Exception {
        check(Audio59111.class, "Audio59111/evening.wav", "Evening");
    }

    @Test
    public void audio59168() throws Exception {
        check(Audio59168.class, "Audio59168/rain.wav", "Rain");
    }

    @Test
    public void audio59232() throws Exception {
        check(Audio59232.class, "Audio59232/waves.wav", "Waves");
    }

    @Test
    public void audio59285() throws Exception {
        check(Audio59285.class, "Audio59285/birdsong.wav", "Birdsong");
    }

    @Test
    public void audio59309() throws Exception {
        check(Audio59309.class, "Audio59309/crickets.wav", "Crickets");
    }
}
