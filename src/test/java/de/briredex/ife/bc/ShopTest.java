/*
 * Takes the shop from the main navigation to a finished or cancelled order. Before each test
 * Shopping is turned on, the cart is emptied, any open tab is closed and the main navigation is
 * built. addToCartAndOpenIt adds a product on its Details screen, waits for the action bar badge
 * to count it and opens ShopActivity from the badge. Payment then runs as a chain of popup
 * fragments (seat or delivery, card, review, confirmation), each moved on with popupPositive. The
 * tests compare what the screens show with the order, stock and message log the portal's shop
 * keeps.
 */
package de.briredex.ife.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import com.fasterxml.jackson.databind.JsonNode;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import de.briredex.ife.bc.activity.Details;
import de.briredex.ife.bc.activity.Navigation;
import de.briredex.ife.bc.activity.ShopActivity;
import de.briredex.ife.bc.activity.SingleVideoPlayerActivity;
import de.briredex.ife.bc.enums.EnumShopFragmentType;
import de.briredex.ife.bc.enums.EnumShopOrderStatus;
import de.briredex.ife.bc.helper.Helper;

/** The shop, from a product's Details through the cart to the payment, against the stand-in shop. */
public class ShopTest extends PortalTestCase {

	/**
	 * Built again before every test; the entry point for all navigation.
	 */
	private Navigation mNav;

	@Before
	public void toTheMainNavigationWithAnEmptyCart() {
		// The push happens only when the portal does not already have Shopping on. The tab test
		// turns it off, and this brings it back for the tests that follow.
		if (!"On".equals(portal.setting("Shopping"))) {
			portal.push("Shopping", "On");
		}
		// Cart size and tab state are checked in the tests, so every test starts with an empty
		// cart and no open tab.
		FE.shopManager.reset();
		FE.openTabManager.closeTab();
		mNav = Robolectric.buildActivity(Navigation.class, startToNavigation()).setup().get();
	}

	/** The first shown view under root that shows exactly text, or null. */
	static View find(View root, String text) {
		// The search is depth-first and visits a view before its children. A TextView matches only
		// on the exact full text and only while shown, so hidden copies of the same label are
		// passed over.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
			return root;
		}
		// The instanceof check in the condition ends the loop at once for views that are not
		// groups.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = find(((ViewGroup) root).getChildAt(i), text);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	/** Main navigation → Shop → the item's Details → add to cart; then the cart badge → ShopActivity. */
	ShopActivity addToCartAndOpenIt(String title) {
		// Opening Shop from the main navigation gives another Navigation, and the item with the
		// title on it gives Details.
		Details details = openItem(openItem(mNav, "Shop", Navigation.class), title, Details.class);
		// The badge check is relative to this count. For example, with an empty cart before is 0,
		// and the wait ends when the size is above 0 and the badge reads "1".
		int before = FE.shopManager.size();
		waitFor("the add button", () -> details.findViewById(R.id.add_to_cart) != null && details.findViewById(R.id.add_to_cart).isShown());
		details.findViewById(R.id.add_to_cart).performClick();
		// The badge and the shop icon are in the action bar, so they are searched from the
		// window's decor view and not from the content.
		View bar = details.getWindow().getDecorView();
		waitFor("the cart badge", () -> FE.shopManager.size() > before && bar.findViewById(R.id.ab_shop_items_count) != null
				&& ((TextView) bar.findViewById(R.id.ab_shop_items_count)).getText().toString().equals(String.valueOf(before + 1)));
		bar.findViewById(R.id.ab_shop_image).performClick();
		// The shop icon starts ShopActivity from Details; its intent is taken and built here.
		waitFor("the shop", () -> shadowOf(details).peekNextStartedActivity() != null);
		ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
		// Returning only once the cart row shows lets callers act on the cart right away.
		waitFor("the cart row", () -> find(shop.findViewById(R.id.shop_grid_cart_items), title) != null);
		return shop;
	}

