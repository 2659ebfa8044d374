/*
 * Opens each content type in the catalogue by its model id and checks what its screen shows and
 * does. build() loads the model through the app's request queue, waits until it is cached, and
 * then creates the screen with the same extras the navigation uses. Tests reuse one session per
 * class through a static flag, while the shop cart is reset before every test. Further helpers
 * read texts, tap list rows, read the HTML last loaded into a WebView, and take the next started
 * activity. Some tests also reach the portal stub to push crew switches or read what the app sent
 * as telemetry.
 */
package de.briredex.ife.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;
import de.briredex.ife.bc.activity.Details;
import de.briredex.ife.bc.activity.HTMLAppActivity;
import de.briredex.ife.bc.fragment.DetailsUnknownFragment;
import de.briredex.ife.bc.manager.EventManager;
import de.briredex.ife.bc.network.ContentItemRequest;
import de.briredex.ife.bc.network.OrderAddRequest;
import de.briredex.ife.bc.network.additional.NetworkHelper;
import de.briredex.ife.bc.network.content.InfoPageContentRequest;

/** Each content type opened from its id through Details (or HTMLAppActivity), as the catalogue does. */
public class DetailsTest extends PortalTestCase {

	/**
	 * Static so it survives across the per-test instances that JUnit creates; the session is set
	 * up only by the first test that runs.
	 */
	private static boolean sStarted;

	/** The session (token, catalogue instance) is made once per class: the app keeps it in its statics, as on a device. */
	@Before
	public void session() {
		if (!sStarted) {
			startToNavigation();
			sStarted = true;
		}
		// The cart lives in the app's statics, so it is emptied before each test; cart-size checks
		// such as size() == 1 rely on this.
		FE.shopManager.reset();
	}

	/** Loads the item as NavigationFragment does (ContentItemRequest) and builds its screen with NavigationFragment's extras. */
	private static <A extends FragmentActivity> ActivityController<A> build(Class<A> screen, String typeAndFile) {
		// For example, "Video/movie1.xml" becomes "<instance>/<feed language>/Video/movie1.xml",
		// the id under which the model is cached.
		String id = FE.receivedInstanceName() + "/" + FE.mSelectedLanguage.feedLanguage + "/" + typeAndFile;
		// The listeners do nothing; completion is detected by polling the model cache instead.
		FE.getApplicationQueue().add(new ContentItemRequest(id, r -> { }, e -> { }));
		waitFor(id, () -> FE.isModelLoaded(id));
		Intent i = new Intent(FE.getAppContext(), screen).putExtra(FE.KEY_EXTRA_NAVIGATION_ID, id)
				.putExtra(FE.KEY_EXTRA_CURRENT_CATALOG_NAME, "Entertainment");
		// The controller is returned without any lifecycle step, so callers choose how far to
		// drive the screen, for example stopping the queue before setup.
		return Robolectric.buildActivity(screen, i);
	}

	private static Details open(String typeAndFile) {
		return build(Details.class, typeAndFile).setup().get();
	}

	private static String text(FragmentActivity a, int id) {
		return String.valueOf(((TextView) a.findViewById(id)).getText());
	}

	private static boolean shown(FragmentActivity a, int id) {
		return a.findViewById(id) != null && a.findViewById(id).isShown();
	}

	private static void waitForText(FragmentActivity a, int id, String expected) {
		// Waits until the view exists and shows exactly the expected text, which covers text set
		// after an asynchronous load.
		waitFor(expected, () -> a.findViewById(id) != null && expected.equals(text(a, id)));
	}

	private static void tapItem(FragmentActivity a, int listId, int position) {
		AdapterView<?> list = (AdapterView<?>) a.findViewById(listId);
		// Rows exist only once the adapter has data and the list has laid out children at least up
		// to the requested position.
		waitFor("item " + position, () -> list.getChildCount() > position);
		// The position is also passed as the row id.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	private static String page(FragmentActivity a, int webViewId) {
		org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL d = shadowOf((WebView) a.findViewById(webViewId)).getLastLoadDataWithBaseURL();
		// An empty string stands for "nothing loaded yet", so the waits on contains() keep polling
		// instead of failing on null.
		return d == null ? "" : d.data;
	}

