/*
 * Callbacks reporting live ticker reception and PA mute state changes.
 */
package de.briredex.ife.bc.interfaces;

public interface OnEventsChangeListener {
	void onLiveTickerReceived(boolean live);
	void onPAChanged(boolean muted);
}