	/** Pay in the cart; returns the first step's view once the order is on the portal. */
	static View pay(ShopActivity shop, EnumShopFragmentType firstStep) {
		shop.findViewById(R.id.shop_button_pay).performClick();
		View v = popup(shop, firstStep);
		// The order is created on the portal when paying. Waiting for PENDING makes sure orderId
		// and order() point at it before the caller goes on.
		waitFor("the order", () -> FE.shopManager.getOrderStatus() == EnumShopOrderStatus.PENDING);
		return v;
	}

	/** Pay in the cart and pass the seat step; returns the card form. */
	static View cardForm(ShopActivity shop) {
		// Only for carts whose first step is the seat; pay fails otherwise.
		pay(shop, EnumShopFragmentType.SEAT);
		shop.popupPositive.performClick();
		return popup(shop, EnumShopFragmentType.PAYWITHCREDIT);
	}

	/** The last card trial: the shop says the order is cancelled, and the portal cancels it. */
	static void payAndSeeTheOrderCancelled(ShopActivity shop, String orderId) {
		// Expects the card form filled for the last allowed trial; pressing positive submits it.
		shop.popupPositive.performClick();
		AlertDialog cancelled = alert(shop, "ShopTextMessageDialog");
		// The message only has to end with the cancelled text, so other text before it does not
		// matter.
		assertTrue(shadowOf(cancelled).getMessage().toString().endsWith(text(shop, R.string.shop_please_fill_in_cancelled, "shop.please.fill.in.cancelled")));
		// The order counts as cancelled only once the portal's record shows Canceled true.
		waitFor("the cancel", () -> portal.shop().order(orderId).path("Canceled").asBoolean());
	}

	static View popup(ShopActivity shop, EnumShopFragmentType type) {
		// The fragment must be of the requested type and resumed, so its view exists when it is
		// returned.
		waitFor(type.name(), () -> shop.getPopupFragment() != null && shop.getPopupFragment().getType() == type && shop.getPopupFragment().isResumed());
		return shop.getPopupFragment().getView();
	}

	static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	/**
	 * Expiry, holder and CVV are fixed valid values, so the number alone decides a trial. Callers
	 * change one field afterwards to test it, as the CVV test does.
	 */
	static void card(View card, String number) {
		type(card, R.id.card_number_field, number);
		type(card, R.id.card_valid_date_month_field, "12");
		type(card, R.id.card_valid_date_year_field, "39");
		type(card, R.id.card_holder_name_field, "Ann Lee");
		type(card, R.id.card_cvv_code_field, "123");
	}

	static String text(ShopActivity shop, int id, String key) {
		// Labels are resolved by resource id and key for the current language, so the asserts
		// match whatever language the shop shows.
		return Helper.getLanguageResource(shop, id, key);
	}

	/** What the shop received after the first n messages. */
	static List<String> received(int n) {
		// n is the log size taken before an action, so the tail is exactly what that action sent.
		// For example, with 5 seen and 7 logged, the last two remain.
		List<String> all = portal.shop().received();
		return all.subList(n, all.size());
	}

	static JsonNode order() {
		// The order the order history names as current, as the portal's shop records it.
		return portal.shop().order(FE.orderHistoryManager.orderId());
	}

	/** Confirms the review and checks that its final amount, expected, is what the shop charged for the order. */
	static void confirmReview(ShopActivity shop, String expected) {
		View review = popup(shop, EnumShopFragmentType.ORDERREVEW);
		assertEquals(expected, ((TextView) review.findViewById(R.id.shop_label_final_value)).getText().toString());
		shop.popupPositive.performClick();
		popup(shop, EnumShopFragmentType.ORDERCONFIRMATION);
		// The review's final amount must equal the amount the portal charged, formatted the same
		// way.
		assertEquals(expected, Helper.formatDouble(order().path("ChargedAmount").asDouble()));
	}

