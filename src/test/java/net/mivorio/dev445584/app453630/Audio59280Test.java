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

/** Audio59280 opened from the launcher: its asset track and the live stream of the Shoutcast stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Audio59280Test {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void listsPlaysAndShowsTrackInfo() throws Exception {
        ShoutcastServer radio = new ShoutcastServer(8000, "Evening Show");
        try {
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
            DataSource bell = DataSource.toDataSource("asset@" + app.getAssets().openFd("Audio59280/bell.wav").getStartOffset());
            ShadowMediaPlayer.addMediaInfo(bell, new ShadowMediaPlayer.MediaInfo(1000, 0));
            ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Ringers");
            AppHost host = new AppHost(app);
            Intent intent = DashboardTest.choose(DashboardTest.start(), Audio59280.class);
            Audio59280 page = Robolectric.buildActivity(Audio59280.class, intent).setup().get();
            host.run(1000);

            RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
            list.measure(1000, 5000);
            list.layout(0, 0, 1000, 5000);
            assertEquals(2, list.getAdapter().getItemCount());
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            host.run(500);
            AudioService service = host.service(AudioService.class);
            assertTrue(service.isPlaying());
            assertEquals("Bell", service.getCurrentItem().title);

            RoboMenuItem info = new RoboMenuItem(0);
            info.setGroupId(6);
            page.onContextItemSelected(info);
            host.run(500);
            assertEquals("The Ringers", text(R.id.artist_text));

            page.removeDialog(2);
            info = new RoboMenuItem(1);
            info.setGroupId(6);
            page.onContextItemSelected(info);
            host.run(500);
            assertTrue(text(R.id.title_text).endsWith("Evening Show"));
            assertTrue(text(R.id.shoutcast_text).startsWith("The stream is online"));
        } finally {
            radio.stop();
        }
    }

    /** Unlike Audio59057, an asset that can't be opened still shows the track's title. */
    @Test
    public void anUnreadableAssetShowsTheTitle() throws Exception {
        AppHost host = new AppHost(app);
        Audio59280 page = Robolectric.buildActivity(Audio59280.class).setup().get();
        host.run(500);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio59280/playlist_453630_445584_59280";
        expander.expand(new String[] {"missing.wav"}, new String[] {"Missing"}, new String[] {""}, new String[] {"file"});
        Audio59280_PlaylistManager.setLoadedPlaylist(expander.build());
        app.sendBroadcast(new Intent("net.mivorio.dev445584.app453630.Audio59280.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        host.run(200);
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        page.onContextItemSelected(info);
        host.run(500);
        assertEquals("Missing", text(R.id.title_text));
    }
}
