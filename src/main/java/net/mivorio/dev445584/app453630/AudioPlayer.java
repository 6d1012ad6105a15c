package net.mivorio.dev445584.app453630;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one track for AudioService through MediaPlayer. The track is prepared asynchronously and
 * starts as soon as it is prepared; the service is then told through its OnPreparedListener.
 * Completion and errors go straight to the service.
 */
final class AudioPlayer implements MediaPlayer.OnPreparedListener {
    enum Capability {
        /** The prepared media has a known length, so it can be sought (a live stream cannot). */
        SEEK_TO
    }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final AudioService service;
    private boolean prepared;

    AudioPlayer(AudioService service) {
        this.service = service;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
    }

    /** An asset path is opened from the app's assets; anything else is a file path or URL. */
    void prepare(Context context, String path, boolean asset) throws IOException {
        if (asset) {
            AssetFileDescriptor fd = context.getAssets().openFd(path);
            try {
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
        } else {
            mediaPlayer.setDataSource(path);
        }
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        service.onPrepared(mp);
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean supports(Capability capability) {
        return prepared && mediaPlayer.getDuration() > 0;
    }

    void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    int getDuration() {
        return mediaPlayer.getDuration();
    }

    void setVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    void release() {
        prepared = false;
        mediaPlayer.release();
    }
}
