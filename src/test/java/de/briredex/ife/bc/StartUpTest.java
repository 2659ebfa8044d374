package de.briredex.ife.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import de.briredex.ife.bc.activity.App;
import de.briredex.ife.bc.activity.Navigation;
import de.briredex.ife.bc.activity.OnGroundTrailerActivity;
import de.briredex.ife.bc.fragment.AppLanguageSelectionFragment;

public class StartUpTest extends PortalTestCase {

	static Fragment screen(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
	}

	/** Launches App as the launcher does, picks the first language and returns the activity it then starts. */
	static Intent startToNavigation() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(App.class.getName(), launch.getComponent().getClassName());
		ActivityController<App> controller = Robolectric.buildActivity(App.class, launch).setup();
		App app = controller.get();
		waitFor("the language choice", () -> screen(app) instanceof AppLanguageSelectionFragment);
		screen(app).getView().findViewById(R.id.lang_one_button).performClick();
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

	@Test
	public void startsToTheMainNavigation() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof FE);
		Intent next = startToNavigation();
		assertEquals(Navigation.class.getName(), next.getComponent().getClassName());
		assertEquals(App.AppState.NAVIGATION_SHOW, FE.applicationState);
	}
}
