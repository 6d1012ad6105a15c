/*
 * Soundboard audio service that maps intent actions onto playback calls inherited from
 * AudioService. onStartCommand dispatches on the action string, and each path returns
 * START_NOT_STICKY. When the player finishes preparing, onPrepared marks the state Playing and
 * refreshes the notification with the track title. Starting a sound that is already playing first
 * seeks back to zero, then hands the intent to the base play. The hooks for pause, stop,
 * completion, reset, track change and source change do nothing here.
 */
package net.mivorio.dev445584.app453630;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    private static final String ACTION_PLAY = "net.mivorio.dev445584.app453630.soundboard.action.PLAY";
    private static final String ACTION_PAUSE = "net.mivorio.dev445584.app453630.soundboard.action.PAUSE";
    private static final String ACTION_STOP = "net.mivorio.dev445584.app453630.soundboard.action.STOP";
    private static final String ACTION_REWIND = "net.mivorio.dev445584.app453630.soundboard.action.REWIND";
    private static final String ACTION_SKIP = "net.mivorio.dev445584.app453630.soundboard.action.SKIP";

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind call gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    final int getNotificationId() {
        return 1;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        // The text is the title followed by the localized playing string in parentheses. For
        // example, title "Bell" gives "Bell (<playing text>)".
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")"); //$NON-NLS-1$
        updateNotification();
    }

    @Override
    protected final void onPlaybackStopped() {

    }

    @Override
    public final String getPlayAction() {
        return ACTION_PLAY;
    }

    @Override
    public final String getPauseAction() {
        return ACTION_PAUSE;
    }

    @Override
    public final String getStopAction() {
        return ACTION_STOP;
    }

    @Override
    public final String getSkipAction() {
        return ACTION_SKIP;
    }

    @Override
    public final String getRewindAction() {
        return ACTION_REWIND;
    }

    @Override
    protected final void onTrackChanged(String id, long position) {

    }

    @Override
    protected final void onSourceChanged(String source) {

    }

    @Override
    protected final void onPlaybackPaused() {

    }

    @Override
    protected final void onPlaybackCompleted() {

    }

    @Override
    protected final void onPlaybackReset() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and the service still returns START_NOT_STICKY.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause(true);
            } else if (ACTION_SKIP.equals(action)) {
                skip();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_REWIND.equals(action)) {
                rewind();
            } else if ("net.mivorio.dev445584.app453630.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("net.mivorio.dev445584.app453630.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("net.mivorio.dev445584.app453630.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // If the process is killed, the system does not recreate the service until a new start
        // command arrives.
        return START_NOT_STICKY;
    }

    @Override
    final int getStartMode() {
        return START_NOT_STICKY;
    }

    @Override
    final void syncState() {
        // Focus is requested only when not already held. If the helper is null or the request
        // fails, audioFocus keeps its previous value.
        if (audioFocus != AudioFocus.Focused) {
            if (audioFocusHelper != null && audioFocusHelper.requestFocus(3)) {
                audioFocus = AudioFocus.Focused;
            }
        }
    }

    @Override
    final void play(Intent intent) {
        // Pressing a sound that is already playing restarts it from position 0 before the base
        // play runs. A player without SEEK_TO support skips the seek.
        if (playbackState == PlaybackState.Playing) {
            // Always seek to the start for soundboard sounds.
            if ((player != null) && (player.supports(AudioPlayer.Capability.SEEK_TO))) {
                player.seekTo(0);
            }
        }
        super.play(intent);
    }
}
