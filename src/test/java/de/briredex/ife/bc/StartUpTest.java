/*
 * Starts the app up to the main navigation screen and checks the screen, the app state, and the
 * aircraft values read when the SCM request finishes.
 */
package de.briredex.ife.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import de.briredex.ife.bc.activity.App;
import de.briredex.ife.bc.activity.Navigation;
import de.briredex.ife.bc.network.ScmRequest;

public class StartUpTest extends PortalTestCase {

	@Test
	public void startsToTheMainNavigation() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof FE);
		// the SCM's host settings give the aircraft type and tail number, before the push channel repeats them
		String[] aircraft = {null};
		// Registered before startToNavigation so it sees the SCM request finish; the one-element
		// array lets the lambda store its result.
		FE.getStartupQueue().addRequestFinishedListener(r -> {
			if (ScmRequest.class.isInstance(r)) {
				aircraft[0] = FE.AcTypeId() + " " + FE.AcTileNumber();
			}
		});
		Intent next = startToNavigation();
		assertEquals(Navigation.class.getName(), next.getComponent().getClassName());
		assertEquals(App.AppState.NAVIGATION_SHOW, FE.applicationState);
		// Stays null, and fails here, if no ScmRequest finished during start-up.
		assertEquals("A320 D-ABCD", aircraft[0]);
	}
}
