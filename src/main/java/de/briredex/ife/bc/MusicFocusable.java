package de.briredex.ife.bc;

/**
 * Something that plays music and reacts when it gains or loses the audio focus.
 */
public interface MusicFocusable {

	/** The audio focus was gained; playback may go on at full volume. */
	public void onGainedAudioFocus();

	/**
	 * The audio focus was lost; with canDuck playback may go on at a low volume, otherwise it
	 * must pause.
	 */
	public void onLostAudioFocus(boolean canDuck);
}
