/*
 * Drives the settings screen from the main navigation: each test opens settings through the action
 * bar menu, taps an entry of the settings list and works the fragment that entry shows. Changing
 * the language, domain or login makes settings start App with an intent that clears the task.
 * restart takes that intent down the way the device would, using the task, started and resumed
 * lists that lifecycle callbacks fill from the start of each test, and then builds App from it.
 * toNavigation then follows App back to the main navigation. After each test, leaveTheApp turns
 * HasEPD off and resets the application.
 */
package de.briredex.ife.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import de.briredex.ife.bc.activity.App;
import de.briredex.ife.bc.activity.Navigation;
import de.briredex.ife.bc.activity.SettingFragments;
import de.briredex.ife.bc.fragment.AppLanguageSelectionFragment;
import de.briredex.ife.bc.fragment.LoginFragment;
import de.briredex.ife.bc.fragment.ParentalControlPinFragment;
import de.briredex.ife.bc.fragment.SettingsListFragment;
import de.briredex.ife.bc.library.wheelview.WheelView;
import de.briredex.ife.bc.manager.UrlManager;

public class SettingsTest extends PortalTestCase {

	/**
	 * Runs after every test. It undoes the HasEPD push of the personal login test so that later
	 * tests see the portal setting off again, and resets the application.
	 */
	@After
	public void leaveTheApp() {
		portal.push("HasEPD", "Off");
		FE.resetApplication(RuntimeEnvironment.getApplication());
	}

	/**
	 * Runs the start-up to its end and builds the main navigation from the intent that start-up
	 * yields, taken through Robolectric's full setup (create, start, resume, visible).
	 */
	private static Navigation main() {
		return Robolectric.buildActivity(Navigation.class, startToNavigation()).setup().get();
	}

