/*
 * Checks that a crew text message that arrives during a public announcement is held back. While PA
 * is On, the message reaches FE.messageBuffer but TextMessageDialog0 stays absent. After PA Off
 * the dialog shows the message text, and it goes away once confirmed.
 */
package de.briredex.ife.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import android.app.AlertDialog;
import android.content.DialogInterface;
import de.briredex.ife.bc.activity.Navigation;

public class PushTextMessageTest extends PushTest {

	@Test
	public void aTextMessageWaitsForTheEndOfAnAnnouncement() {
		Navigation nav = main().get();
		portal.push("PA", "On");
		waitFor("the announcement", () -> FE.PublicAnnouncementInProgress);
		portal.pushCrewMessage("Please return to your seat", null, 1);
		waitFor("the message", () -> FE.messageBuffer.size() > 0);
		// One extra looper slice, so a dialog posted after buffering would already be attached
		// before the null check.
		waitFor("the screen", () -> true);
		assertNull(nav.getSupportFragmentManager().findFragmentByTag("TextMessageDialog0"));

		portal.push("PA", "Off");
		// Waits until the dialog is showing, since it appears only once the announcement has
		// ended.
		AlertDialog message = alert(nav, "TextMessageDialog0");
		assertEquals("Please return to your seat", message(message));
		message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the message to go", () -> nav.getSupportFragmentManager().findFragmentByTag("TextMessageDialog0") == null);
	}
}
