/*
 * Drives the app under Robolectric from the Navigation screen through Entertainment and Movies to
 * the Details screen of one film, presses Play or Trailer, and builds the
 * SingleVideoPlayerActivity itself from the intent Details started, because Robolectric only
 * records started activities and never launches them. Each test reads licenceErrors() before
 * playback and then checks how many matching log lines playback added. Each test also reads the
 * film fragment's private mItem through reflection to check the manifest URL. playerOf must run
 * before anything that needs the player's view, since it waits for that view and then creates the
 * surfaces on it. After every test the application is reset through FE.resetApplication.
 */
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
import de.briredex.ife.bc.activity.Details;
import de.briredex.ife.bc.activity.ForcedVideoPlayerActivity;
import de.briredex.ife.bc.activity.Navigation;
import de.briredex.ife.bc.activity.SingleVideoPlayerActivity;
import de.briredex.ife.bc.fragment.SingleVideoFragment;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.AdvertisementsModel;
import de.briredex.ife.bc.service.MusicService;

/** Every video runs up to SingleVideoFragment's licence error path. */
public class VideoPlaybackTest extends PortalTestCase {

	@Test
	public void playFromTheDetailsScreenEndsAtTheLicence() throws Exception {
		// setup() takes Navigation through create, start and resume, so its views exist before
		// openItem looks for the Entertainment entry.
		FragmentActivity nav = Robolectric.buildActivity(Navigation.class, startToNavigation()).setup().get();
		// The log count is cumulative, so it is read before any playback; the assertion at the end
		// compares against this reading, not against zero.
		int before = licenceErrors();
		FragmentActivity entertainment = openItem(nav, "Entertainment", Navigation.class);
		FragmentActivity details = openItem(openItem(entertainment, "Movies", Navigation.class), "The Long Flight", Details.class);
		// The film's navigation id is later compared with the film fragment's data model id and
		// used to look up the film's ads.
		String movie = details.getIntent().getStringExtra(FE.KEY_EXTRA_NAVIGATION_ID);
		View play = details.findViewById(R.id.play);
		// Play is pressed only once the Details screen shows it and has enabled it.
		waitFor("the Play button", () -> play.getVisibility() == View.VISIBLE && play.isEnabled());
		// getNextStartedService removes each intent as it returns it, so looping until null
		// empties the queue of everything started before the click.
		while (shadowOf(details.getApplication()).getNextStartedService() != null) {
			// only what the player starts counts below
		}
		play.performClick();
		// The click only records the intent on the shadow; the player activity is built from it on
		// the next lines.
		Intent intent = shadowOf(details).getNextStartedActivity();
		assertEquals(SingleVideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
		// Building from the captured intent gives the player the same extras Details put in.
		SingleVideoPlayerActivity player = Robolectric.buildActivity(SingleVideoPlayerActivity.class, intent).setup().get();
		// no headset on the host: the noisy-headset dialog
		assertNotNull(player.getSupportFragmentManager().findFragmentByTag("NoisyMessageDialog"));

		// the pre-roll plays first
		SingleVideoFragment ad = playerOf(player, R.id.advertisement_video_fragment);
		// The test data holds exactly two ads for this film, and the first must be the pre-roll,
		// whose video URL the ad fragment carries as its id.
		List<AdvertisementsModel> ads = FE.getAdsForId(movie);
		assertEquals(2, ads.size());
		assertEquals(AdvertisementsModel.AdvertisementType.PREROLL, ads.get(0).type);
		assertEquals(ads.get(0).videoItemUrl, ad.getDataModelId());
		// While the pre-roll is up, the main container is still empty; the film's fragment only
		// appears after the ad.
		assertNull(player.getSupportFragmentManager().findFragmentById(R.id.fragment));

		// its licence fails, then the film's own
		SingleVideoFragment film = playerOf(player, R.id.fragment);
		assertEquals(movie, film.getDataModelId());
		// The exit dialog is what the player shows once the film's licence has failed too, so by
		// then both failures are logged.
		waitFor("the exit dialog", () -> player.getSupportFragmentManager().findFragmentByTag("ExitPlayerDialog") != null);
		// mItem is private, so it is read by reflection; renaming the field breaks this test at
		// run time with NoSuchFieldException rather than at compile time.
		Field field = SingleVideoFragment.class.getDeclaredField("mItem");
		field.setAccessible(true);
		HSSPlaylistItem item = (HSSPlaylistItem) field.get(film);
		// The URL is passed as the failure message so a wrong manifest shows up in the report.
		assertTrue(item.url(), item.url().endsWith("/movie1.ism/Manifest"));
		assertEquals(UrlManager.I.Scm().atomServiceDrmUrl, item.getPlayreadyLicenseUrl());
		// URLEncoder turns a space into "+" and "+" into "%2B", so a token "a b+c" would be
		// expected as "UserToken=a+b%2Bc".
		assertEquals("UserToken=" + URLEncoder.encode(FE.DRMToken, "utf-8"), item.getPlayreadyLicenseCustomData());
		assertEquals(1, HSSAgent.getInitializeFailedReason());
		// Two new licence errors: one for the pre-roll, one for the film.
		assertEquals(before + 2, licenceErrors());
		assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());

		// music was stopped
		Intent service;
		// The flag is OR-ed over every intent, so one stop action anywhere among the started
		// services is enough; the loop also empties the queue.
		boolean stopped = false;
		while ((service = shadowOf(player.getApplication()).getNextStartedService()) != null) {
			// Comparing from the constant side means an intent without an action counts as not a
			// stop, with no exception.
			stopped |= MusicService.ACTION_STOP.equals(service.getAction());
		}
		assertTrue(stopped);
	}

