/*
 * Exercises the interstitial shown before a dashboard page opens, using the dashboard helpers from
 * DashboardTest. The ad inventory, the audio receiver and pausedItem are static and outlive a
 * test, so noAdsLeft resets them after each one. Each page test checks through opened that the
 * page starts exactly once: the first call returns it and a second returns null. The last test
 * sends state broadcasts directly to check which pause the receiver records.
 */
package net.mivorio.dev445584.app453630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import net.adnetwork.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

/** The launcher's interstitial ad before a page opens, and the audio it pauses. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName page = new ComponentName(app, Audio59057.class);

    @After
    public void noAdsLeft() {
        InterstitialAd.setInventory(0);
        InterstitialHelperBase.unregisterAudioReceiver(app);
        InterstitialHelperBase.pausedItem = null;
    }

    private ComponentName opened(Dashboard dashboard) {
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        return started == null ? null : started.getComponent();
    }

    @Test
    public void aLoadedAdShowsFirstPausingTheTrackAndThePageOpensOnceItIsClosed() throws Exception {
        String url = "http://media.test/a.mp3";
        // 60000 ms keeps the track from finishing while the test runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioItem track = new AudioItem(url, "a.mp3", "", AudioItem.TrackType.FILE);
        AppHost host = new AppHost(app);
        AudioService audio = host.service(AudioService.class);
        audio.setPlaylist(new Playlist("test", "Test", Arrays.asList(track)));
        app.startService(new Intent(audio.getPlayAction(), null, app, AudioService.class));
        host.run(0);
        assertTrue(audio.isPlaying());

        // With one ad available, choosing the page shows the ad instead of starting the page, so
        // choose returns null.
        InterstitialAd.setInventory(1);
        Dashboard dashboard = DashboardTest.start();
        assertNull(DashboardTest.choose(dashboard, Audio59057.class));
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        host.run(0);
        assertTrue(audio.isPaused());

        // Its Close button.
        ((ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        assertEquals(page, opened(dashboard));
        // A second call finds nothing, so the page was started only once.
        assertNull(opened(dashboard));
        host.run(0);
        assertTrue(audio.isPlaying());
        // Playback resumes with the same track that was paused.
        assertEquals(track, audio.getCurrentItem());
    }

    @Test
    public void thePageOpensOnceWhenNoAdLoadsAndWhenTheNextAdIsDismissed() {
        Dashboard dashboard = DashboardTest.start();
        // No ad is loaded, so the page opens at once.
        assertEquals(page, DashboardTest.choose(dashboard, Audio59057.class).getComponent());
        assertNull(opened(dashboard));

        // Handled, the ad is loaded again; now the network has one.
        InterstitialAd.setInventory(1);
        // Idling lets the reload run now that one ad is available.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(DashboardTest.choose(dashboard, Audio59057.class));
        // Cancelling the dialog dismisses the ad, and the page opens once the looper runs.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, opened(dashboard));
        assertNull(opened(dashboard));
    }

    @Test
    public void onlyTheFirstPauseAfterItIsAwaitedIsRecorded() {
        // Registered directly, so broadcasts reach the receiver without going through an ad.
        InterstitialHelperBase.registerAudioReceiver(app);
        app.sendBroadcast(paused("before"));
        shadowOf(Looper.getMainLooper()).idle();
        // A pause sent while nothing awaits one is not recorded.
        assertNull(InterstitialHelperBase.pausedItem);

        InterstitialHelperBase.awaitingPausedItem = true;
        app.sendBroadcast(paused("first"));
        app.sendBroadcast(paused("second"));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first pause after awaitingPausedItem is set is kept; the second is ignored.
        assertEquals("first", InterstitialHelperBase.pausedItem.title);
    }

    private static Intent paused(String title) {
        Intent intent = new Intent(AudioService.ACTION_STATE_CHANGED);
        intent.putExtra(AudioService.EXTRA_STATE, "Paused");
        // The title, for example first for paused("first"), is what the test compares against
        // pausedItem.
        intent.putExtra(AudioService.EXTRA_CURRENT_ITEM, new AudioItem(title + ".mp3", title, "", AudioItem.TrackType.FILE));
        return intent;
    }
}
