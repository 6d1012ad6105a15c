/*
 * Requests music-stream audio focus with itself as the listener and translates focus changes into
 * AudioFocusCallback calls. Gain calls onFocusGained, and permanent or transient loss calls
 * onFocusLost(false). Loss that allows ducking calls onFocusLost(true).
 */
package net.mivorio.dev445584.app453630;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	AudioFocusCallback listener;
	AudioManager audioManager;

	public AudioFocusHelper(Context context, AudioFocusCallback listener) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.listener = listener;
	}

	public final boolean requestFocus(int focusChange) {
		// focusChange is the requested duration hint, for example AUDIOFOCUS_GAIN. Only a granted
		// request returns true, and any other result returns false.
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusChange);
	}

	@Override
	public final void onAudioFocusChange(int focusChange) {
		if (listener != null) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				listener.onFocusGained();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				listener.onFocusLost(false);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				listener.onFocusLost(true);
				break;
			// Change codes other than the four above produce no callback.
			default:
				break;
			}
		}
	}
}
