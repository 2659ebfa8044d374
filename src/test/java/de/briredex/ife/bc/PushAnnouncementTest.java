/*
 * Checks a public announcement push. With PA On, the announcement view must become visible with
 * the localised text. While it shows, neither the settings item nor the back key starts an
 * activity or finishes the screen, and the app acknowledges PA to the portal. After PA Off the
 * view is GONE and settings starts an activity again.
 */
package de.briredex.ife.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import de.briredex.ife.bc.activity.Navigation;

public class PushAnnouncementTest extends PushTest {

	@Test
	public void aPublicAnnouncementCoversTheScreenUntilItEnds() {
		Navigation nav = main().get();
		View pa = nav.findViewById(R.id.public_announcement);
		// Looked up once from the built menu, so the same item is selected before and after the
		// announcement.
		MenuItem settings = optionsMenu(nav).findItem(R.id.ab_menu_settings);
		portal.push("PA", "On");
		waitFor("the announcement", () -> pa.getVisibility() == View.VISIBLE);
		assertEquals(text(R.string.public_announcement_text, "public.announcement.text"),
				((TextView) pa.findViewById(R.id.pa_text)).getText().toString());
		nav.onOptionsItemSelected(settings);
		nav.onBackPressed();
		assertNull(shadowOf(nav).getNextStartedActivity());
		assertFalse(nav.isFinishing());
		waitFor("the acknowledgement", () -> acknowledged("PA"));

		portal.push("PA", "Off");
		waitFor("the end of the announcement", () -> pa.getVisibility() == View.GONE);
		nav.onOptionsItemSelected(settings);
		assertNotNull(shadowOf(nav).getNextStartedActivity());
	}
}
