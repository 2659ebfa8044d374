/*
 * Plays a forced video that the crew pushes while the main navigation is open. The ForcedMediaID
 * push must start ForcedVideoPlayerActivity. The test builds that activity, gives it its player
 * and waits until it finishes. It then checks that the licence-error count rose by exactly one,
 * that the result is RESULT_OK and that FE.ForcedVideoPlaybackInProgress is false again.
 */
package de.briredex.ife.bc;

import static de.briredex.ife.bc.VideoPlaybackTest.licenceErrors;
import static de.briredex.ife.bc.VideoPlaybackTest.playerOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import de.briredex.ife.bc.activity.ForcedVideoPlayerActivity;
import de.briredex.ife.bc.activity.Navigation;

/** A forced video from the crew runs up to the licence error path. */
public class ForcedVideoTest extends PortalTestCase {

	@Test
	public void aForcedVideoPushEndsAtTheLicence() {
		Navigation nav = Robolectric.buildActivity(Navigation.class, startToNavigation()).setup().get();
		// The count is read before the push, so the later check needs exactly one new licence
		// error and ignores earlier ones.
		int before = licenceErrors();
		portal.push("ForcedMediaID", FE.receivedInstanceName() + "/en/Video/trailer1.xml");
		try {
			waitFor("the forced video player", () -> shadowOf(nav).peekNextStartedActivity() != null);
			Intent intent = shadowOf(nav).getNextStartedActivity();
			assertEquals(ForcedVideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
			ForcedVideoPlayerActivity forced = Robolectric.buildActivity(ForcedVideoPlayerActivity.class, intent).setup().get();
			playerOf(forced, R.id.forced_video_fragment);
			waitFor("the forced video to end", forced::isFinishing);
			assertEquals(before + 1, licenceErrors());
			assertEquals(Activity.RESULT_OK, shadowOf(forced).getResultCode());
			assertFalse(FE.ForcedVideoPlaybackInProgress);
		} finally {
			// Runs even when an assertion fails, so the forced-media key never stays set past this
			// test.
			portal.push("ForcedMediaID", "null");
		}
	}

}
