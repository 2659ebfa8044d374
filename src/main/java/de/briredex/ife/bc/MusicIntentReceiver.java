/*
 * Turns hardware media-button broadcasts into start commands for MusicService, forwarding only
 * while that service reports it is running. Each recognised key code maps to one MusicService
 * action, and the chosen action is sent as an explicit intent to the service.
 */
package de.briredex.ife.bc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import de.briredex.ife.bc.service.MusicService;

public class MusicIntentReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {			
		if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
			KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
			// Only the key-down half of a press is handled, so each physical press yields one
			// command rather than one for down and one for up.
			if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
				return;

			// Stays null for unrecognised key codes or when the service is not running, and no
			// intent is sent then.
			String command = null;
			switch (keyEvent.getKeyCode()) {
			case KeyEvent.KEYCODE_MEDIA_STOP:				
				if (MusicService.isRunning()) {
					command = MusicService.ACTION_STOP;
				}
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				if (MusicService.isRunning()) {
					command = MusicService.ACTION_TOGGLE_PLAYBACK;
				}
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				if (MusicService.isRunning()) {
					command = MusicService.ACTION_PLAY;
				}
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				if (MusicService.isRunning()) {
					command = MusicService.ACTION_PAUSE;
				}
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				if (MusicService.isRunning()) {
					command = MusicService.ACTION_SKIP;
				}
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				if (MusicService.isRunning()) {
					command = MusicService.ACTION_REWIND;
				}
				break;
			}
			if (command != null) {
				Intent i = new Intent(context, MusicService.class);
				i.setAction(command);
				context.startService(i);
			}
		}
	}
}
