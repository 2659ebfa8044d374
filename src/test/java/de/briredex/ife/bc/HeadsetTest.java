/*
 * Checks how the app guards volume while music plays. A plug broadcast marks the headset as in,
 * and a tap on a track starts MusicService, which the test runs by hand until the shadow
 * MediaPlayer is STARTED. An unplug broadcast must then show NoisyMessageDialog and set the music
 * stream volume to 0. Volume-up must not raise it again. After each test the service is destroyed
 * and the application reset.
 */
package de.briredex.ife.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.GridView;
import de.briredex.ife.bc.activity.Details;
import de.briredex.ife.bc.activity.Navigation;
import de.briredex.ife.bc.service.HeadsetService;
import de.briredex.ife.bc.service.MusicService;

/** The headset and volume guard (the stand-in's SCM has VolumeControl on; the host has no headset). */
public class HeadsetTest extends PortalTestCase {

	private ServiceController<MusicService> music;
	/**
	 * The shadow of the MediaPlayer the app creates, set by the create listener; it stays null
	 * until playback creates a player.
	 */
	private ShadowMediaPlayer player;

	@After
	public void leaveTheApp() {
		if (music != null) {
			music.destroy();
		}
		FE.resetApplication(RuntimeEnvironment.getApplication());
	}

	@Test
	public void unpluggingTheHeadsetDuringPlaybackShowsTheNoisyMessageAndHoldsTheVolume() {
		Navigation main = Robolectric.buildActivity(Navigation.class, startToNavigation()).setup().get();
		Robolectric.buildService(HeadsetService.class, startedService(HeadsetService.class)).create();
		plug(1);
		assertTrue(FE.headsetConnected);

		// with the headset in, the first tap on a track plays it
		Details details = openAlbum(openItem(main, "Entertainment", Navigation.class));
		makeTracksPlayable(details, 60000);
		// Registered before the tap, so the player that the service creates during playback is
		// captured.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = shadow);
		layout(details);
		GridView tracks = screen(details).getView().findViewById(R.id.audio_collection_list);
		tracks.performItemClick(tracks.getChildAt(0), 0, 0);
		// Robolectric only records the start request, so the test builds the service from the
		// intent the app sent and delivers onStartCommand itself, with flags 0 and start id 1.
		music = Robolectric.buildService(MusicService.class, startedService(MusicService.class)).create();
		music.withIntent(music.getIntent()).startCommand(0, 1);
		waitFor("the track to play", () -> player != null && player.getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(null, details.getSupportFragmentManager().findFragmentByTag("NoisyMessageDialog"));

		plug(0);
		assertFalse(FE.headsetConnected);
		assertEquals(PushTest.text(R.string.headset_unplugged, "headset.unplugged"),
				shadowOf(alert(details, "NoisyMessageDialog")).getMessage().toString());
		AudioManager audio = FE.getAM(details);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// the volume keys do not raise it while no headset is in
		assertTrue(details.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/** The host's wired headset plug event (1 = in, 0 = out). */
	private static void plug(int state) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", state));
		// Drains the main looper so the receiver has run before the caller reads
		// FE.headsetConnected.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
