/*
 * Stand-in for the portal's shop service (replaces the aircraft's order, inventory and payment back end). Keeps the
 * stock of each catalogue product, the orders of each client, card checks (SHA-256 of the card number against the
 * blocked cards of stubs/data/shop.properties), the taxes and shipping of a delivery from its country in the SCM,
 * and payments. Answers the Shop/... messages posted to the shop URL.
 */
package de.briredex.ife.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Shop {

	/** Order status values of the app (EnumShopOrderStatus): INIT, PENDING, COMPLETED, ERROR. */
	static final int INIT = 0, PENDING = 1, COMPLETED = 2, ERROR = 3;

	private final Portal mPortal;
	private final Map<String, Integer> mStock = new HashMap<>();
	/** OrderID -> order JSON (as the app sends it, completed by the shop); insertion order = history order. */
	private final Map<String, ObjectNode> mOrders = new LinkedHashMap<>();
	private final Set<String> mCanceled = new HashSet<>();
	private final Set<String> mBlockedHashes = new HashSet<>();
	/** country code -> {taxPercentage, shippingCosts}, from the SCM's Countries */
	private final Map<String, BigDecimal[]> mCountries = new HashMap<>();
	/** MessagePath of every message received, in order */
	private final List<String> mReceived = new ArrayList<>();
	/** clientId -> hash of the last card that passed Shop/CC/Validate */
	private final Map<String, String> mValidCard = new HashMap<>();
	private int mNumber;

	Shop(Portal portal, Properties config) throws IOException {
		mPortal = portal;
		for (String card : config.getProperty("blocked", "").split(",")) {
			if (!card.trim().isEmpty()) {
				byte[] h = sha256(card.trim());
				mBlockedHashes.add(hex(h));
				mBlockedHashes.add(Base64.getEncoder().encodeToString(h));
			}
		}
		Matcher country = Pattern.compile("<Country\\s[^>]*>").matcher(portal.read("scm.xml"));
		while (country.find()) {
			mCountries.put(attribute(country.group(), "code"), new BigDecimal[]{
					new BigDecimal(attribute(country.group(), "taxPercentage")), new BigDecimal(attribute(country.group(), "shippingCosts"))});
		}
		for (String key : portal.mCatalog.itemKeys()) {
			String amount = portal.mCatalog.item(key)[2];
			if (!amount.isEmpty()) {
				mStock.put(key, Integer.parseInt(amount));
			}
		}
	}

	/** Remaining stock of a product ("Type/file" or full id); null when it is not stocked. */
	public synchronized Integer stock(String id) {
		return mStock.get(Catalog.key(id));
	}

	/** The MessagePath of every message received so far, in order. */
	public synchronized List<String> received() {
		return new ArrayList<>(mReceived);
	}

	/** A copy of an order, or null. */
	public synchronized ObjectNode order(String orderId) {
		ObjectNode o = mOrders.get(orderId);
		return o == null ? null : o.deepCopy();
	}

	synchronized ObjectNode handle(String client, JsonNode message) throws IOException {
		String path = message.path("MessagePath").asText();
		mReceived.add(path);
		Map<String, String> p = Portal.props(message);
		String orderId = p.get("OrderID");
		ObjectNode order = orderId == null ? null : mOrders.get(orderId);
		boolean own = order != null && client.equals(order.path("ClientID").asText(client)) && !mCanceled.contains(orderId);
		switch (path) {
			case "Shop/Inventory/GetAmount": {
				// a catalogue item without stock (a video, a coupon) is not limited; an unknown one is not there
				String key = Catalog.key(p.get("ItemID"));
				Integer n = mStock.containsKey(key) ? mStock.get(key) : mPortal.mCatalog.item(key) != null ? Integer.MAX_VALUE : 0;
				return Portal.reply(path, "Amount", n, "CommandStatus", "Success");
			}
			case "Shop/Order/IsOrdered":
				return status(path, isOrdered(client, Catalog.key(p.get("ItemID"))), "Not ordered");
			case "Shop/Order/Add":
				return add(client, path, Portal.JSON.readTree(p.get("Order")));
			case "Shop/Order/GetOrder":
				return own ? Portal.reply(path, "Order", order.toString(), "CommandStatus", "Success") : fail(path, "Unknown order");
			case "Shop/Order/UpdateAddress":
				if (!own) {
					return fail(path, "Unknown order");
				}
				order.set("ShippingAddress", Portal.JSON.readTree(String.valueOf(p.get("ShippingAddress"))));
				order.set("BillingAddress", Portal.JSON.readTree(String.valueOf(p.get("BillingAddress"))));
				order.set("ClientData", Portal.JSON.readTree(String.valueOf(p.get("ClientData"))));
				// a delivery to an address pays the tax and shipping of its country on top of the items
				BigDecimal[] charges = mCountries.getOrDefault(order.path("ShippingAddress").path("CountryCode").asText(),
						new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
				order.put("TaxPercentage", charges[0]);
				order.put("Taxes", order.path("TotalPrice").decimalValue().multiply(charges[0]).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP));
				order.put("ShippingCosts", charges[1]);
				return Portal.reply(path, "Order", order.toString(), "CommandStatus", "Success");
			case "Shop/CC/Validate": {
				String hash = String.valueOf(p.get("Hash"));
				boolean ok = !mBlockedHashes.contains(hash) && !mBlockedHashes.contains(hash.toLowerCase(Locale.ROOT));
				if (ok) {
					mValidCard.put(client, hash);
				}
				return status(path, ok, "Card blocked");
			}
			case "Shop/Payment/Set":
				return own ? pay(client, path, order, p) : fail(path, "Unknown order");
			case "Shop/Order/UpdateReceipt":
				if (!own) {
					return fail(path, "Unknown order");
				}
				order.put("ReceiptEmail", p.get("Email"));
				return Portal.reply(path, "CommandStatus", "Success", "Receipt", receipt(order).toString());
			case "Shop/Order/UpdateOrderSeat":
				if (!own) {
					return fail(path, "Unknown order");
				}
				order.put("Seat", p.get("SeatNr"));
				return Portal.reply(path, "CommandStatus", "Success");
			case "Shop/Order/UpdateOrderOnBoard":
				if (!own) {
					return fail(path, "Unknown order");
				}
				order.put("Seat", p.get("SeatNr"));
				order.put("ReceiptEmail", p.get("Email"));
				return Portal.reply(path, "CommandStatus", "Success");
			case "Shop/Order/Cancel":
				if (!own) {
					return fail(path, "Unknown order");
				}
				mCanceled.add(orderId);
				order.put("Status", ERROR);
				order.put("Canceled", true);
				for (JsonNode item : order.path("OrderItems")) {
					mStock.computeIfPresent(Catalog.key(item.path("ItemID").asText()), (k, v) -> v + item.path("Amount").asInt());
				}
				return Portal.reply(path, "CommandStatus", "Success");
			case "Shop/Order":
				return Portal.reply(path, "CommandStatus", "Success", "Orders", history(client).toString());
			default:
				return fail(path, "Unknown message path");
		}
	}

	/** Prices come from the catalogue; the stock must cover every item, and is taken at once. */
	private ObjectNode add(String client, String path, JsonNode sent) {
		ObjectNode order = sent != null && sent.isObject() ? (ObjectNode) sent.deepCopy() : Portal.JSON.createObjectNode();
		if (order.path("OrderID").asText("").isEmpty() || order.path("OrderID").isNull() || mOrders.containsKey(order.path("OrderID").asText())) {
			order.put("OrderID", UUID.randomUUID().toString());
		}
		String orderId = order.path("OrderID").asText();
		order.put("ClientID", client);
		BigDecimal total = BigDecimal.ZERO;
		List<String> missing = new ArrayList<>();
		Map<String, Integer> wanted = new HashMap<>();
		for (JsonNode item : order.path("OrderItems")) {
			String key = Catalog.key(item.path("ItemID").asText());
			String[] known = mPortal.mCatalog.item(key);
			int amount = Math.max(1, item.path("Amount").asInt(1));
			if (known == null) {
				missing.add(item.path("ItemID").asText());
				continue;
			}
			BigDecimal price = known[1].isEmpty() ? BigDecimal.ZERO : new BigDecimal(known[1]);
			((ObjectNode) item).put("Amount", amount);
			((ObjectNode) item).put("ItemPrice", price);
			((ObjectNode) item).put("TotalPrice", price.multiply(BigDecimal.valueOf(amount)));
			if (!item.has("Mixtures")) {
				((ObjectNode) item).putArray("Mixtures");
			}
			if (!item.has("Products")) {
				((ObjectNode) item).putArray("Products");
			}
			total = total.add(price.multiply(BigDecimal.valueOf(amount)));
			if (mStock.containsKey(key)) {
				wanted.merge(key, amount, Integer::sum);
			}
		}
		for (Map.Entry<String, Integer> e : wanted.entrySet()) {
			if (mStock.get(e.getKey()) < e.getValue()) {
				missing.add(e.getKey());
			}
		}
		if (order.path("OrderItems").size() == 0 || !missing.isEmpty()) {
			order.put("Status", ERROR);
			return Portal.reply(path, "Order", order.toString(), "CommandStatus", "Failure",
					"Message", missing.isEmpty() ? "Empty order" : "Not available: " + String.join(",", missing));
		}
		for (Map.Entry<String, Integer> e : wanted.entrySet()) {
			mStock.put(e.getKey(), mStock.get(e.getKey()) - e.getValue());
		}
		// TotalPrice is the items' sum; an order served on board has no taxes or shipping on top
		order.put("OrderNumber", ++mNumber);
		order.put("CreationDate", Portal.timestamp());
		order.put("Status", INIT);
		order.put("ShippingCosts", BigDecimal.ZERO);
		order.put("TaxPercentage", BigDecimal.ZERO);
		order.put("Taxes", BigDecimal.ZERO);
		order.put("TotalPrice", total);
		mOrders.put(orderId, order);
		return Portal.reply(path, "Order", order.toString(), "CommandStatus", "Success");
	}

	/** Cash leaves the order pending; a card needs a validated card, a holder, a token and a date not past. */
	private ObjectNode pay(String client, String path, ObjectNode order, Map<String, String> p) {
		String type = String.valueOf(p.get("PaymentType"));
		BigDecimal charged = order.path("TotalPrice").decimalValue().add(order.path("Taxes").decimalValue()).add(order.path("ShippingCosts").decimalValue());
		if (type.equals("Cash")) {
			order.put("PaymentType", "Cash");
			order.put("ChargedAmount", charged);
			order.put("Status", PENDING);
			return Portal.reply(path, "CommandStatus", "Success");
		}
		if (!type.equals("CreditCard")) {
			return fail(path, "Unknown payment type");
		}
		if (!mValidCard.containsKey(client)) {
			return fail(path, "No validated card");
		}
		if (p.get("CCToken") == null || p.get("CCToken").isEmpty()) {
			return fail(path, "No card token");
		}
		try {
			int month = Integer.parseInt(p.get("CardValidDateMonth").trim());
			int year = Integer.parseInt(p.get("CardValidDateYear").trim());
			year = year < 100 ? year + 2000 : year;
			Calendar now = Calendar.getInstance();
			if (month < 1 || month > 12 || year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) {
				return fail(path, "Card expired");
			}
		} catch (RuntimeException e) {
			return fail(path, "Invalid card date");
		}
		order.put("PaymentType", "CreditCard");
		order.put("ChargedAmount", charged);
		order.put("CCHolderName", p.get("CardHolderName"));
		order.put("CCToken", p.get("CCToken"));
		order.put("CCValidDate", p.get("CardValidDate"));
		if (p.get("TabID") != null) {
			order.put("TabID", p.get("TabID"));
		}
		order.put("Status", COMPLETED);
		return Portal.reply(path, "CommandStatus", "Success");
	}

	/** Ordered = in an order of this client, not canceled, with a payment set (as item, mixture or product). */
	private boolean isOrdered(String client, String key) {
		for (Map.Entry<String, ObjectNode> e : mOrders.entrySet()) {
			ObjectNode o = e.getValue();
			int status = o.path("Status").asInt();
			if (!client.equals(o.path("ClientID").asText()) || mCanceled.contains(e.getKey()) || (status != PENDING && status != COMPLETED)) {
				continue;
			}
			for (JsonNode item : o.path("OrderItems")) {
				if (Catalog.key(item.path("ItemID").asText()).equals(key)) {
					return true;
				}
				for (String sub : new String[]{"Mixtures", "Products"}) {
					for (JsonNode s : item.path(sub)) {
						if (Catalog.key(s.path("ItemID").asText()).equals(key)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/** {OrderItems:[...]} of all orders of the client that are neither canceled nor failed. */
	private ObjectNode history(String client) {
		ObjectNode h = Portal.JSON.createObjectNode();
		ArrayNode items = h.putArray("OrderItems");
		for (Map.Entry<String, ObjectNode> e : mOrders.entrySet()) {
			if (client.equals(e.getValue().path("ClientID").asText()) && !mCanceled.contains(e.getKey())) {
				for (JsonNode item : e.getValue().path("OrderItems")) {
					ObjectNode i = item.deepCopy();
					i.put("OrderID", e.getKey());
					items.add(i);
				}
			}
		}
		return h;
	}

	private ObjectNode receipt(ObjectNode order) {
		ObjectNode r = Portal.JSON.createObjectNode();
		for (String f : new String[]{"OrderID", "OrderNumber", "CreationDate", "ReceiptEmail", "Seat", "PaymentType", "TotalPrice", "Taxes", "TaxPercentage", "ShippingCosts"}) {
			if (order.has(f)) {
				r.set(f, order.get(f));
			}
		}
		ArrayNode items = r.putArray("Items");
		for (JsonNode item : order.path("OrderItems")) {
			String[] known = mPortal.mCatalog.item(item.path("ItemID").asText());
			items.addObject().put("ItemID", item.path("ItemID").asText()).put("Title", known == null ? "" : known[0])
					.put("Amount", item.path("Amount").asInt()).set("TotalPrice", item.get("TotalPrice"));
		}
		return r;
	}

	private static ObjectNode status(String path, boolean ok, String message) {
		return ok ? Portal.reply(path, "CommandStatus", "Success") : fail(path, message);
	}

	private static ObjectNode fail(String path, String message) {
		return Portal.reply(path, "CommandStatus", "Failure", "Message", message);
	}

	private static String attribute(String element, String name) {
		Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(element);
		return m.find() ? m.group(1) : "";
	}

	private static byte[] sha256(String s) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}
}
