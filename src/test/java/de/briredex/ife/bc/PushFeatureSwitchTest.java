/*
 * Checks feature-switch pushes on the main navigation. Shopping Off must show ShopDialog with its
 * text, and after confirming it, Shopping On sets FE.Shop_ON. An AVoD On that arrives while the
 * activity is paused must not open AvodDialog then, but must open it on resume. Once confirmed, it
 * must not come back on the next pause and resume.
 */
package de.briredex.ife.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import android.app.AlertDialog;
import android.content.DialogInterface;
import de.briredex.ife.bc.activity.Navigation;

public class PushFeatureSwitchTest extends PushTest {

	@Test
	public void aFeatureSwitchGoesOffAndOnAgainAlsoOnAResumedScreen() {
		ActivityController<Navigation> controller = main();
		Navigation nav = controller.get();
		portal.push("Shopping", "Off");
		AlertDialog shopOff = alert(nav, "ShopDialog");
		assertEquals(text(R.string.shop_off, "shop.off"), message(shopOff));
		shopOff.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		portal.push("Shopping", "On");
		waitFor("the shop to be on", () -> FE.Shop_ON);

		// the switch comes while the passenger is away from the screen: it is shown on return
		portal.push("AVoD", "Off");
		// Waits for the flag before pausing, so the Off switch is handled while the screen is
		// still resumed.
		waitFor("AVoD off", () -> !FE.AVoD_ON);
		controller.pause();
		portal.push("AVoD", "On");
		waitFor("AVoD on", () -> FE.AVoD_ON);
		assertNull(nav.getSupportFragmentManager().findFragmentByTag("AvodDialog"));
		controller.resume();
		AlertDialog avodOn = alert(nav, "AvodDialog");
		assertEquals(text(R.string.avod_on, "avod.on"), message(avodOn));
		avodOn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the alert to go", () -> nav.getSupportFragmentManager().findFragmentByTag("AvodDialog") == null);
		// confirmed: not shown again on the next return
		controller.pause().resume();
		// A condition that is already true lets one looper slice run, so a dialog posted on resume
		// would be attached before the null check.
		waitFor("the screen", () -> true);
		assertNull(nav.getSupportFragmentManager().findFragmentByTag("AvodDialog"));
	}
}