	@Test
	public void theTrailerPlaysWithoutAdsAndKeepsNoState() throws Exception {
		FragmentActivity nav = Robolectric.buildActivity(Navigation.class, startToNavigation()).setup().get();
		int before = licenceErrors();
		// Same route as the first test, written as nested calls.
		FragmentActivity details = openItem(openItem(openItem(nav, "Entertainment", Navigation.class), "Movies", Navigation.class), "The Long Flight", Details.class);
		View trailer = details.findViewById(R.id.play_trailer);
		waitFor("the Trailer button", () -> trailer.getVisibility() == View.VISIBLE && trailer.isEnabled());
		trailer.performClick();
		SingleVideoPlayerActivity player = Robolectric.buildActivity(SingleVideoPlayerActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
		SingleVideoFragment film = playerOf(player, R.id.fragment);
		// A trailer gets no advertisement fragment at all.
		assertNull(player.getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment));
		waitFor("the exit dialog", () -> player.getSupportFragmentManager().findFragmentByTag("ExitPlayerDialog") != null);
		Field field = SingleVideoFragment.class.getDeclaredField("mItem");
		field.setAccessible(true);
		assertTrue(((HSSPlaylistItem) field.get(film)).url().endsWith("/trailer1.ism/Manifest"));
		// Only one new licence error, the trailer's, since no ad played.
		assertEquals(before + 1, licenceErrors());

		// Yes on the exit dialog leaves the player; a trailer does not enter My Media
		DialogFragment exit = (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("ExitPlayerDialog");
		((AlertDialog) exit.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the Yes click posted, so the finish is visible
		// before isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isFinishing());
		// The film's navigation id must not be in My Media after only the trailer was played.
		assertNull(FE.myMedia.getById(details.getIntent().getStringExtra(FE.KEY_EXTRA_NAVIGATION_ID)));
	}

	@After
	public void leaveApp() {
		// Runs after each test, also after a failed one, so the next test does not start from this
		// one's application state.
		FE.resetApplication(RuntimeEnvironment.getApplication());
	}

	/** Waits for the player in this container and gives it its surface. */
	static SingleVideoFragment playerOf(FragmentActivity activity, int container) {
		// Both the fragment type and a created view are required, because createSurfaces works on
		// the view and would get null earlier.
		waitFor("the player", () -> activity.getSupportFragmentManager().findFragmentById(container) instanceof SingleVideoFragment
				&& activity.getSupportFragmentManager().findFragmentById(container).getView() != null);
		// The fragment is looked up again because the lambda's result is only a boolean.
		SingleVideoFragment fragment = (SingleVideoFragment) activity.getSupportFragmentManager().findFragmentById(container);
		createSurfaces(fragment.getView());
		return fragment;
	}

	/**
	 * Counts log entries under the tag "SingleVideoFragment" whose message equals the licence text
	 * exactly; a change of that wording in the fragment makes the count stay 0 and every before +
	 * N assertion fail. Callers compare against a reading taken before playback.
	 */
	static int licenceErrors() {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SingleVideoFragment")) {
			// The constant is compared from its own side, so a log item with a null message adds
			// 0.
			count += "initializePlayer error: License key file not found!".equals(item.msg) ? 1 : 0;
		}
		return count;
	}
}
