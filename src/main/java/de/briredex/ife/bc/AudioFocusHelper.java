/*
 * Wraps the AudioManager focus calls and registers itself as the focus listener. Later focus
 * changes from the platform are translated into the two callbacks of the focusable.
 */
package de.briredex.ife.bc;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and gives up the music stream's audio focus for a {@link MusicFocusable}, and passes
 * focus changes on to it.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	private AudioManager mAudioManager;
	private MusicFocusable mFocusable;

	public AudioFocusHelper(Context context, MusicFocusable focusable) {
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mFocusable = focusable;
	}

	/** True when the focus was granted. */
	@SuppressWarnings("deprecation")
	public boolean requestFocus() {
		// Asks for long-lasting focus on the music stream. Only an AUDIOFOCUS_REQUEST_GRANTED
		// answer returns true.
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
				mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	/** True when the focus was given up. */
	@SuppressWarnings("deprecation")
	public boolean abandonFocus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// With a null focusable every change is ignored, although requesting and abandoning focus
		// still work.
		if (mFocusable == null) {
			return;
		}
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				mFocusable.onGainedAudioFocus();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				mFocusable.onLostAudioFocus(false);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				mFocusable.onLostAudioFocus(true);
				break;
			// Other values, such as transient gains, are ignored.
			default:
		}
	}
}
