/*
 * With the portal stopped, App's start-up ends on the error screen. Once the portal is started
 * again, try again continues to the language choice.
 */
package de.briredex.ife.bc;

import org.junit.Test;
import org.robolectric.Robolectric;

import de.briredex.ife.bc.activity.App;
import de.briredex.ife.bc.fragment.AppLanguageSelectionFragment;
import de.briredex.ife.bc.fragment.ErrorFragment;
import de.briredex.ife.stub.Portal;

public class StartUpRetryTest extends PortalTestCase {

	@Test
	public void tryAgainGoesOnOnceThePortalAnswers() throws Exception {
		Portal.stop();
		App app = Robolectric.buildActivity(App.class, RunApp.launchIntent()).setup().get();
		waitFor("the error screen", () -> screen(app) instanceof ErrorFragment);
		// The new instance replaces the portal field, so later calls in this test case reach the
		// running portal.
		portal = Portal.start();
		screen(app).getView().findViewById(R.id.button_try_again).performClick();
		waitFor("the language choice", () -> screen(app) instanceof AppLanguageSelectionFragment);
	}
}