	/** The settings entry of the action bar's menu, as the window builds it. */
	private static SettingFragments openSettings(FragmentActivity screen) {
		// Selecting the menu item only records the start of SettingFragments.
		// getNextStartedActivity takes that intent off the queue, so the next call sees the
		// activity started after it.
		screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.ab_menu_settings));
		Intent intent = shadowOf(screen).getNextStartedActivity();
		// Robolectric does not launch recorded activities by itself, so settings is built and set
		// up here from the intent.
		return Robolectric.buildActivity(SettingFragments.class, intent).setup().get();
	}

	/** Taps the settings list's entry showing the label. */
	private static void choose(SettingFragments settings, String label) {
		// Right after setup the list need not be the current screen yet; waitFor polls until it
		// is.
		waitFor("the settings list", () -> screen(settings) instanceof SettingsListFragment);
		ListView list = ((SettingsListFragment) screen(settings)).getListView();
		// texts gives the row labels in list order, so the index is the adapter position, or -1
		// when the label is missing. The assert then fails and lists every label it found.
		int i = RunApp.texts(list).indexOf(label);
		assertTrue(label + " in " + RunApp.texts(list), i >= 0);
		// A real row view comes from the adapter so the click listener gets a view, and the same
		// index is passed as both position and id.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		// The entry counts as open only when the list has been replaced and the new fragment has a
		// view, so callers can look up its widgets at once.
		waitFor(label, () -> !(screen(settings) instanceof SettingsListFragment) && screen(settings).getView() != null);
	}

	/** The screens of the task, as the device keeps them, with the ones started and resumed. */
	private final List<Activity> mTask = new ArrayList<>(), mStarted = new ArrayList<>(), mResumed = new ArrayList<>();

	/**
	 * Registered before each test, so every activity the test builds is recorded. mTask holds
	 * activities from create to destroy, mStarted from start to stop and mResumed from resume to
	 * pause; saved state is ignored.
	 */
	@Before
	public void followTheTask() {
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle b) { mTask.add(a); }
			public void onActivityDestroyed(Activity a) { mTask.remove(a); }
			public void onActivityStarted(Activity a) { mStarted.add(a); }
			public void onActivityResumed(Activity a) { mResumed.add(a); }
			public void onActivityPaused(Activity a) { mResumed.remove(a); }
			public void onActivityStopped(Activity a) { mStarted.remove(a); }
			public void onActivitySaveInstanceState(Activity a, Bundle b) { }
		});
	}

	/** Builds the App the settings restarted, once the task it clears has gone as on the device. */
	private App restart(FragmentActivity settings, String action) {
		// Takes the intent settings started and checks that it targets App, carries the expected
		// action and sets CLEAR_TASK.
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(App.class.getName(), intent.getComponent().getClassName());
		assertEquals(action, intent.getAction());
		// The flag is one bit of the flags mask, so a nonzero AND means it is set.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		// The recorded intent has no effect on the open activities, so each tracked activity is
		// taken down here through Instrumentation.
		Instrumentation host = new Instrumentation();
		// The loop runs over a copy because onActivityDestroyed removes from mTask. Iterating
		// mTask itself would throw ConcurrentModificationException.
		for (Activity a : new ArrayList<>(mTask)) {
			// Pause runs only for resumed activities and stop only for started ones, keeping the
			// order pause, stop, destroy that the lifecycle requires.
			if (mResumed.contains(a)) {
				host.callActivityOnPause(a);
			}
			if (mStarted.contains(a)) {
				host.callActivityOnStop(a);
			}
			host.callActivityOnDestroy(a);
		}
		// The new App gets the same intent, so its action tells App why it was started again.
		return Robolectric.buildActivity(App.class, intent).setup().get();
	}

	private Navigation toNavigation(App app) {
		// App starts Navigation only when its start-up is finished, so the test waits for that
		// intent before building from it.
		waitFor("the main navigation", () -> shadowOf(app).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(Navigation.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	private static void chooseLanguage(App app) {
		// The wait includes the fragment's view because the button is looked up in it.
		waitFor("the language choice", () -> screen(app) instanceof AppLanguageSelectionFragment && screen(app).getView() != null);
		screen(app).getView().findViewById(R.id.lang_one_button).performClick();
	}

	private static String text(SettingFragments settings, int id) {
		return ((TextView) screen(settings).getView().findViewById(id)).getText().toString();
	}

	@Test
	public void anotherLanguageRestartsTheAppRelabelledRightToLeft() {
		SettingFragments settings = openSettings(main());
		choose(settings, "Language");
		((WheelView) screen(settings).getView().findViewById(R.id.wheel)).setCurrentItem(1);
		// Confirms the second wheel item, which the restart below must report as the GUI language
		// "ar".
		screen(settings).getView().findViewById(R.id.button).performClick();
		// The action must be ACTION_LANGUAGE_CHANGED, and App must then run on to the main
		// navigation by itself.
		Navigation main = toNavigation(restart(settings, FE.ACTION_LANGUAGE_CHANGED));
		assertEquals("ar", FE.Lang().guiLanguage);
		// The Arabic choice switches the whole configuration to right-to-left.
		assertEquals(View.LAYOUT_DIRECTION_RTL, main.getResources().getConfiguration().getLayoutDirection());
		SettingFragments relabelled = openSettings(main);
		// relabelled is a new final variable because the lambda can only capture effectively final
		// locals.
		waitFor("the settings list", () -> screen(relabelled) instanceof SettingsListFragment);
		assertTrue(RunApp.texts(((SettingsListFragment) screen(relabelled)).getListView()).contains("النطاق"));
	}

	@Test
	public void anEmptyDomainRestartsTheAppAgainstTheDefaultDomain() {
		SettingFragments settings = openSettings(main());
		choose(settings, "Server");
		EditText input = screen(settings).getView().findViewById(R.id.input);
		// An empty entry is the case under test: the domain falls back to the default.
		input.setText("");
		screen(settings).getView().findViewById(R.id.button).performClick();
		// Saving a domain restarts App with ACTION_DOMAIN_CHANGED.
		App app = restart(settings, FE.ACTION_DOMAIN_CHANGED);
		// everything is loaded again from the new portal, up to the language choice
		waitFor("the language choice", () -> screen(app) instanceof AppLanguageSelectionFragment);
		// The default domain is what UrlManager holds once the restart has loaded everything
		// again.
		assertEquals("inflight.example", UrlManager.I.Scm().domain);
		assertTrue(FE.IsAuthenticated());
	}

	@Test
	public void aPersonalLoginShowsThePassengerAndTheLogoutEndsIt() {
		// With HasEPD on, the Login entry offers a personal login. leaveTheApp turns it off again.
		portal.push("HasEPD", "On");
		SettingFragments settings = openSettings(main());
		choose(settings, "Login");
		assertEquals("Log in", text(settings, R.id.login_logout_button));
		screen(settings).getView().findViewById(R.id.login_logout_button).performClick();
		// Logging in restarts App with the authentication action. App then asks for the language
		// before the login page.
		App app = restart(settings, FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST);
		chooseLanguage(app);
		waitFor("the login page", () -> screen(app) instanceof LoginFragment && screen(app).getView() != null);
		((LoginFragment) screen(app)).itinerary.setText("abc123");
		((LoginFragment) screen(app)).seat.setText("12a");
		// Submitting itinerary and seat logs in, and App runs on to the main navigation.
		screen(app).getView().findViewById(R.id.button).performClick();

		SettingFragments personal = openSettings(toNavigation(app));
		choose(personal, "Login");
		assertEquals("Jane Doe", text(personal, R.id.login_name));
		// The seat and the itinerary are typed in lower case but shown in upper case, so these
		// checks also cover that conversion.
		assertEquals("12A", text(personal, R.id.login_seat));
		assertEquals("ABC123", text(personal, R.id.login_class));
		// The personal session's client id is kept to show that the logout replaces it.
		String clientId = FE.clientId();
		assertEquals("Log out", text(personal, R.id.login_logout_button));
		screen(personal).getView().findViewById(R.id.login_logout_button).performClick();
		// Logging out restarts with the action that asks for a new GUID. After the language choice
		// the test waits for the new anonymous session.
		chooseLanguage(restart(personal, FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST_WITH_NEW_GUID));
		waitFor("the anonymous session", FE::IsAuthenticated);
		// The new session must be anonymous and must carry a different client id.
		assertTrue(!FE.client().isPersonalized() && !clientId.equals(FE.clientId()));
	}

	@Test
	public void aPinSetsTheRestrictionAndOnlyTheRightPinRemovesIt() {
		SettingFragments settings = openSettings(main());
		choose(settings, "Parental control");
		GridView grid = screen(settings).getView().findViewById(R.id.restrictions_grid);
		// Selects the first restriction of the grid. No row view is needed, so null is passed.
		grid.performItemClick(null, 0, 0);
		screen(settings).getView().findViewById(R.id.button).performClick();
		waitFor("the PIN to set", () -> screen(settings) instanceof ParentalControlPinFragment && screen(settings).getView() != null);
		// A two-digit PIN is refused with the invalid PIN dialog, and nothing is set.
		pin(settings, "12");
		waitFor("the invalid PIN dialog", () -> settings.getSupportFragmentManager().findFragmentByTag("ParentalInvalidPinDialog") != null);
		pin(settings, "1234");
		// The four-digit PIN sets the restriction, which the portal keeps per client id.
		waitFor("the restriction", () -> "0,6".equals(portal.parentalRestriction(FE.clientId())));
		assertEquals("Parental control", shadowOf(alert(settings, "ParentalControlSetDialog")).getTitle().toString());

		// a new restriction needs the PIN of the one set
		choose(settings, "Parental control");
		grid = screen(settings).getView().findViewById(R.id.restrictions_grid);
		// Choosing another restriction while one is set makes the PIN fragment ask for the current
		// PIN (isSetInstance false) instead of a new one.
		grid.performItemClick(null, 1, 1);
		screen(settings).getView().findViewById(R.id.button).performClick();
		waitFor("the PIN to enter", () -> screen(settings) instanceof ParentalControlPinFragment && screen(settings).getView() != null
				&& !((ParentalControlPinFragment) screen(settings)).isSetInstance());
		pin(settings, "9999");
		waitFor("the wrong PIN dialog", () -> settings.getSupportFragmentManager().findFragmentByTag("ParentalWrongPinDialog") != null);
		// A wrong PIN leaves the portal's restriction as it was.
		assertEquals("0,6", portal.parentalRestriction(FE.clientId()));
		pin(settings, "1234");
		// The right PIN removes the restriction altogether; the portal then has none for the
		// client.
		waitFor("the restriction lifted", () -> portal.parentalRestriction(FE.clientId()) == null);
	}

	/**
	 * The same fragment sets and checks PINs: this types the PIN into its input and presses its
	 * confirm button.
	 */
	private static void pin(SettingFragments settings, String pin) {
		((ParentalControlPinFragment) screen(settings)).input.setText(pin);
		screen(settings).getView().findViewById(R.id.button).performClick();
	}

	@Test
	public void backTwiceOnTheMainNavigationLeavesTheApp() {
		Navigation main = main();
		// The first back press only shows the toast and keeps the main navigation open.
		main.onBackPressed();
		assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());
		assertTrue(!main.isFinishing());
		main.onBackPressed();
		// Running the main looper's queued work lets the finishing spread to the other activities.
		shadowOf(Looper.getMainLooper()).idle();
		// the start-up screen too
		assertTrue(mTask.size() > 1);
		for (Activity screen : mTask) {
			assertTrue(screen + " finished", screen.isFinishing());
		}
		// Leaving the app marks the URLs as not loaded and ends the authenticated session.
		assertEquals(false, UrlManager.didUrlsLoaded);
		assertTrue(!FE.IsAuthenticated());
	}
}
