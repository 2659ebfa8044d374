/*
 * Checks a crew message that carries an item link. The text must appear as the first view of the
 * live ticker frame, and the app must acknowledge CrewMessage. A click on the frame's last child
 * must start ChangeIfeItemLoadingActivity with the live-ticker initial-position extra. That
 * activity is built and run until it finishes. The Details intent it starts must carry the
 * navigation id of the trailer1 video under the received instance name.
 */
package de.briredex.ife.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import de.briredex.ife.bc.activity.ChangeIfeItemLoadingActivity;
import de.briredex.ife.bc.activity.Details;
import de.briredex.ife.bc.activity.Navigation;
import de.briredex.ife.bc.fragment.LiveTickerFragment;

public class PushLiveTickerTest extends PushTest {

	@Test
	public void aLiveTickerRunsAndItsLinkOpensTheItem() {
		Navigation nav = main().get();
		// The link in the second argument is an ife item address; the navigation id checked at the
		// end is derived from it.
		portal.pushCrewMessage("Duty free now open", "ife://item@Video=trailer1", 0);
		waitFor("the live ticker", () -> {
			Fragment f = nav.getSupportFragmentManager().findFragmentById(R.id.live_ticker_fragment);
			return f instanceof LiveTickerFragment && f.getView() != null;
		});
		// The ticker's frame: its first child is a ScrollView that holds the message text, and its
		// last child is the view clicked to follow the link.
		ViewGroup frame = nav.getSupportFragmentManager().findFragmentById(R.id.live_ticker_fragment).getView()
				.findViewById(R.id.live_ticker_frame_container);
		assertEquals("Duty free now open", ((TextView) ((ScrollView) frame.getChildAt(0)).getChildAt(0)).getText().toString());
		waitFor("the acknowledgement", () -> acknowledged("CrewMessage"));

		frame.getChildAt(frame.getChildCount() - 1).performClick();
		Intent open = shadowOf(nav).getNextStartedActivity();
		assertEquals(ChangeIfeItemLoadingActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.hasExtra("de.briredex.ife.keys.extra.liveticker.initial.position"));
		// The loading activity is built from the recorded intent; Robolectric only records the
		// start request.
		ChangeIfeItemLoadingActivity loading = Robolectric.buildActivity(ChangeIfeItemLoadingActivity.class, open).setup().get();
		waitFor("the item", loading::isFinishing);
		Intent details = shadowOf(loading).getNextStartedActivity();
		assertEquals(Details.class.getName(), details.getComponent().getClassName());
		assertEquals(FE.receivedInstanceName() + "/en/Video/trailer1.xml", details.getStringExtra("de.briredex.ife.keys.extra.navigation.id"));
	}
}
