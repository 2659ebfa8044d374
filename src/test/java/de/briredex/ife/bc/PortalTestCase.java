package de.briredex.ife.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import com.android.internal.view.menu.MenuBuilder;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import de.briredex.ife.bc.activity.App;
import de.briredex.ife.bc.activity.OnGroundTrailerActivity;
import de.briredex.ife.bc.fragment.AppLanguageSelectionFragment;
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
		if (System.getProperty("app.log") != null) {
			org.robolectric.shadows.ShadowLog.stream = System.out;
		}
	}

	protected static Fragment screen(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
	}

	/**
	 * Launches App as the launcher does, picks the first language (on the first start) and returns the activity
	 * it then starts.
	 */
	protected static Intent startToNavigation() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(App.class.getName(), launch.getComponent().getClassName());
		ActivityController<App> controller = Robolectric.buildActivity(App.class, launch).setup();
		App app = controller.get();
		// a second start in one process keeps the language chosen before
		waitFor("the language choice", () -> screen(app) instanceof AppLanguageSelectionFragment
				|| shadowOf(app).peekNextStartedActivity() != null);
		if (screen(app) instanceof AppLanguageSelectionFragment) {
			screen(app).getView().findViewById(R.id.lang_one_button).performClick();
		}
		waitFor("the next screen", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent next = shadowOf(app).getNextStartedActivity();
		if (OnGroundTrailerActivity.class.getName().equals(next.getComponent().getClassName())) {
			OnGroundTrailerActivity trailer = Robolectric.buildActivity(OnGroundTrailerActivity.class, next).setup().get();
			waitFor("the trailer's player", () -> trailer.findViewById(R.id.video_fragment) != null);
			createSurfaces(trailer.getWindow().getDecorView());
			waitFor("the on-ground trailer to end", trailer::isFinishing);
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
		Menu menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** The host gives each SurfaceView of the screen its surface. */
	protected static void createSurfaces(View view) {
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
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// the app's clock goes on with the real one, so that its delayed steps run too
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}
}
