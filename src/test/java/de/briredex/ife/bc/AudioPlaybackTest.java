/*
 * Plays the role of the host: a track tap in Details makes the app start MusicService, and
 * runStartedService hands each started intent to one Robolectric-built service. The shadow
 * MediaPlayer for the track is captured through a create listener. Its state is checked alongside
 * FE.audioPlayerState(), the wifi lock count, the foreground notification and the track list's
 * markers. The fields are shared by the helpers within one test; leaveTheApp destroys the service
 * and resets the app.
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

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import de.briredex.ife.bc.activity.Details;
import de.briredex.ife.bc.activity.Navigation;
import de.briredex.ife.bc.service.MusicService;
import de.briredex.ife.bc.service.MusicService.State;

/**
 * Audio from an audio collection's Details through MusicService. The stand-in's album has two
 * playable tracks and a third whose media file the portal lacks.
 */
public class AudioPlaybackTest extends PortalTestCase {

	/**
	 * Null until the first runStartedService; afterwards later intents go to the same instance.
	 */
	private ServiceController<MusicService> music;
	/**
	 * Incremented for each startCommand so every delivery carries a new, increasing id.
	 */
	private int startId;
	/**
	 * Set by the create listener when the service makes its MediaPlayer; null before that.
	 */
	private ShadowMediaPlayer player;

	@After
	public void leaveTheApp() {
		// Null when the test already destroyed the service itself.
		if (music != null) {
			music.destroy();
		}
		// the passenger leaves the app, so that the next test starts it afresh
		FE.resetApplication(RuntimeEnvironment.getApplication());
	}

	@Test
	public void playsTheCollectionToTheNextTrackAndStops() {
		Details details = openAlbumAndTapTrack(0);
		assertTrue(currentRow(details, 0));
		waitFor("the playback icon", () -> playbackIcon(details));
		// One wifi lock is held while the track streams; after destroy the count must drop to 0.
		assertEquals(1, shadowOf((WifiManager) details.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
		Notification notification = shadowOf(music.get()).getLastForegroundNotification();
		// The notification's content intent must reopen the same Details, with the same navigation
		// id.
		Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Details.class.getName(), reopen.getComponent().getClassName());
		assertEquals(details.getIntent().getStringExtra(FE.KEY_EXTRA_NAVIGATION_ID), reopen.getStringExtra(FE.KEY_EXTRA_NAVIGATION_ID));

		waitFor("the second track", () -> currentRow(details, 1) && player.getState() == ShadowMediaPlayer.State.STARTED);
		// the third track's media failed its HEAD check: it is left out and the end of the second stops
		waitFor("the end of the last track", () -> shadowOf(music.get()).isStoppedBySelf());
		assertFalse(currentRow(details, 2));
		// Destroyed here so the lock release can be checked; music is nulled so leaveTheApp does
		// not destroy it twice.
		music.destroy();
		music = null;
		assertEquals(0, shadowOf((WifiManager) details.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
		waitFor("the playback icon to go", () -> !playbackIcon(details));
	}

	@Test
	public void mediaButtonTogglesPlayback() {
		openAlbumAndTapTrack(0);
		// Each key makes the app start the service with an intent, and the state changes only once
		// runStartedService delivers it.
		sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		runStartedService();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		assertEquals(State.Paused, FE.audioPlayerState());
		sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		runStartedService();
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(State.Playing, FE.audioPlayerState());
		// the Play, Previous and Next keys come without a track index; Play then takes the
		// track after the paused one, as the service's no-index branch selects
		sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
		runStartedService();
		assertEquals(State.Paused, FE.audioPlayerState());
		pressAndWaitForTrack(KeyEvent.KEYCODE_MEDIA_PLAY, 1);
		// From track 1, Previous returns to 0 and Next goes back to 1.
		pressAndWaitForTrack(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0);
		pressAndWaitForTrack(KeyEvent.KEYCODE_MEDIA_NEXT, 1);
	}

	/**
	 * Waits for the player to start, then checks the collection state's index and the app's
	 * Playing state.
	 */
	private void pressAndWaitForTrack(int keyCode, int track) {
		sendMediaKey(keyCode);
		runStartedService();
		waitFor("track " + track + " to play", () -> player.getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(track, FE.getCurrentAudioCollectionState().currentTrackIndex);
		assertEquals(State.Playing, FE.audioPlayerState());
	}

	@Test
	public void lostFocusDucksOrPauses() {
		openAlbumAndTapTrack(0);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
		// A duckable loss keeps playing at volume 0.1; a transient loss pauses; regaining focus
		// resumes at full volume.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(0.1f, player.getLeftVolume(), 0.001f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		assertEquals(State.Paused, FE.audioPlayerState());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(1f, player.getLeftVolume(), 0.001f);
	}

	@Test
	public void aPauseWhileTheTrackPreparesHoldsItUntilTheNextToggle() {
		// With -1 the track does not finish preparing by itself; the test fires the prepared
		// callback at a chosen moment.
		tapTrackOfTheAlbum(0, -1);
		assertEquals(State.Preparing, FE.audioPlayerState());
		sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
		runStartedService();
		player.invokePreparedListener();
		// A pause sent during preparation still holds after preparation completes, until the next
		// toggle.
		assertEquals(State.Paused, FE.audioPlayerState());
		sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		runStartedService();
		waitFor("the track to play", () -> player.getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(State.Playing, FE.audioPlayerState());
	}

	/** Opens the album from the main navigation and taps a track, which then plays. */
	private Details openAlbumAndTapTrack(int position) {
		Details details = tapTrackOfTheAlbum(position, 50);
		// player is checked for null because it is set only once the service has created its
		// MediaPlayer.
		waitFor("the track to play", () -> player != null && player.getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(State.Playing, FE.audioPlayerState());
		return details;
	}

	/** Opens the album from the main navigation and taps a track; the service starts preparing it. */
	private Details tapTrackOfTheAlbum(int position, int preparationDelay) {
		Details details = openAlbum(openItem(Robolectric.buildActivity(Navigation.class, startToNavigation()).setup().get(), "Entertainment", Navigation.class));
		makeTracksPlayable(details, 1500, preparationDelay);
		// Registered before the tap so the MediaPlayer created for this track is the one captured.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = shadow);
		tapTrack(details, position);
		runStartedService();
		return details;
	}

	/** The host runs MusicService with the next intent the app started it with. */
	private void runStartedService() {
		// The service is created only on the first call; later calls deliver the new intent to the
		// running instance.
		Intent intent = startedService(MusicService.class);
		if (music == null) {
			music = Robolectric.buildService(MusicService.class, intent).create();
		}
		music.withIntent(intent).startCommand(0, ++startId);
	}

	/** True when the track list marks the row at position as the playing track. */
	private static boolean currentRow(Details details, int position) {
		GridView tracks = screen(details).getView().findViewById(R.id.audio_collection_list);
		// GridView has children only after layout; without it getChildAt returns null and the row
		// reads as not current.
		layout(details);
		View row = tracks.getChildAt(position);
		return row != null && row.findViewById(R.id.current_audio_track).getVisibility() == View.VISIBLE;
	}

	/** True when the action bar shows the playback icon. */
	private static boolean playbackIcon(Details details) {
		return optionsMenu(details).findItem(R.id.ab_menu_playback).isVisible();
	}
}
