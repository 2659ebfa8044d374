/*
 * Starts with the portal's default theme, then pushes a theme that has no ZIP. The main navigation
 * rebuilt after the restart must show the built-in text color and logo. After the test the theme
 * is set back to default and the application is reset.
 */
package de.briredex.ife.bc;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import de.briredex.ife.bc.activity.Navigation;

/** A theme that fails gives the built-in look (its own class: see ThemeTest). */
public class ThemeFallbackTest extends PortalTestCase {

	@After
	public void leaveTheApp() {
		portal.push("CurrentTheme", "default");
		FE.resetApplication(RuntimeEnvironment.getApplication());
	}

	@Test
	public void aPushedThemeWithoutItsZipLeavesTheBuiltInLook() {
		Navigation nav = Robolectric.buildActivity(Navigation.class, startToNavigation()).setup().get();
		// The default theme's logo image gives the width checked here, before the push.
		assertEquals(4, ThemeTest.logoWidth(nav));
		// the SCM names the theme "gone", but the portal has no ZIP for it
		portal.push("CurrentTheme", "gone");
		// restarted follows the restart the push causes, up to the main navigation.
		nav = Robolectric.buildActivity(Navigation.class, ThemeTest.restarted()).setup().get();
		assertEquals(0xFFFFFFFF, ThemeTest.itemTitle(nav).getCurrentTextColor());
		// The logo is back to the built-in image's width.
		assertEquals(16, ThemeTest.logoWidth(nav));
	}
}
