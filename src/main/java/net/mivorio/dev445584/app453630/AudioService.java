/*
 * Runs playback as both a started and a bound service. onStartCommand maps action strings to play,
 * pause, stop, skip, previous and rewind, while bound pages set the playlist and call methods
 * directly. Each track gets a fresh AudioPlayer: playItem releases the old one, requests focus,
 * enters Preparing and starts asynchronous preparation, and the player's onPrepared callback moves
 * the state to Playing and raises the foreground notification. Every state change goes through
 * setPlaybackState, which broadcasts it. Completion, errors and focus changes come back as
 * callbacks that advance, fail or pause, and stopping releases the player and calls stopSelf.
 */
package net.mivorio.dev445584.app453630;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the playlist handed over by the bound audio pages, one track at a time through an
 * AudioPlayer. Started with the actions named by getPlayAction() and its siblings, it plays,
 * pauses, stops, moves between tracks following the playlist's shuffle and repeat modes, holds
 * audio focus, shows a notification while playing and broadcasts every state change.
 */
public class AudioService extends Service implements AudioFocusCallback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from playItem until onPrepared. After stop() no player is held.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * NoFocusCanDuck keeps playing at DUCK_VOLUME; NoFocusNoDuck pauses through pause(false).
     */
    enum AudioFocus { NoFocusNoDuck, NoFocusCanDuck, Focused }

    static final String ACTION_STATE_CHANGED = "net.mivorio.dev445584.app453630.broadcast.STATE_CHANGED";
    static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev445584.app453630.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String ACTION_POSITION_CHANGED = "net.mivorio.dev445584.app453630.broadcast.POSITION_CHANGED";
    static final String ACTION_TRACK_CHANGED = "net.mivorio.dev445584.app453630.broadcast.TRACK_CHANGED";
    static final String ACTION_ERROR = "net.mivorio.dev445584.app453630.broadcast.ERROR";
    static final String EXTRA_STATE = "net.mivorio.dev445584.app453630.extra.STATE";
    static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev445584.app453630.extra.PLAYER_TYPE";
    static final String EXTRA_CURRENT_ITEM = "net.mivorio.dev445584.app453630.extra.CURRENT_ITEM";
    static final String EXTRA_TRACK_INDEX = "net.mivorio.dev445584.app453630.extra.TRACK_INDEX";
    static final String EXTRA_SEEK_POSITION = "net.mivorio.dev445584.app453630.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "net.mivorio.dev445584.app453630.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev445584.app453630.extra.ERROR_MESSAGE";
    private static final String CHANNEL_ID = "playback";
    /**
     * Volume for both channels while ducking; 1.0 is used otherwise.
     */
    private static final float DUCK_VOLUME = 0.1f;

    /** Where (ms) the next prepared track starts; the pages reset it to 0 on every hand-over. */
    public int startPosition;
    /**
     * Changed through setPlaybackState, which broadcasts each change.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    AudioFocusHelper audioFocusHelper;
    AudioPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /** Set by a pause for lost focus, so playback goes on when focus comes back. */
    private boolean autoPlay;
    /**
     * Kept from the last play intent that carried EXTRA_PLAYER_TYPE and echoed in every
     * STATE_CHANGED broadcast.
     */
    private int playerType;
    /**
     * Set in onPrepared. updateNotification shows whatever was set last, so a resume reuses the
     * earlier text.
     */
    private String notificationText;

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this, this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system receives a null intent; nothing is done then.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return getStartMode();
    }

    int getStartMode() {
        return START_STICKY;
    }

    int getNotificationId() {
        return 2;
    }

    public String getPlayAction() {
        return "net.mivorio.dev445584.app453630.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "net.mivorio.dev445584.app453630.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "net.mivorio.dev445584.app453630.audio.action.STOP";
    }

    public String getNextAction() {
        return "net.mivorio.dev445584.app453630.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "net.mivorio.dev445584.app453630.audio.action.PREVIOUS";
    }

    public String getRewindAction() {
        return "net.mivorio.dev445584.app453630.audio.action.REWIND";
    }

    /** Skipping is moving to the next track. */
    public String getSkipAction() {
        return getNextAction();
    }

    /**
     * Plays the playlist's track at the TRACK_INDEX extra (else its current track, else the first).
     * The track already loaded is resumed rather than prepared again.
     */
    void play(Intent intent) {
        // Keeps the previous type when the intent carries none.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (playlist == null || playlist.size() == 0) {
            // A sound played by its URL has no playlist: a paused one resumes.
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        // Without TRACK_INDEX the current index is used. An index that isValidIndex rejects
        // restarts from 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // True only when a player exists, playback is not stopped, and the requested index is
        // already current with the same track in it. Example: paused on index 2, a play with
        // TRACK_INDEX 2 resumes, while TRACK_INDEX 3 prepares track 3 from scratch.
        boolean loaded = playbackState != PlaybackState.Stopped && player != null
                && index == playlist.getCurrentIndex() && AudioItem.areSame(currentItem, playlist.getItem(index));
        // Set before playCurrent, which reads the current item.
        playlist.setCurrentIndex(index);
        if (!loaded) {
            playCurrent();
        } else if (playbackState != PlaybackState.Preparing) {
            resume();
        }
    }

    /** Plays the URL in the intent's data, outside the playlist. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            playItem(new AudioItem(url, url.substring(url.lastIndexOf('/') + 1), "", AudioItem.TrackType.FILE));
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    /** byUser is false for a pause forced by lost audio focus, which resumes on regaining it. */
    void pause(boolean byUser) {
        // Only Playing can be paused; in any other state this does nothing.
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            // A user pause clears autoPlay, so regaining focus does not restart playback.
            autoPlay = !byUser;
            setPlaybackState(PlaybackState.Paused);
            // false keeps the notification shown while leaving the foreground state.
            stopForeground(false);
            onPlaybackPaused();
        }
    }

    void stop() {
        // The player is released before Stopped is broadcast, so getPosition and getDuration
        // already return -1 to receivers. onPlaybackStopped then ends the service.
        releasePlayer();
        autoPlay = false;
        stopForeground(true);
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStopped();
    }

    /** To the next track in play order; past the last one (repeat off) playback stops. */
    void skip() {
        if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
            playCurrent();
        } else {
            stop();
        }
    }

    void previous() {
        // Unlike skip, this does not check the result of previous(). A track is prepared again
        // whenever the list is non-empty, and playCurrent stops if there is no current item.
        if (playlist != null && playlist.size() > 0) {
            playlist.previous();
            playCurrent();
        }
    }

    void rewind() {
        // Has effect only once the media is prepared with a known length (see seekTo).
        seekTo(0);
    }

    public void seekTo(int position) {
        // Dropped while preparing and for media without a positive duration, which is what
        // supports() checks.
        if (player != null && player.supports(AudioPlayer.Capability.SEEK_TO)) {
            player.seekTo(position);
        }
    }

    private void resume() {
        autoPlay = false;
        // Requests focus again, since a focus loss may have caused the pause, and sets the volume
        // before starting.
        syncState();
        player.start();
        setPlaybackState(PlaybackState.Playing);
        updateNotification();
    }

    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item != null) {
            playItem(item);
        } else {
            stop();
        }
    }

    private void playItem(AudioItem item) {
        // The previous track's player is released before the new one is made; onPlaybackReset then
        // broadcasts position 0.
        releasePlayer();
        onPlaybackReset();
        currentItem = item;
        // A pending focus resume belonged to the old track and is dropped.
        autoPlay = false;
        player = new AudioPlayer(this);
        // Focus is requested and the volume applied to the new player before preparation begins.
        syncState();
        setPlaybackState(PlaybackState.Preparing);
        onTrackChanged(item.url, startPosition);
        String folder = playlist != null ? playlist.folder : null;
        // Example: folder "sounds" and asset url "bell.ogg" give "sounds/bell.ogg" in the assets,
        // while an http url is used as is.
        String source = item.isAsset() && folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
        onSourceChanged(source);
        try {
            // Returns at once. Success arrives through AudioPlayer.onPrepared and later failures
            // through onError, while an IOException from setting the source fails the track here.
            player.prepare(this, source, item.isAsset());
        } catch (IOException e) {
            fail();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Stops and tells the pages that the current track could not be played. */
    private void fail() {
        String message = getString(R.string.audio_error_playing, getTrackTitle());
        stop();
        // Sent after stop, so receivers already see the Stopped state.
        Intent intent = new Intent(ACTION_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    /** Asks for audio focus unless held, and plays at full or ducked volume as focus allows. */
    void syncState() {
        // No request is made while focus is held. A refused request leaves audioFocus unchanged,
        // and callers such as resume start playback anyway.
        if (audioFocus != AudioFocus.Focused && audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            audioFocus = AudioFocus.Focused;
        }
        applyVolume();
    }

    private void applyVolume() {
        if (player != null) {
            // Ducked gives 0.1 on both channels; Focused or NoFocusNoDuck gives 1.0.
            player.setVolume(audioFocus == AudioFocus.NoFocusCanDuck ? DUCK_VOLUME : 1.0f);
        }
    }

    @Override
    public void onFocusGained() {
        audioFocus = AudioFocus.Focused;
        applyVolume();
        // Only a pause caused by losing focus resumes here, because a user pause leaves autoPlay
        // false.
        if (autoPlay && playbackState == PlaybackState.Paused) {
            resume();
        }
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        audioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;
        if (canDuck) {
            applyVolume();
        } else {
            // pause(false) sets autoPlay so onFocusGained resumes, but only if playback was
            // Playing.
            pause(false);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // AudioPlayer has already started the media. Example: startPosition 30000 seeks 30 s in,
        // then resets to 0 so later tracks start at the beginning. For media without a known
        // length the seek is skipped but the reset still happens.
        if (startPosition > 0) {
            seekTo(startPosition);
            startPosition = 0;
        }
        setPlaybackState(PlaybackState.Playing);
        // The now-playing text followed by R.string.audio_notification_playing in parentheses.
        setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackCompleted();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** A finished track is followed by the next in play order (or itself, repeating one track). */
    protected void onPlaybackCompleted() {
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            playCurrent();
        } else {
            stop();
        }
    }

    protected void onPlaybackStopped() {
        // Reached from every stop; bound clients still keep the service alive until they unbind.
        stopSelf();
    }

    protected void onPlaybackPaused() {
        Intent intent = new Intent(ACTION_POSITION_CHANGED);
        // Read after the pause, so pages get the position where playback halted.
        intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
        sendBroadcast(intent);
    }

    protected void onPlaybackReset() {
        Intent intent = new Intent(ACTION_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, 0);
        sendBroadcast(intent);
    }

    protected void onTrackChanged(String id, long position) {
        // The broadcast carries no extras; id and position are not used here.
        sendBroadcast(new Intent(ACTION_TRACK_CHANGED));
    }

    protected void onSourceChanged(String source) {
        Intent intent = new Intent(ACTION_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(intent);
    }

    /** Broadcasts STATE_CHANGED with the state's name, the player type and the current track. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        Intent intent = new Intent(ACTION_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // May be null before any track has been set.
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(intent);
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /** Shows the notification text and keeps the service in the foreground. */
    void updateNotification() {
        // Notification channels exist only from API 26. Creating one again with the same id does
        // not duplicate it, so this runs on every update.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true)
                .build();
        // Called on every update, replacing the shown notification under the same id.
        startForeground(getNotificationId(), notification);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return player != null && player.isPrepared();
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** In ms; -1 while nothing is prepared. */
    public int getPosition() {
        // Also -1 after stop, since the player has been released.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        // A null or empty title falls back to the url.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    /** "Artist - Title" of the current track, or the no-track text. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        String artist = currentItem.artist;
        // Example: artist "A", an empty title and url "u" give "A - u".
        return artist != null && artist.length() > 0 ? artist + " - " + getTrackTitle() : getTrackTitle();
    }
}
