package de.briredex.ife.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.List;

import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.data.HSSPlaylistItem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import de.briredex.ife.bc.activity.Details;
import de.briredex.ife.bc.activity.ForcedVideoPlayerActivity;
import de.briredex.ife.bc.activity.Navigation;
import de.briredex.ife.bc.activity.SingleVideoPlayerActivity;
import de.briredex.ife.bc.fragment.SingleVideoFragment;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.AdvertisementsModel;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.service.MusicService;

/** Issue 9: every video runs up to SingleVideoFragment's licence error path. */
public class VideoPlaybackTest extends PortalTestCase {

	@Test
	public void playFromTheDetailsScreenEndsAtTheLicence() throws Exception {
		FragmentActivity nav = Robolectric.buildActivity(Navigation.class, startToNavigation()).setup().get();
		int before = licenceErrors();
		FragmentActivity entertainment = open(nav, "Entertainment", Navigation.class);
		FragmentActivity details = open(open(entertainment, "Movies", Navigation.class), "The Long Flight", Details.class);
		String movie = details.getIntent().getStringExtra(FE.KEY_EXTRA_NAVIGATION_ID);
		View play = details.findViewById(R.id.play);
		waitFor("the Play button", () -> play.getVisibility() == View.VISIBLE && play.isEnabled());
		while (shadowOf(details.getApplication()).getNextStartedService() != null) {
			// only what the player starts counts below
		}
		play.performClick();
		Intent intent = shadowOf(details).getNextStartedActivity();
		assertEquals(SingleVideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
		SingleVideoPlayerActivity player = Robolectric.buildActivity(SingleVideoPlayerActivity.class, intent).setup().get();
		// no headset on the host: the noisy-headset dialog
		assertNotNull(player.getSupportFragmentManager().findFragmentByTag("NoisyMessageDialog"));

		// the pre-roll plays first
		SingleVideoFragment ad = playerOf(player, R.id.advertisement_video_fragment);
		List<AdvertisementsModel> ads = FE.getAdsForId(movie);
		assertEquals(2, ads.size());
		assertEquals(AdvertisementsModel.AdvertisementType.PREROLL, ads.get(0).type);
		assertEquals(ads.get(0).videoItemUrl, ad.getDataModelId());
		assertNull(player.getSupportFragmentManager().findFragmentById(R.id.fragment));

		// its licence fails, then the film's own
		SingleVideoFragment film = playerOf(player, R.id.fragment);
		assertEquals(movie, film.getDataModelId());
		waitFor("the exit dialog", () -> player.getSupportFragmentManager().findFragmentByTag("ExitPlayerDialog") != null);
		Field field = SingleVideoFragment.class.getDeclaredField("mItem");
		field.setAccessible(true);
		HSSPlaylistItem item = (HSSPlaylistItem) field.get(film);
		assertTrue(item.url(), item.url().endsWith("/movie1.ism/Manifest"));
		assertEquals(UrlManager.I.Scm().atomServiceDrmUrl, item.getPlayreadyLicenseUrl());
		assertEquals("UserToken=" + URLEncoder.encode(FE.DRMToken, "utf-8"), item.getPlayreadyLicenseCustomData());
		assertEquals(1, HSSAgent.getInitializeFailedReason());
		assertEquals(before + 2, licenceErrors());
		assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());

		// music was stopped
		Intent service;
		boolean stopped = false;
		while ((service = shadowOf(player.getApplication()).getNextStartedService()) != null) {
			stopped |= MusicService.ACTION_STOP.equals(service.getAction());
		}
		assertTrue(stopped);
	}

	@Test
	public void theTrailerPlaysWithoutAdsAndKeepsNoState() throws Exception {
		FragmentActivity nav = Robolectric.buildActivity(Navigation.class, startToNavigation()).setup().get();
		int before = licenceErrors();
		FragmentActivity details = open(open(open(nav, "Entertainment", Navigation.class), "Movies", Navigation.class), "The Long Flight", Details.class);
		View trailer = details.findViewById(R.id.play_trailer);
		waitFor("the Trailer button", () -> trailer.getVisibility() == View.VISIBLE && trailer.isEnabled());
		trailer.performClick();
		SingleVideoPlayerActivity player = Robolectric.buildActivity(SingleVideoPlayerActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
		SingleVideoFragment film = playerOf(player, R.id.fragment);
		assertNull(player.getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment));
		waitFor("the exit dialog", () -> player.getSupportFragmentManager().findFragmentByTag("ExitPlayerDialog") != null);
		Field field = SingleVideoFragment.class.getDeclaredField("mItem");
		field.setAccessible(true);
		assertTrue(((HSSPlaylistItem) field.get(film)).url().endsWith("/trailer1.ism/Manifest"));
		assertEquals(before + 1, licenceErrors());

		// Yes on the exit dialog leaves the player; a trailer does not enter My Media
		DialogFragment exit = (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("ExitPlayerDialog");
		((AlertDialog) exit.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isFinishing());
		assertNull(FE.myMedia.getById(details.getIntent().getStringExtra(FE.KEY_EXTRA_NAVIGATION_ID)));
	}

	@After
	public void leaveApp() {
		FE.resetApplication(RuntimeEnvironment.getApplication());
	}

	/** Waits for the player in this container and gives it its surface. */
	static SingleVideoFragment playerOf(FragmentActivity activity, int container) {
		waitFor("the player", () -> activity.getSupportFragmentManager().findFragmentById(container) instanceof SingleVideoFragment
				&& activity.getSupportFragmentManager().findFragmentById(container).getView() != null);
		SingleVideoFragment fragment = (SingleVideoFragment) activity.getSupportFragmentManager().findFragmentById(container);
		createSurfaces(fragment.getView());
		return fragment;
	}

	static int licenceErrors() {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SingleVideoFragment")) {
			count += "initializePlayer error: License key file not found!".equals(item.msg) ? 1 : 0;
		}
		return count;
	}

	/** Taps the list item with this title and builds the activity it starts. */
	private static <T extends FragmentActivity> T open(FragmentActivity screen, String title, Class<T> next) {
		AdapterView<?>[] list = new AdapterView<?>[1];
		int[] position = { -1 };
		waitFor("the item " + title, () -> {
			list[0] = findList(screen.getWindow().getDecorView());
			if (list[0] == null || list[0].getAdapter() == null) {
				return false;
			}
			for (int i = 0; i < list[0].getAdapter().getCount(); i++) {
				DataModel model = FE.getDataModelFromCache((String) list[0].getAdapter().getItem(i));
				if (model != null && model.isLoaded() && title.equals(model.getTitle())) {
					position[0] = i;
					return true;
				}
			}
			return false;
		});
		list[0].performItemClick(null, position[0], position[0]);
		waitFor(next.getSimpleName(), () -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(next.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(next, intent).setup().get();
	}

	private static AdapterView<?> findList(View view) {
		if (view instanceof AdapterView) {
			return (AdapterView<?>) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				AdapterView<?> found = findList(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
