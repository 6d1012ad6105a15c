/*
 * Drives the audio, soundboard and ringtone services under Robolectric and checks them mostly
 * through the broadcasts they send. Playback tests bind or start a service, send it action intents
 * with send, and idle the main looper so prepare and completion callbacks run. They then read the
 * state sequence with states, which also empties the broadcast list so each check sees only new
 * states. The ringtone tests instead start SetRingtoneService against the shadow content resolver,
 * capture what it writes into media-store row 1, and poll for its single answer broadcast.
 */
package net.mivorio.dev445584.app453630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * JUnit builds a new instance for each test, so each test registers both tracks with the
     * shadow player again: each is 1000 ms long and prepares with no delay.
     */
    private final AudioItem a = track("http://media.test/a.mp3");
    private final AudioItem b = track("http://media.test/b.mp3");
    private final Playlist playlist = new Playlist("test", "Test", Arrays.asList(a, b));
    private ServiceController<? extends AudioService> controller;
    private AudioService service;
    /**
     * Grows by one per command, so every startCommand call gets its own start id.
     */
    private int startId;
    /**
     * Content URI of external audio row 1, where setSound expects the first insert to land.
     */
    private static final Uri ROW = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);

    private static AudioItem track(String url) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return new AudioItem(url, url.substring(url.lastIndexOf('/') + 1), "", AudioItem.TrackType.FILE);
    }

    /** Creates the service and binds to it as the pages do, handing it the playlist. */
    private void bind(Class<? extends AudioService> type) {
        controller = Robolectric.buildService(type).create();
        // controller is wildcard-typed, so the service reached through the binder is cast to
        // AudioService, and the playlist is set before any command is sent.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(new Intent())).service.get();
        service.setPlaylist(playlist);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action);
        // A negative index leaves the extra out, which the tests use for commands that act on the
        // current track.
        if (trackIndex >= 0) {
            intent.putExtra("net.mivorio.dev445584.app453630.extra.TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        // Idling after each command lets work the service posted to the main looper, such as
        // prepare callbacks, run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The STATE extras broadcast since the last call. */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        List<Intent> sent = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (Intent intent : sent) {
            if ("net.mivorio.dev445584.app453630.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                states.add(intent.getStringExtra("net.mivorio.dev445584.app453630.extra.STATE"));
            }
        }
        // Clearing the shadow's list means the next call returns only later broadcasts. It also
        // drops non-state broadcasts, so a test that needs one must read it before calling this.
        sent.clear();
        return states;
    }

    @Test
    public void playsTheTwoTrackPlaylistThroughItsActions() {
        bind(AudioService.class);
        send(service.getPlayAction(), 0);
        // Index 0 prepares track a, and with no preparation delay both states arrive within one
        // idle.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(a, service.getCurrentItem());
        assertTrue(service.isPrepared());

        send(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("Paused"), states());

        // A finished track is followed by the next one.
        send(service.getPlayAction(), -1);
        // 1000 ms is the full length of track a, so completion fires and the service moves on to
        // b.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Playing comes from resuming a, then Preparing and Playing come from b.
        assertEquals(Arrays.asList("Playing", "Preparing", "Playing"), states());
        assertEquals(b, service.getCurrentItem());

        // Next past the last track stops with repeat off, and wraps with repeat all.
        send(service.getNextAction(), -1);
        assertEquals(Arrays.asList("Stopped"), states());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Index 1 starts b again, and Next from the last index then wraps to 0, giving two
        // Preparing and Playing pairs.
        send(service.getPlayAction(), 1);
        send(service.getNextAction(), -1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states());
        assertEquals(0, playlist.getCurrentIndex());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aTrackThatFailsToPrepareStopsWithAnError() {
        // Registered before bind, so the shadow player throws IOException when b's source is set.
        ShadowMediaPlayer.addException(DataSource.toDataSource(b.url), new IOException("unreadable"));
        bind(AudioService.class);
        send(service.getPlayAction(), 1);
        // Read before states() clears the list. The error is expected as the last broadcast, after
        // the Stopped state.
        List<Intent> sent = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent error = sent.get(sent.size() - 1);
        assertEquals(Arrays.asList("Preparing", "Stopped"), states());
        assertEquals("net.mivorio.dev445584.app453630.broadcast.ERROR", error.getAction());
        assertEquals("Unable to play b.mp3", error.getStringExtra("net.mivorio.dev445584.app453630.extra.ERROR_MESSAGE"));
    }

    @Test
    public void theSoundboardReplaysAPlayingSoundFromTheStart() {
        bind(SoundboardService.class);
        send(service.getPlayAction(), 0);
        // The sound is 1000 ms long, so at 400 ms it is still playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(400, service.getPosition());
        // A second play of the same index restarts the sound rather than being ignored.
        send(service.getPlayAction(), 0);
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());
    }

    @Test
    public void theSoundboardResumesAPausedUrl() {
        // Started without binding, so no playlist is set and the sound comes only from the URL
        // action's data URI.
        controller = Robolectric.buildService(SoundboardService.class).create();
        service = controller.get();
        controller.withIntent(new Intent("net.mivorio.dev445584.app453630.soundboard.action.URL", Uri.parse(a.url)))
                .startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
        send(service.getPauseAction(), -1);
        // The resume action brings the paused URL back to Playing without a new Preparing.
        send("net.mivorio.dev445584.app453630.soundboard.action.PLAY_IF_PAUSED", -1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
    }

    /**
     * Replaced on each setSound call, so assertions read the most recent call's stream and
     * resolver.
     */
    private ByteArrayOutputStream copy;
    private ShadowContentResolver store;

    /** The media store is the host's: its first insert becomes row 1 and takes the copy. */
    private Intent setSound(AudioItem item) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.AUDIO_FOLDER", "");
        // TYPE_RINGTONE is also the type whose default URI setsAnAssetAsRingtoneButNotALiveStream
        // checks.
        intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        ServiceController<SetRingtoneService> ringtone = Robolectric.buildService(SetRingtoneService.class, intent).create();
        store = shadowOf(ringtone.get().getContentResolver());
        copy = new ByteArrayOutputStream();
        // Registered before startCommand, so bytes the service writes to row 1 land in copy.
        store.registerOutputStream(ROW, copy);
        ringtone.startCommand(0, 1);
        List<Intent> sent = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The answer can arrive after startCommand returns, so this polls up to 500 times at 10
        // ms, about 5 seconds. If nothing came, remove(0) throws.
        for (int i = 0; i < 500 && sent.isEmpty(); i++) {
            Thread.sleep(10);
        }
        // Removing the answer leaves the list empty, so the next setSound call waits for its own
        // broadcast.
        return sent.remove(0);
    }

    @Test
    public void setsAnAssetAsRingtoneButNotALiveStream() throws InterruptedException {
        Intent answer = setSound(new AudioItem("tone.wav", "Tone", "", AudioItem.TrackType.FILE));
        assertEquals("net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_SET", answer.getAction());
        assertEquals(844, copy.size());
        // The first insert's RELATIVE_PATH places the copy under Ringtones.
        assertEquals("Ringtones", store.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // Success also makes row 1 the default ringtone.
        assertEquals(ROW, RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE));

        // A STREAM item is refused with ERROR instead of being copied.
        answer = setSound(new AudioItem("http://media.test/live", "Live", "", AudioItem.TrackType.STREAM));
        assertEquals("net.mivorio.dev445584.app453630.SetRingtoneService.ERROR", answer.getAction());
    }

    @Test
    public void setsARemoteTrackAsRingtone() throws Exception {
        byte[] tune = "RIFF a remote tune of our own".getBytes();
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/outro.wav", exchange -> {
            exchange.sendResponseHeaders(200, tune.length);
            exchange.getResponseBody().write(tune);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/outro.wav";
            Intent answer = setSound(new AudioItem(url, "Outro", "", AudioItem.TrackType.FILE));
            assertEquals("net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_SET", answer.getAction());
            // The downloaded body is copied byte for byte, so the sizes match.
            assertEquals(tune.length, copy.size());

            // A track that can't be read leaves no media-store row behind.
            answer = setSound(new AudioItem(url.replace("outro", "missing"), "Missing", "", AudioItem.TrackType.FILE));
            assertEquals("net.mivorio.dev445584.app453630.SetRingtoneService.ERROR", answer.getAction());
            assertEquals(1, store.getDeletedUris().size());
        } finally {
            // Stopping in finally with no delay keeps a failed assertion from leaving the server
            // running.
            server.stop(0);
        }
    }
}
