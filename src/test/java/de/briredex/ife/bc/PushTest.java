/*
 * Shared setup for the push tests. It pauses the Choreographer before each test and starts the app
 * up to the main navigation. It also reads an alert's message, resolves a localised text and
 * checks whether the portal recorded an acknowledgement for a key.
 */
package de.briredex.ife.bc;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import android.app.AlertDialog;
import de.briredex.ife.bc.activity.Navigation;
import de.briredex.ife.bc.helper.Helper;

/**
 * Base of the Push*Test classes (its helpers serve HeadsetTest too): what the crew and the portal push to a passenger on the main navigation. One test per class: the
 * screens startToNavigation() leaves keep their push channel bound, so a second test in the JVM would get each
 * push twice.
 */
public abstract class PushTest extends PortalTestCase {

	/** The host draws frames as the clock goes on, not at once: a live ticker never stops moving. */
	@Before
	public void framesFollowTheClock() {
		ShadowChoreographer.setPaused(true);
	}

	static ActivityController<Navigation> main() {
		return Robolectric.buildActivity(Navigation.class, startToNavigation()).setup();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	static String text(int id, String key) {
		// Resolved through Helper.getLanguageResource with both the resource id and the key, so
		// the expected text is the same lookup the test compares the screen against.
		return Helper.getLanguageResource(RuntimeEnvironment.getApplication(), id, key);
	}

	static boolean acknowledged(String key) {
		// A substring match on each raw acknowledgement; the quotes around the key keep PA from
		// matching a longer key that starts with PA.
		return portal.acknowledgements().stream().anyMatch(a -> a.contains("\"Key\":\"" + key + "\""));
	}
}
