package net.mivorio.dev445584.app453630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import shoutcast.ShoutcastServer;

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

/** Audio59310 opened from the launcher, with the Shoutcast server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class Audio59310Test {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static void choose(Audio59310 page, AppHost host, int group, int index) throws Exception {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        page.onContextItemSelected(item);
        host.run(500);
    }

    @Test
    public void playsATrackAndShowsTrackInfo() throws Exception {
        ShoutcastServer radio = new ShoutcastServer(8000, "Dawn Show");
        try {
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
            DataSource dawn = DataSource.toDataSource("asset@" + app.getAssets().openFd("Audio59310/dawn.wav").getStartOffset());
            ShadowMediaPlayer.addMediaInfo(dawn, new ShadowMediaPlayer.MediaInfo(1000, 0));
            ShadowMediaMetadataRetriever.addMetadata(dawn, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Robins");
            AppHost host = new AppHost(app);
            Audio59310 page = Robolectric.buildActivity(Audio59310.class,
                    DashboardTest.choose(DashboardTest.start(), Audio59310.class)).setup().get();
            host.run(1000);

            RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
            list.measure(1000, 5000);
            list.layout(0, 0, 1000, 5000);
            assertEquals(2, list.getAdapter().getItemCount());
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            host.run(500);
            AudioService service = host.service(AudioService.class);
            assertTrue(service.isPlaying());
            assertEquals("Dawn", service.getCurrentItem().title);

            choose(page, host, 6, 0);
            assertEquals("The Robins", dialogText(R.id.artist_text));
            page.removeDialog(2);
            choose(page, host, 6, 1);
            assertTrue(dialogText(R.id.title_text).endsWith("Dawn Show"));
            assertTrue(dialogText(R.id.shoutcast_text).startsWith("The stream is online"));

            // A stream whose server is gone shows its entry alone, and is not asked again.
            radio.stop();
            page.removeDialog(2);
            choose(page, host, 6, 1);
            assertEquals("Mivorio Radio", dialogText(R.id.title_text));
            assertEquals("http://localhost:8000/;", page.lastBadHtml);
        } finally {
            radio.stop();
        }
    }
}
