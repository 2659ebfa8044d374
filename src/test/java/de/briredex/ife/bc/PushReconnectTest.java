/*
 * Checks that a push channel that keeps falling silent ends in the retry screen. Once the main
 * navigation is up, the Scm receive timeout and the reconnect limit are lowered. The test then
 * waits until some activity is started with the retry-screen action, builds App from that intent
 * and waits for its ErrorFragment.
 */
package de.briredex.ife.bc;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import de.briredex.ife.bc.activity.App;
import de.briredex.ife.bc.fragment.ErrorFragment;
import de.briredex.ife.bc.model.Scm;

public class PushReconnectTest extends PushTest {

	@Test
	public void theSilentChannelReconnectsUntilAppShowsItsRetryScreen() {
		main();
		// the portal pings every 5 s: a receive timeout of 1 s makes each gap a silence
		Scm.atomServiceConnectionReceiveTimeout = 1;
		Scm.atomServiceReconnectCycleDetectionMaxReconnects = 3;
		waitFor("the retry screen", () -> {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			return next != null && FE.ACTION_REQUIRED_SHOW_RETRY_SCREEN.equals(next.getAction());
		});
		// App is built from the intent the application recorded, and its first screen must become
		// an ErrorFragment.
		App app = Robolectric.buildActivity(App.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		waitFor("the error screen", () -> screen(app) instanceof ErrorFragment);
	}
}