	@Test
	public void buysAProductByCardDeliveredToTheSeat() {
		ShopActivity shop = addToCartAndOpenIt("Blue Perfume");
		// Messages received before payment are left out of the check below.
		int seen = portal.shop().received().size();
		type(pay(shop, EnumShopFragmentType.SEAT), R.id.seat_input, "12A");
		shop.popupPositive.performClick();
		card(popup(shop, EnumShopFragmentType.PAYWITHCREDIT), "4012888888881881");
		shop.popupPositive.performClick();
		confirmReview(shop, "25.00 EUR"); // served on board: the price alone
		assertEquals("12A", order().path("Seat").asText());
		assertEquals("Ann Lee", order().path("CCHolderName").asText());
		assertEquals(2, order().path("Status").asInt()); // COMPLETED
		// A valid card is checked with the portal before the review.
		assertTrue(received(seen).contains("Shop/CC/Validate"));
	}

	@Test
	public void refusesADeliveryAddressWithAnInvalidZip() {
		ShopActivity shop = addToCartAndOpenIt("Red Wine Case");
		View form = pay(shop, EnumShopFragmentType.DELIVERY);
		type(form, R.id.shop_first_name_input, "Ann");
		type(form, R.id.shop_last_name_input, "Lee");
		type(form, R.id.shop_phone_input, "+49 30 123456");
		type(form, R.id.shop_ereceipt_input, "ann@example.org");
		type(form, R.id.shop_street_input_shipping, "Main Street 1");
		type(form, R.id.shop_city_input_shipping, "Berlin");
		// The street, city and contact fields are valid; only the zip, with its non-digit
		// character, should be refused.
		type(form, R.id.shop_zip_input_shipping, "1!");
		int seen = portal.shop().received().size();
		shop.popupPositive.performClick();
		AlertDialog refused = alert(shop, "ShopTextMessageDialog");
		assertEquals(text(shop, R.string.shop_please_fill_in_valid_zip, "shop.please.fill.in.valid.zip"), shadowOf(refused).getMessage().toString());
		// The refusal happens on the device: no address update reaches the portal.
		assertFalse(received(seen).contains("Shop/Order/UpdateAddress"));

		// Dismissing the dialog keeps the form and its values, so only the zip is typed again.
		refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		type(form, R.id.shop_zip_input_shipping, "10115");
		shop.popupPositive.performClick();
		popup(shop, EnumShopFragmentType.PAYWITHCREDIT);
		assertEquals("10115", order().path("ShippingAddress").path("Postcode").asText());
		// The country is stored with the address even though the form was not given one here.
		assertEquals("Germany", order().path("ShippingAddress").path("Country").asText());
		card(popup(shop, EnumShopFragmentType.PAYWITHCREDIT), "4012888888881881");
		shop.popupPositive.performClick();
		confirmReview(shop, "83.90 EUR"); // 60.00 with Germany's 19 % tax (11.40) and shipping (12.50)
	}

	@Test
	public void rejectsAWrongCardNumberBeforeAnyRequestAndABlockedOneAndCancelsAfterTheLastTrial() {
		ShopActivity shop = addToCartAndOpenIt("Silk Scarf");
		View form = cardForm(shop);
		// The id is kept before the trials so the cancel can be checked against this order.
		String orderId = FE.orderHistoryManager.orderId();
		int seen = portal.shop().received().size();
		card(form, "4111111111111112"); // fails Luhn
		shop.popupPositive.performClick();
		AlertDialog again = alert(shop, "ShopTryAgainDialog");
		assertEquals(text(shop, R.string.shop_please_fill_in_valid_ccn, "shop.please.fill.in.valid.ccn"), shadowOf(again).getMessage().toString());
		// A number that fails the check is refused on the device, before any request.
		assertFalse(received(seen).contains("Shop/CC/Validate"));

		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		card(form, "4000000000000002"); // on the portal's block list
		shop.popupPositive.performClick();
		AlertDialog blocked = alert(shop, "ShopTryAgainDialog");
		assertEquals(text(shop, R.string.shop_please_fill_in_valid_ccn, "shop.please.fill.in.valid.ccn"), shadowOf(blocked).getMessage().toString());
		// This time the number is sent to the portal, which refuses it.
		assertTrue(received(seen).contains("Shop/CC/Validate"));

		blocked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		card(form, "378282246310005"); // Luhn, but no card type of the SCM: the third and last trial
		payAndSeeTheOrderCancelled(shop, orderId);
	}

