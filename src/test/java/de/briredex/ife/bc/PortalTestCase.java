/*
 * Base class of the Robolectric tests that run the app against a local Portal, started once per
 * test class. It takes a test from the launcher start to the main navigation's intent. It taps
 * grid items and tracks, finds the current screen fragment or alert and lays the screen out, and
 * it feeds in surfaces, media info, media keys and recorded service starts. Nearly every step ends
 * in waitFor, which advances the main looper in small slices against the real clock so that
 * network threads and delayed posts can finish. A condition not met within 20 s fails the test.
 */
package de.briredex.ife.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import com.android.internal.view.menu.MenuBuilder;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import de.briredex.ife.bc.activity.App;
import de.briredex.ife.bc.activity.Details;
import de.briredex.ife.bc.activity.Navigation;
import de.briredex.ife.bc.activity.OnGroundTrailerActivity;
import de.briredex.ife.bc.fragment.AppLanguageSelectionFragment;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.stub.Portal;

/** Runs the app under Robolectric against the portal stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTestCase {

	protected static Portal portal;

	@BeforeClass
	public static void startPortal() throws Exception {
		portal = Portal.start();
	}

	@Before
	public void logToConsole() {
		// Set -Dapp.log to send the app's log output to standard out.
		if (System.getProperty("app.log") != null) {
			org.robolectric.shadows.ShadowLog.stream = System.out;
		}
	}

	/**
	 * The fragment in the R.id.fragment container, or null while none is there yet.
	 */
	protected static Fragment screen(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
	}

	/** The alert that the dialog fragment under tag shows, once it shows. */
	protected static AlertDialog alert(FragmentActivity activity, String tag) {
		// Waits until the tag names a DialogFragment whose dialog exists and is showing; the cast
		// below then assumes that dialog is an AlertDialog.
		waitFor(tag, () -> {
			Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
			return f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing();
		});
		return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/**
	 * Launches App as the launcher does, picks the first language (on the first start) and returns the activity
	 * it then starts.
	 */
	protected static Intent startToNavigation() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Confirms that the manifest's launcher entry is App before it is started.
		assertEquals(App.class.getName(), launch.getComponent().getClassName());
		ActivityController<App> controller = Robolectric.buildActivity(App.class, launch).setup();
		App app = controller.get();
		// a second start in one process keeps the language chosen before
		waitFor("the language choice", () -> screen(app) instanceof AppLanguageSelectionFragment
				|| shadowOf(app).peekNextStartedActivity() != null);
		// The selection screen appears only on the first start in the process; later starts have
		// already started the next activity.
		if (screen(app) instanceof AppLanguageSelectionFragment) {
			screen(app).getView().findViewById(R.id.lang_one_button).performClick();
		}
		waitFor("the next screen", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent next = shadowOf(app).getNextStartedActivity();
		// If App starts the on-ground trailer first, the test plays it through. It builds the
		// activity, gives its SurfaceViews surfaces so the player can run, and waits for it to
		// finish.
		if (OnGroundTrailerActivity.class.getName().equals(next.getComponent().getClassName())) {
			OnGroundTrailerActivity trailer = Robolectric.buildActivity(OnGroundTrailerActivity.class, next).setup().get();
			waitFor("the trailer's player", () -> trailer.findViewById(R.id.video_fragment) != null);
			createSurfaces(trailer.getWindow().getDecorView());
			waitFor("the on-ground trailer to end", trailer::isFinishing);
			// Robolectric does not deliver activity results on its own, so App gets the trailer's
			// result code and intent here before it starts the main navigation.
			shadowOf(app).receiveResult(next, shadowOf(trailer).getResultCode(), shadowOf(trailer).getResultIntent());
			waitFor("the main navigation", () -> shadowOf(app).peekNextStartedActivity() != null);
			next = shadowOf(app).getNextStartedActivity();
		}
		return next;
	}

	/**
	 * The action-bar menu as the window builds it: AbstractBase.onCreateOptionsMenu does not call super, so
	 * Robolectric keeps no options menu of its own.
	 */
	protected static Menu optionsMenu(FragmentActivity activity) {
		// An internal menu class, filled by the activity's own panel callbacks in the order the
		// window uses: create, then prepare.
		Menu menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Taps the grid item whose loaded model has this title and returns the intent of the screen (of the type) it starts. */
	protected static Intent tapItem(FragmentActivity activity, String title, Class<? extends FragmentActivity> type) {
		GridView items = activity.findViewById(R.id.itemsController);
		// An array so the lambda can store the found position; it stays -1 only when waitFor times
		// out, which fails the test first.
		int[] found = {-1};
		waitFor(title, () -> {
			for (int i = 0; items.getAdapter() != null && i < items.getAdapter().getCount(); i++) {
				// Each adapter item is a navigation id string. An item matches only when its model
				// is cached and loaded and has this exact title.
				DataModel model = FE.getDataModelFromCache((String) items.getAdapter().getItem(i));
				if (model != null && model.isLoaded() && title.equals(model.getTitle())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		// A null view is enough here; the found index serves as both position and id.
		items.performItemClick(null, found[0], found[0]);
		waitFor("the screen for " + title, () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** {@link #tapItem}, then builds the screen it starts. */
	protected static <T extends FragmentActivity> T openItem(FragmentActivity activity, String title, Class<T> type) {
		return Robolectric.buildActivity(type, tapItem(activity, title, type)).setup().get();
	}

	/** The album's Details from the Entertainment screen, once its track list shows. */
	protected static Details openAlbum(Navigation entertainment) {
		Details album = openItem(entertainment, "Songs Above the Clouds", Details.class);
		GridView tracks = screen(album).getView().findViewById(R.id.audio_collection_list);
		DataModel model = FE.getDataModelFromCache(album.getIntent().getStringExtra(FE.KEY_EXTRA_NAVIGATION_ID));
		// Waits for more than one child in the model and for the adapter to show all of them, so
		// the list is complete and not just its first rows.
		waitFor("the track list", () -> model.getChildrenList().size() > 1 && tracks.getAdapter().getCount() == model.getChildrenList().size());
		return album;
	}

	/** The host's player finds the album's media that the portal serves (the first track's at least) playable, each lasting duration ms. */
	protected static void makeTracksPlayable(Details album, int duration) {
		makeTracksPlayable(album, duration, 50);
	}

	/** As above, with the time the player takes to prepare a track; below 0 it stays preparing until the test prepares it. */
	protected static void makeTracksPlayable(Details album, int duration, int preparationDelay) {
		// The album's children are navigation ids; each child's Media enclosure href is looked up
		// on disk under stubs/data/media.
		List<String> tracks = FE.getDataModelFromCache(album.getIntent().getStringExtra(FE.KEY_EXTRA_NAVIGATION_ID)).getChildrenList();
		for (int i = 0; i < tracks.size(); i++) {
			String href = FE.getDataModelFromCache(tracks.get(i)).getHrefByRelAndTitle("enclosure", "Media");
			boolean served = new File("stubs/data/media", href).isFile();
			// Only the first track must be served; later tracks without a file get no media info.
			assertTrue("the portal serves the first track's media", served || i > 0);
			if (served) {
				// Registered under the URL that UrlManager.I.getImageUrl builds from the href.
				// With duration 60000 and the default delay of 50, the shadow player prepares in
				// 50 ms and reports a 60 s track.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(UrlManager.I.getImageUrl(href)), new ShadowMediaPlayer.MediaInfo(duration, preparationDelay));
			}
		}
	}

	/** Taps the album's track; without a headset the first tap only warns, so the passenger confirms and taps again. */
	protected static void tapTrack(Details album, int position) {
		GridView tracks = screen(album).getView().findViewById(R.id.audio_collection_list);
		// Layout comes first so the grid has child views; before that, getChildAt returns null.
		layout(album);
		tracks.performItemClick(tracks.getChildAt(position), position, position);
		// Idles so that a noisy-message dialog raised by the tap is attached before the lookup.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment warning = (DialogFragment) album.getSupportFragmentManager().findFragmentByTag("NoisyMessageDialog");
		// When the warning shows, the positive button confirms it and the same row is tapped again
		// so it plays.
		if (warning != null) {
			((AlertDialog) warning.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			tracks.performItemClick(tracks.getChildAt(position), position, position);
		}
	}

	/** The next intent the app started the service with (others are passed over), which the host then runs. */
	protected static Intent startedService(Class<? extends Service> service) {
		Intent intent;
		// Takes the recorded start requests in order and drops those for other services; null
		// means none is left, and the assertion below then fails.
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (intent != null && !service.getName().equals(intent.getComponent().getClassName()));
		assertTrue(service.getSimpleName() + " was not started", intent != null);
		return intent;
	}

	/** The host delivers a media key press (down and up) to the app's media-button receiver. */
	protected static void sendMediaKey(int keyCode) {
		// The down and the up go out as two broadcasts, then one idle lets the receiver handle
		// both.
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
					.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lays the screen out at 480 x 800, as the device would, so that lists have their rows. */
	protected static void layout(FragmentActivity activity) {
		View root = activity.getWindow().getDecorView();
		// EXACTLY fixes the size whatever the views ask for; without a layout pass, grids have no
		// child views to click.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	/** The host gives each SurfaceView of the screen its surface. */
	protected static void createSurfaces(View view) {
		// Walks the view tree and calls surfaceCreated with the shadow's fake holder on each
		// callback registered with a SurfaceView, so players waiting for a surface can go on.
		if (view instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceCreated(holder);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				createSurfaces(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** Runs the main looper until the condition holds, while the app's network threads work. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// A 20 s wall-clock deadline. Each round advances looper time by 20 ms and sleeps 20 ms,
		// so at most about 1000 rounds run.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// the app's clock goes on with the real one, so that its delayed steps run too
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			// The condition is checked after the idle, so even a condition that is already true
			// lets one 20 ms slice run first; tests use this as a short settle step.
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Restores the interrupt flag; the loop still runs until the deadline.
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}
}
