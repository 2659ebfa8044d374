/*
 * Checks the portal's theme on the main navigation: the start-up theme's logo, item text color and
 * text background first. Then a pushed theme replaces that look, App is started again and a new
 * Navigation is built. restarted follows that restart, and logoWidth and itemTitle read what the
 * checks compare. Leaving with two back presses removes the theme files and values.
 */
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

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import de.briredex.ife.bc.activity.App;
import de.briredex.ife.bc.activity.Navigation;

/**
 * The portal's theme (stubs/data/theme) on the screens, from start-up and from a CurrentTheme push.
 * One test: the push restarts App through a receiver kept for the process, which a second test would not have.
 */
public class ThemeTest extends PortalTestCase {

	@After
	public void leaveTheApp() {
		portal.push("CurrentTheme", "default");
		FE.resetApplication(RuntimeEnvironment.getApplication());
	}

	@Test
	public void theStartUpThemeThenAPushedThemeStyleTheScreensUntilTheAppIsLeft() {
		Navigation nav = Robolectric.buildActivity(Navigation.class, startToNavigation()).setup().get();
		// default: ab_logo.png is 4x2 (the built-in 16x16), the item text orange, the text block a nine-patch
		assertEquals(4, logoWidth(nav));
		// The item title color comes from the default theme.
		assertEquals(0xFFF0A000, itemTitle(nav).getCurrentTextColor());
		assertTrue(((View) itemTitle(nav).getParent()).getBackground() instanceof android.graphics.drawable.NinePatchDrawable);

		portal.push("CurrentTheme", "night");
		// The push starts App again; restarted follows it, and Navigation is rebuilt from the
		// intent it returns.
		nav = Robolectric.buildActivity(Navigation.class, restarted()).setup().get();
		assertEquals(0xFF80C0FF, itemTitle(nav).getCurrentTextColor());
		// the night theme brings no images: the default theme's are gone with it
		assertEquals(16, logoWidth(nav));

		// back twice on the main navigation leaves the app, which resets it
		nav.onBackPressed();
		nav.onBackPressed();
		// The second back press finishes the main navigation, and leaving resets the app.
		assertTrue(nav.isFinishing());
		// After the reset, the theme folder is gone and no theme values are left.
		assertFalse(new File(FE.FRONTEND_THEME_PATH).exists());
		assertTrue(FE.themeValues().isEmpty());
	}

	/** The theme push starts App again; it runs on to the main navigation, whose intent is returned. */
	static Intent restarted() {
		// The restart is recorded on the application rather than on an activity, so the wait and
		// the intent come from the application's shadow.
		waitFor("the restart", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(App.class.getName(), intent.getComponent().getClassName());
		App app = Robolectric.buildActivity(App.class, intent).setup().get();
		waitFor("the main navigation", () -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	static int logoWidth(Navigation nav) {
		// The action bar's home view shows the logo; its intrinsic width tells the themed image
		// from the built-in one.
		return ((ImageView) nav.findViewById(android.R.id.home)).getDrawable().getIntrinsicWidth();
	}

	static TextView itemTitle(Navigation nav) {
		GridView items = screen(nav).getView().findViewById(R.id.itemsController);
		// The grid fills after setup, so the test waits for its first child before reading the
		// title.
		waitFor("the items", () -> items.getChildCount() > 0);
		return items.getChildAt(0).findViewById(R.id.categoryText);
	}
}