	@Test
	public void cancelsAfterTheLastTrialOfAShortCvv() {
		ShopActivity shop = addToCartAndOpenIt("Silk Scarf");
		View form = cardForm(shop);
		String orderId = FE.orderHistoryManager.orderId();
		card(form, "4012888888881881");
		// After the valid card, the CVV is cut to two digits so every trial fails.
		type(form, R.id.card_cvv_code_field, "12");
		// Two failed trials each end in the try-again dialog; the third submission, in
		// payAndSeeTheOrderCancelled, is the last trial.
		for (int trial = 1; trial < 3; trial++) {
			shop.popupPositive.performClick();
			alert(shop, "ShopTryAgainDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		payAndSeeTheOrderCancelled(shop, orderId);
	}

	@Test
	public void cancelsTheOrderFromTheSeatStep() {
		ShopActivity shop = addToCartAndOpenIt("Blue Perfume");
		// Stock is read before paying because creating the order takes one unit from it.
		int stock = portal.shop().stock("Product/perfume.xml");
		pay(shop, EnumShopFragmentType.SEAT);
		String orderId = FE.orderHistoryManager.orderId();
		assertEquals(stock - 1, (int) portal.shop().stock("Product/perfume.xml"));
		// The negative button of the seat step cancels the order. That returns the unit to stock
		// and hides the popup container.
		shop.popupNegative.performClick();
		waitFor("the cancel", () -> portal.shop().order(orderId).path("Canceled").asBoolean());
		assertEquals(stock, (int) portal.shop().stock("Product/perfume.xml"));
		assertEquals(View.GONE, shop.popupFragmentContainer.getVisibility());
	}

	@Test
	public void opensATabPaysTheNextOrderOnItAndShoppingOffClosesIt() {
		ShopActivity shop = addToCartAndOpenIt("Blue Perfume");
		View form = cardForm(shop);
		card(form, "5555555555554444");
		((CheckBox) form.findViewById(R.id.shop_open_tab_checkbox)).setChecked(true);
		// The open-tab box is ticked before the card is submitted, so this order opens a tab.
		shop.popupPositive.performClick();
		popup(shop, EnumShopFragmentType.ORDERREVEW);
		shop.popupPositive.performClick();
		popup(shop, EnumShopFragmentType.ORDERCONFIRMATION);
		// After the confirmation a tab is open, and the order carries its TabID.
		assertTrue(FE.openTabManager.hasOpenTab());
		String tab = order().path("TabID").asText();
		assertEquals(FE.openTabManager.getTab().getTabId(), tab);
		// While a tab is open, the confirmation's negative button offers to close it.
		assertEquals(text(shop, R.string.shop_close_tab, "shop.close.tab"), shop.popupNegative.getText().toString());
		// The positive button on the confirmation closes the shop.
		shop.popupPositive.performClick();
		assertTrue(shop.isFinishing());

		// the next order goes from the seat straight to the review, and is paid on the tab
		ShopActivity next = addToCartAndOpenIt("Silk Scarf");
		pay(next, EnumShopFragmentType.SEAT);
		// Because a tab is open, the seat step leads straight to the review, with no card form in
		// between.
		next.popupPositive.performClick();
		popup(next, EnumShopFragmentType.ORDERREVEW);
		next.popupPositive.performClick();
		popup(next, EnumShopFragmentType.ORDERCONFIRMATION);
		assertEquals(tab, order().path("TabID").asText());
		assertEquals(2, order().path("Status").asInt());

		// Turning Shopping off closes the tab, shows ShopDialog and disables paying. The Before
		// method turns it on again for the next test.
		portal.push("Shopping", "Off");
		waitFor("the tab to close", () -> !FE.openTabManager.hasOpenTab() && next.getSupportFragmentManager().findFragmentByTag("ShopDialog") != null);
		assertFalse(next.findViewById(R.id.shop_button_pay).isEnabled());
	}

	@Test
	public void editsAnAmountAndRefusesToPayOverThePaymentLimit() {
		ShopActivity shop = addToCartAndOpenIt("Red Wine Case");
		AdapterView<?> rows = shop.findViewById(R.id.shop_grid_cart_items);
		// Opens the edit popup of the first and only cart row.
		rows.getChildAt(0).findViewById(R.id.shop_cart_item_edit).performClick();
		type(popup(shop, EnumShopFragmentType.PRODUCTEDIT), R.id.quantity_value, "9");
		shop.popupPositive.performClick();
		// Nine units at 60.00 make the expected total of 540.00 EUR.
		waitFor("the new total", () -> "540.00 EUR".equals(((TextView) shop.findViewById(R.id.shop_label_total_value)).getText().toString()));
		int seen = portal.shop().received().size();
		shop.findViewById(R.id.shop_button_pay).performClick();
		alert(shop, "ShopLimitReachedDialog"); // the SCM's limit is 500
		// The limit is checked before anything is sent, so the portal receives no message.
		assertTrue(received(seen).isEmpty());
	}

	@Test
	public void paysAVideoInCashAndWatchesItFromTheConfirmation() {
		// Entertainment and Movies are both Navigation screens; the title opens the movie's
		// Details.
		Details movie = openItem(openItem(openItem(mNav, "Entertainment", Navigation.class), "Movies", Navigation.class), "Night Landing", Details.class);
		waitFor("the buy button", () -> movie.findViewById(R.id.buy).isShown());
		// Buy puts the movie straight into the cart; the badge reads 1 because setup emptied the
		// cart.
		movie.findViewById(R.id.buy).performClick();
		View bar = movie.getWindow().getDecorView();
		waitFor("the cart badge", () -> bar.findViewById(R.id.ab_shop_items_count) != null && "1".equals(((TextView) bar.findViewById(R.id.ab_shop_items_count)).getText().toString()));
		bar.findViewById(R.id.ab_shop_image).performClick();
		ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, shadowOf(movie).getNextStartedActivity()).setup().get();
		type(pay(shop, EnumShopFragmentType.SEAT), R.id.seat_input, "12A");
		shop.popupPositive.performClick();
		popup(shop, EnumShopFragmentType.PAYWITHCREDIT);
		shop.extraButton.performClick(); // pay in cash
		popup(shop, EnumShopFragmentType.ORDERREVEW);
		shop.popupPositive.performClick();
		popup(shop, EnumShopFragmentType.ORDERCONFIRMATION);
		// The order is recorded with the cash payment type.
		assertEquals("Cash", order().path("PaymentType").asText());
		assertEquals(text(shop, R.string.shop_watch_movie, "shop.watch.movie"), shop.extraButton.getText().toString());
		// After paying for a video, the confirmation's extra button opens the bought movie's
		// Details, where play starts the video player.
		shop.extraButton.performClick();
		Details bought = Robolectric.buildActivity(Details.class, shadowOf(shop).getNextStartedActivity()).setup().get();
		waitFor("the play button", () -> bought.findViewById(R.id.play).isShown());
		bought.findViewById(R.id.play).performClick();
		assertEquals(SingleVideoPlayerActivity.class.getName(), shadowOf(bought).getNextStartedActivity().getComponent().getClassName());
	}
}
