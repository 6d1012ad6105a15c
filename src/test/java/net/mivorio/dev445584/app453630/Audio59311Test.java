package net.mivorio.dev445584.app453630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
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

/** Audio59311 opened from the launcher, with the Shoutcast server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class Audio59311Test {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static void choose(Audio59311 page, AppHost host, int group, int index) throws Exception {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        page.onContextItemSelected(item);
        host.run(500);
    }

    @Test
    public void playsATrackAndShowsTrackInfo() throws Exception {
        ShoutcastServer radio = new ShoutcastServer(8000, "Noon Show");
        try {
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
            DataSource noon = DataSource.toDataSource("asset@" + app.getAssets().openFd("Audio59311/noon.wav").getStartOffset());
            ShadowMediaPlayer.addMediaInfo(noon, new ShadowMediaPlayer.MediaInfo(1000, 0));
            ShadowMediaMetadataRetriever.addMetadata(noon, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Larks");
            AppHost host = new AppHost(app);
            Audio59311 page = Robolectric.buildActivity(Audio59311.class,
                    DashboardTest.choose(DashboardTest.start(), Audio59311.class)).setup().get();
            host.run(1000);

            RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
            list.measure(1000, 5000);
            list.layout(0, 0, 1000, 5000);
            assertEquals(2, list.getAdapter().getItemCount());
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            host.run(500);
            AudioService service = host.service(AudioService.class);
            assertTrue(service.isPlaying());
            assertEquals("Noon", service.getCurrentItem().title);

            choose(page, host, 6, 0);
            assertEquals("The Larks", dialogText(R.id.artist_text));
            page.removeDialog(2);
            choose(page, host, 6, 1);
            assertTrue(dialogText(R.id.title_text).endsWith("Noon Show"));
            assertTrue(dialogText(R.id.shoutcast_text).startsWith("The stream is online"));


            // An asset that can't be read still shows its entry's title and description.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
            expander.path = "Audio59311/playlist_453630_445584_59311";
            expander.expand(new String[] {"missing.wav"}, new String[] {"Missing"}, new String[] {"Gone"}, new String[] {"file"});
            Audio59311_PlaylistManager.setCurrentPlaylist(expander.build());
            app.sendBroadcast(new Intent("net.mivorio.dev445584.app453630.Audio59311.PlaylistManager.broadcast.PLAYLIST_LOADED"));
            host.run(200);
            page.removeDialog(2);
            choose(page, host, 6, 0);
            assertEquals("Missing", dialogText(R.id.title_text));
            assertEquals("Gone", dialogText(R.id.description_text));
        } finally {
            radio.stop();
        }
    }
}
