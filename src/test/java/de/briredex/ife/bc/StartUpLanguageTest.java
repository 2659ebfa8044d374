/*
 * Starts App from the launch intent, picks the second language on the language choice and waits
 * until App starts its next activity. The loading screen must then show its label in Arabic and
 * lay out right to left.
 */
package de.briredex.ife.bc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.view.View;
import android.widget.TextView;
import de.briredex.ife.bc.activity.App;
import de.briredex.ife.bc.fragment.AppLanguageSelectionFragment;

public class StartUpLanguageTest extends PortalTestCase {

	@Test
	public void theChosenLanguageRelabelsTheScreenRightToLeft() {
		App app = Robolectric.buildActivity(App.class, RunApp.launchIntent()).setup().get();
		waitFor("the language choice", () -> screen(app) instanceof AppLanguageSelectionFragment);
		// The second button is the language whose dictionary gives the Arabic loading text checked
		// below.
		screen(app).getView().findViewById(R.id.lang_two_button).performClick();
		waitFor("the next screen", () -> shadowOf(app).peekNextStartedActivity() != null);
		// the loading screen, relabelled from the Arabic dictionary once it has arrived
		assertEquals("جار التحميل…", ((TextView) screen(app).getView().findViewById(R.id.loading_text)).getText().toString());
		// The chosen language also switches the layout direction of App's configuration.
		assertEquals(View.LAYOUT_DIRECTION_RTL, app.getResources().getConfiguration().getLayoutDirection());
	}
}
