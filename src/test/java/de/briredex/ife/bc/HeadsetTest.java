package de.briredex.ife.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import de.briredex.ife.bc.activity.Details;
import de.briredex.ife.bc.activity.Navigation;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.service.HeadsetService;
import de.briredex.ife.bc.service.MusicService;

/** Issue 16: the headset and volume guard (the stand-in's SCM has VolumeControl on; the host has no headset). */
public class HeadsetTest extends PortalTestCase {

	private ServiceController<MusicService> music;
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
		Robolectric.buildService(HeadsetService.class, started(HeadsetService.class)).create();
		plug(1);
		assertTrue(FE.headsetConnected);

		// with the headset in, the first tap on a track plays it
		Navigation entertainment = Robolectric.buildActivity(Navigation.class, tap(main, "Entertainment")).setup().get();
		Details details = Robolectric.buildActivity(Details.class, tap(entertainment, "Songs Above the Clouds")).setup().get();
		GridView tracks = screen(details).getView().findViewById(R.id.audio_collection_list);
		DataModel album = FE.getDataModelFromCache(details.getIntent().getStringExtra(FE.KEY_EXTRA_NAVIGATION_ID));
		waitFor("the track list", () -> tracks.getAdapter() != null && tracks.getAdapter().getCount() > 0);
		String href = FE.getDataModelFromCache(album.getChildrenList().get(0)).getHrefByRelAndTitle("enclosure", "Media");
		assertTrue(new File("stubs/data/media", href).isFile());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(UrlManager.I.getImageUrl(href)), new ShadowMediaPlayer.MediaInfo(60000, 50));
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = shadow);
		View root = details.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		tracks.performItemClick(tracks.getChildAt(0), 0, 0);
		music = Robolectric.buildService(MusicService.class, started(MusicService.class)).create();
		music.withIntent(music.getIntent()).startCommand(0, 1);
		waitFor("the track to play", () -> player != null && player.getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(null, details.getSupportFragmentManager().findFragmentByTag("NoisyMessageDialog"));

		plug(0);
		assertFalse(FE.headsetConnected);
		assertEquals(PushTest.text(R.string.headset_unplugged, "headset.unplugged"),
				shadowOf(PushTest.alert(details, "NoisyMessageDialog")).getMessage().toString());
		AudioManager audio = FE.getAM(details);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// the volume keys do not raise it while no headset is in
		assertTrue(details.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/** The host's wired headset plug event (1 = in, 0 = out). */
	private static void plug(int state) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", state));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The intent the app last started the service with, which the host then runs. */
	private static Intent started(Class<? extends Service> service) {
		Intent intent;
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (intent != null && !service.getName().equals(intent.getComponent().getClassName()));
		assertTrue(service.getSimpleName() + " was not started", intent != null);
		return intent;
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
}
