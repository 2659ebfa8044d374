/*
 * Runs start-up to its end and checks that it leads to the main navigation, with the application
 * state set to match.
 */
package de.briredex.ife.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import de.briredex.ife.bc.activity.App;
import de.briredex.ife.bc.activity.Navigation;

public class StartUpTest extends PortalTestCase {

	@Test
	public void startsToTheMainNavigation() {
		// Checks that the test runs with FE as its application.
		assertTrue(RuntimeEnvironment.getApplication() instanceof FE);
		Intent next = startToNavigation();
		assertEquals(Navigation.class.getName(), next.getComponent().getClassName());
		assertEquals(App.AppState.NAVIGATION_SHOW, FE.applicationState);
	}
}
