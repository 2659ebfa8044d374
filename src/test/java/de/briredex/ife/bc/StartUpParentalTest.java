/*
 * Sets the portal's parental module so that start-up shows a parental choice after the language
 * choice. The test checks the restrictions offered, picks the second one and confirms it. Once App
 * has started its next activity, the portal must hold the matching restriction for this client.
 */
package de.briredex.ife.bc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.widget.GridView;
import de.briredex.ife.bc.activity.App;
import de.briredex.ife.bc.fragment.AppLanguageSelectionFragment;
import de.briredex.ife.bc.fragment.AppParentalStartingChoiceFragment;

public class StartUpParentalTest extends PortalTestCase {

	@Test
	public void theParentalStartingChoiceSetsTheChosenRestriction() {
		// This module makes start-up ask for a parental restriction.
		portal.setParentalModule("ParentalControl.Starting.Choice");
		App app = Robolectric.buildActivity(App.class, RunApp.launchIntent()).setup().get();
		waitFor("the language choice", () -> screen(app) instanceof AppLanguageSelectionFragment);
		screen(app).getView().findViewById(R.id.lang_one_button).performClick();
		waitFor("the parental choice", () -> screen(app) instanceof AppParentalStartingChoiceFragment);
		GridView restrictions = screen(app).getView().findViewById(R.id.parental_restrictions_grid);
		// Two restrictions are offered, in this order.
		assertEquals(Arrays.asList("Children", "Teens"), RunApp.texts(restrictions));
		// Picks the second restriction; no row view is needed, so null is passed.
		restrictions.performItemClick(null, 1, 1);
		screen(app).getView().findViewById(R.id.parental_button).performClick();
		waitFor("the next screen", () -> shadowOf(app).peekNextStartedActivity() != null);
		// The restriction is stored on the portal under the client id.
		assertEquals("0,6,12", portal.parentalRestriction(FE.clientId()));
	}
}