	private static Intent next(FragmentActivity a) {
		waitFor("the next screen", () -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void video() {
		Details d = open("Video/movie1.xml");
		// The audio language text is set once the model's tracks are read; the right arrow then
		// moves to the next language.
		waitForText(d, R.id.lang_text, "audio_en");
		assertEquals("The Long Flight", text(d, R.id.media_title));
		assertEquals("Off", text(d, R.id.subtitle_text));
		assertTrue(shown(d, R.id.play) && shown(d, R.id.play_trailer) && shown(d, R.id.video_favorites_add_remove));
		assertTrue(!shown(d, R.id.buy) && !shown(d, R.id.price_frame));
		d.findViewById(R.id.lang_right).performClick();
		assertEquals("audio_ar", text(d, R.id.lang_text));

		Details priced = open("Video/movie2.xml");
		// movie2 carries a price, so play is hidden once the bought check finishes, and buy and
		// the price show instead.
		waitFor("the bought check", () -> !shown(priced, R.id.play));
		assertTrue(shown(priced, R.id.buy));
		assertEquals("4.99 EUR", text(priced, R.id.price));
	}

	@Test
	public void audioCollection() {
		Details d = open("AudioCollection/album1.xml");
		tapItem(d, R.id.audio_collection_list, 1);
		assertEquals("Songs Above the Clouds", text(d, R.id.audio_collection_title));
		View track = ((AdapterView<?>) d.findViewById(R.id.audio_collection_list)).getChildAt(1);
		assertEquals("Runway Blues", ((TextView) track.findViewById(R.id.audio_song_title)).getText().toString());
		// The play button is enabled only after the tracks are checked with HEAD requests; an
		// available track keeps its not-available marker hidden.
		waitFor("the tracks' HEAD check", () -> d.findViewById(R.id.audio_collection_play).isEnabled());
		assertTrue(!track.findViewById(R.id.audio_not_available).isShown());
	}

	@Test
	public void eBook() {
		Details d = open("EBook/guide.xml");
		// The counter reads "current/total" pages; next page moves from 1/2 to 2/2.
		waitForText(d, R.id.counter, "1/2");
		d.findViewById(R.id.next_page).performClick();
		waitForText(d, R.id.counter, "2/2");
		assertEquals("Travel Guide", text(d, R.id.title));
	}

	@Test
	public void documentReader() {
		Details d = open("DocumentReader/magazine.xml");
		assertEquals("Onboard Magazine", text(d, R.id.document_title));
		d.findViewById(R.id.document_button).performClick();
		Intent viewer = next(d);
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		// The document opens in an external viewer through ACTION_VIEW, with a URI that ends in
		// the file's path on the portal.
		assertTrue(viewer.getDataString(), viewer.getDataString().endsWith("/files/magazine.pdf"));
	}

	@Test
	public void news() {
		Details d = open("NewsFeed/news.xml");
		tapItem(d, R.id.news_items_list, 0);
		assertTrue(shown(d, R.id.news_item_content) && !shown(d, R.id.news_items_list));
		View item = d.findViewById(R.id.news_item_content);
		assertEquals("Calm weather is expected for the rest of the week.",
				((TextView) item.findViewById(R.id.feed_item_summary)).getText().toString());
	}

	@Test
	public void infoPage() {
		Details faq = open("InfoPage/welcome.xml");
		waitFor("the page", () -> page(faq, R.id.webview).contains("Is there Wi-Fi?"));
		// The rendered HTML must keep the page's anchor to the shop as a link.
		assertTrue(page(faq, R.id.webview).contains(">Our shop</a>"));

		Details d = open("InfoPage/about.xml");
		waitFor("the page", () -> page(d, R.id.webview).contains("About this flight"));
		String html = page(d, R.id.webview);
		assertTrue(html, html.contains("Meals are served twice.") && html.contains("images/cover.png"));
		shadowOf((WebView) d.findViewById(R.id.webview)).getWebViewClient()
				.shouldOverrideUrlLoading((WebView) d.findViewById(R.id.webview), html.replaceAll("(?s).*href=\"(Video://[^\"]*)\".*", "$1"));
		Intent linked = next(d);
		assertEquals(Details.class.getName(), linked.getComponent().getClassName());
		// The link resolves to the Details screen of the film the page points to.
		assertTrue(linked.getStringExtra(FE.KEY_EXTRA_NAVIGATION_ID).endsWith("Video/movie1.xml"));
	}

	@Test
	public void anInfoPageLeftBeforeItsContentArrivesAndALinkWithoutSchemeOpenNothing() {
		// the passenger leaves while the page's content is still on its way
		ActivityController<Details> left = build(Details.class, "InfoPage/about.xml");
		// A one-element array so the listener lambda can set it.
		boolean[] arrived = {false};
		FE.getApplicationQueue().addRequestFinishedListener(r -> arrived[0] |= InfoPageContentRequest.class.isInstance(r));
		// With the queue stopped, setup's content request cannot finish before destroy, so it
		// arrives only after the screen is gone; the test then waits for that late delivery.
		FE.getApplicationQueue().stop();
		left.setup().pause().stop().destroy();
		FE.getApplicationQueue().start();
		waitFor("the page's content", () -> arrived[0]);

		Details d = open("InfoPage/about.xml");
		waitFor("the page", () -> page(d, R.id.webview).contains("About this flight"));
		WebView web = d.findViewById(R.id.webview);
		// A URL without a usable scheme is reported as handled, so the WebView does not load it,
		// and no activity is started.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "about:blank"));
		assertNull(shadowOf(d).peekNextStartedActivity());
	}

	@Test
	public void htmlApp() {
		// Only create and start, so the WebView is in place and its URL is loaded before the
		// screen resumes. The WebView is the first child of the placeholder, and the loaded URL
		// carries a user-agent query.
		ActivityController<HTMLAppActivity> c = build(HTMLAppActivity.class, "HTMLApp/game.xml").create().start();
		HTMLAppActivity a = c.get();
		WebView web = (WebView) ((ViewGroup) a.findViewById(R.id.placeholder)).getChildAt(0);
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith("/apps/game.html?bcsdk_ua=Android.Phone"));
		// The screen must be resumed and visible for the dialog fragment to be added when the
		// games switch arrives.
		c.resume().visible();
		portal.push("Games", "Off");
		try {
			waitFor("the games-off dialog", () -> a.getSupportFragmentManager().findFragmentByTag("HTMLDialog") != null);
		} finally {
			// The switch is restored even when the wait fails, so later tests see games on.
			portal.push("Games", "On");
		}
	}

	@Test
	public void productBundleAndOrderHistory() {
		Details p = open("Product/watch.xml");
		// The product screen lists its two mixtures once the details arrive.
		waitFor("the mixtures", () -> ((AdapterView<?>) p.findViewById(R.id.mixture_collection_list)).getCount() == 2);
		assertEquals("120.00 EUR", text(p, R.id.price_value));
		p.findViewById(R.id.add_to_cart).performClick();
		waitFor("the cart", () -> FE.shopManager.size() == 1);

		Details b = open("Bundle/set1.xml");
		waitForText(b, R.id.contents_value, "Blue Perfume, Silk Scarf");
		assertEquals("45.00 EUR", text(b, R.id.price_value));
		b.findViewById(R.id.add_to_cart).performClick();
		waitFor("the cart", () -> FE.shopManager.size() == 2);

		// the shop's checkout sends the cart as an order (ShopActivity.processOrder)
		boolean[] sent = {false};
		// NetworkHelper builds the order from the current cart, the product and the bundle; the
		// success listener marks it sent before the order history is opened.
		FE.getApplicationQueue().add(new OrderAddRequest(NetworkHelper.getOrderAddRequest(false), r -> sent[0] = true, e -> { }));
		waitFor("the order", () -> sent[0]);
		Details h = open("OrderHistory/orders.xml");
		AdapterView<?> orders = (AdapterView<?>) h.findViewById(R.id.shop_grid_cart_items);
		waitFor("the past order", () -> orders.getChildCount() > 0);
		assertEquals("Pilot Watch", ((TextView) orders.getChildAt(0).findViewById(R.id.shop_cart_item_title)).getText().toString());
	}

	@Test
	public void aRefusedOrderStaysOutOfTheOrderHistory() throws Exception {
		// an empty cart: the shop refuses the order and answers with it
		JSONArray order = NetworkHelper.getOrderAddRequest(false);
		// The first element of the order array holds the order as a JSON string in its Value, from
		// which the order id is read.
		String id = new JSONObject(order.getJSONObject(0).getString("Value")).getString("OrderID");
		boolean[] refused = {false};
		// Only the error listener records anything, since the expected outcome is a refusal.
		FE.getApplicationQueue().add(new OrderAddRequest(order, r -> { }, e -> refused[0] = true));
		waitFor("the refusal", () -> refused[0]);
		assertFalse(FE.orderHistoryManager.hasOrder(id));
	}

	@Test
	public void postFlightProduct() {
		Details d = open("PostFlightProduct/wine.xml");
		waitForText(d, R.id.price_value, "60.00 EUR");
		assertTrue(shown(d, R.id.shipping_frame));
		d.findViewById(R.id.add_to_cart).performClick();
		// Adding a post-flight product must mark the cart as holding one, which is the shipping
		// case.
		waitFor("the cart", () -> FE.shopManager.hasPostFlightProducts());
	}

	@Test
	public void coupon() {
		Details d = open("Coupon/coupon1.xml");
		waitForText(d, R.id.description, "10% off in the lounge");
		// A coupon offers add-to-cart and no download.
		assertTrue(shown(d, R.id.add_to_cart) && !shown(d, R.id.download));
	}

	@Test
	public void survey() {
		Details d = open("Survey/survey1.xml");
		waitForText(d, R.id.survey_welcome, "Please tell us about your flight.");
		d.findViewById(R.id.survey_button).performClick();
		// Questions carry a prefix, so only the end of the text is compared.
		assertTrue(text(d, R.id.survey_question).endsWith("How was the flight?"));
		tapItem(d, R.id.survey_answer_list, 0);
		d.findViewById(R.id.survey_next_button).performClick();
		assertTrue(text(d, R.id.survey_question).endsWith("What did you use?"));
		// While a survey is running, the home menu item must not start another screen.
		d.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.ab_menu_home));
		assertEquals("the menu is blocked", null, shadowOf(d).peekNextStartedActivity());
		tapItem(d, R.id.survey_answer_list, 1);
		d.findViewById(R.id.survey_next_button).performClick();
		((TextView) d.findViewById(R.id.survey_answer_textfield)).setText("Nice crew");
		d.findViewById(R.id.survey_next_button).performClick();
		// The telemetry sink collects raw sent bodies; joined together they must contain the
		// free-text answer before the chosen answer ids are checked.
		waitFor("the answers at the telemetry sink", () -> String.join("", portal.telemetry()).contains("Nice crew"));
		String sent = String.join("", portal.telemetry());
		// Checks that question q1 was sent with answer a1, and q2 with a5, as adjacent Key/Value
		// properties.
		assertTrue(sent, sent.contains("\"QuestionID\",\"Value\":\"q1\"},{\"Key\":\"AnswerIDs\",\"Value\":\"a1\""));
		assertTrue(sent, sent.contains("\"QuestionID\",\"Value\":\"q2\"},{\"Key\":\"AnswerIDs\",\"Value\":\"a5\""));
	}

	@Test
	public void aLogMessageWithQuotesReachesTheTelemetrySinkAsJson() throws Exception {
		// The message holds double quotes and a backslash, both of which need escaping in JSON.
		String message = "Failed to read \"seat\" from C:\\cache";
		EventManager.I.registerErrorLogWithMessage(message);
		waitFor("the log at the telemetry sink", () -> String.join("", portal.telemetry()).contains("Failed to read"));
		for (String sent : portal.telemetry()) {
			if (sent.contains("Failed to read")) {
				// Each sent body that carries the log must parse as JSON and, once written out
				// again, contain the message in its JSON-quoted form, so the quotes and backslash
				// were escaped rather than breaking the body.
				assertTrue(sent, new JSONTokener(sent).nextValue().toString().contains(JSONObject.quote(message)));
			}
		}
	}

	@Test
	public void surveyRequiredAnswerLeftEmpty() {
		Details d = open("Survey/survey1.xml");
		waitForText(d, R.id.survey_welcome, "Please tell us about your flight.");
		d.findViewById(R.id.survey_button).performClick();
		// Next without choosing an answer must open the error dialog and stay on the first
		// question.
		d.findViewById(R.id.survey_next_button).performClick();
		waitFor("the error dialog", () -> d.getSupportFragmentManager().findFragmentByTag("SurveyErrorDialog") != null);
		assertTrue(text(d, R.id.survey_question).endsWith("How was the flight?"));
	}

	@Test
	public void chatRooms() {
		Details d = open("ChatRoom/lounge.xml");
		// A public room shows its user count and a single button; "My Chats" also shows the second
		// button.
		waitForText(d, R.id.user_count, "Users: 0");
		assertTrue(shown(d, R.id.button) && !shown(d, R.id.second_button));
		Details mine = open("MyChatRoom/mychats.xml");
		assertEquals("My Chats", text(mine, R.id.title));
		assertTrue(shown(mine, R.id.button) && shown(mine, R.id.second_button));
	}

	@Test
	public void unknownType() {
		Details d = open("Audio/track1.xml");
		// A type with no details screen of its own falls back to the unknown-type fragment.
		assertTrue(screen(d) instanceof DetailsUnknownFragment);
	}
}
