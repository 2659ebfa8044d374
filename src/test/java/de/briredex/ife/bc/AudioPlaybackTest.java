package de.briredex.ife.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import de.briredex.ife.bc.activity.Details;
import de.briredex.ife.bc.activity.Navigation;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.service.MusicService;
import de.briredex.ife.bc.service.MusicService.State;

/**
 * Issue 10: audio from an audio collection's Details through MusicService. The stand-in's album has two
 * playable tracks and a third whose media file the portal lacks.
 */
public class AudioPlaybackTest extends PortalTestCase {

	private ServiceController<MusicService> music;
	private int startId;
	private ShadowMediaPlayer player;

	@After
	public void leaveTheApp() {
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
		assertEquals(1, shadowOf((WifiManager) details.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
		Notification notification = shadowOf(music.get()).getLastForegroundNotification();
		Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Details.class.getName(), reopen.getComponent().getClassName());
		assertEquals(details.getIntent().getStringExtra(FE.KEY_EXTRA_NAVIGATION_ID), reopen.getStringExtra(FE.KEY_EXTRA_NAVIGATION_ID));

		waitFor("the second track", () -> currentRow(details, 1) && player.getState() == ShadowMediaPlayer.State.STARTED);
		// the third track's media failed its HEAD check: it is left out and the end of the second stops
		waitFor("the end of the last track", () -> shadowOf(music.get()).isStoppedBySelf());
		assertFalse(currentRow(details, 2));
		music.destroy();
		music = null;
		assertEquals(0, shadowOf((WifiManager) details.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
		waitFor("the playback icon to go", () -> !playbackIcon(details));
	}

	@Test
	public void mediaButtonTogglesPlayback() {
		openAlbumAndTapTrack(0);
		pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		assertEquals(State.Paused, FE.audioPlayerState());
		pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(State.Playing, FE.audioPlayerState());
	}

	@Test
	public void lostFocusDucksOrPauses() {
		openAlbumAndTapTrack(0);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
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

	/** Opens the album from the main navigation (Entertainment, then the album) and taps a track. */
	private Details openAlbumAndTapTrack(int position) {
		Navigation main = Robolectric.buildActivity(Navigation.class, startToNavigation()).setup().get();
		Navigation entertainment = Robolectric.buildActivity(Navigation.class, tap(main, "Entertainment")).setup().get();
		Details details = Robolectric.buildActivity(Details.class, tap(entertainment, "Songs Above the Clouds")).setup().get();
		GridView tracks = screen(details).getView().findViewById(R.id.audio_collection_list);
		DataModel album = FE.getDataModelFromCache(details.getIntent().getStringExtra(FE.KEY_EXTRA_NAVIGATION_ID));
		waitFor("the track list", () -> album.getChildrenList().size() > 0
				&& tracks.getAdapter().getCount() == album.getChildrenList().size());
		// the host's player finds the media the portal serves playable
		for (String track : album.getChildrenList()) {
			String href = FE.getDataModelFromCache(track).getHrefByRelAndTitle("enclosure", "Media");
			if (new File("stubs/data/media", href).isFile()) {
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(UrlManager.I.getImageUrl(href)),
						new ShadowMediaPlayer.MediaInfo(1500, 50));
			}
		}
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = shadow);
		layout(details);
		tracks.performItemClick(tracks.getChildAt(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
		// without a headset the first tap only warns; the passenger confirms and taps again
		DialogFragment warning = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("NoisyMessageDialog");
		if (warning != null) {
			((AlertDialog) warning.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			tracks.performItemClick(tracks.getChildAt(position), position, position);
		}
		runStartedService();
		waitFor("the track to play", () -> player != null && player.getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(State.Playing, FE.audioPlayerState());
		return details;
	}

	private static Intent tap(FragmentActivity activity, String title) {
		GridView items = screen(activity).getView().findViewById(R.id.itemsController);
		int[] found = {-1};
		waitFor(title, () -> {
			for (int i = 0; i < items.getAdapter().getCount(); i++) {
				DataModel model = FE.getDataModelFromCache((String) items.getAdapter().getItem(i));
				if (model != null && model.isLoaded() && title.equals(model.getTitle())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		items.performItemClick(null, found[0], found[0]);
		waitFor("the screen for " + title, () -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The host runs MusicService with the next intent the app started it with. */
	private void runStartedService() {
		Intent intent;
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertNotNull("MusicService was not started", intent);
		} while (!MusicService.class.getName().equals(intent.getComponent().getClassName()));
		if (music == null) {
			music = Robolectric.buildService(MusicService.class, intent).create();
		}
		music.withIntent(intent).startCommand(0, ++startId);
	}

	/** The host delivers a media key press (down and up) to the app's media-button receiver. */
	private void pressMediaKey(int keyCode) {
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
					.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
		}
		shadowOf(Looper.getMainLooper()).idle();
		runStartedService();
	}

	private static void layout(FragmentActivity activity) {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	/** True when the track list marks the row at position as the playing track. */
	private static boolean currentRow(Details details, int position) {
		GridView tracks = screen(details).getView().findViewById(R.id.audio_collection_list);
		layout(details);
		View row = tracks.getChildAt(position);
		return row != null && row.findViewById(R.id.current_audio_track).getVisibility() == View.VISIBLE;
	}

	/** The action bar as the host builds it for the screen (AbstractBase keeps no menu for the shadow to see). */
	private static boolean playbackIcon(Details details) {
		Menu menu = new RoboMenu(details);
		details.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		details.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu.findItem(R.id.ab_menu_playback).isVisible();
	}
}
