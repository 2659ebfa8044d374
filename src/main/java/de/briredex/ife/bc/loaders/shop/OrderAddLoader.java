/*
 * Turns the current shopping cart into a Shop/Order/Add message and posts it to the shop URL. It
 * returns the parsed reply, or null when the status isn't 200, the body isn't JSON or the request
 * throws. The order object is serialized to a string inside the Order property and paired with a
 * WithReceipt property set to true. When the reply carries a CommandStatus of Success,
 * processOrder stores the returned order in the order history unless its OrderID is already there.
 * The reply is returned whatever its status, so callers have to read CommandStatus themselves.
 */
package de.briredex.ife.bc.loaders.shop;

import android.content.Context;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.enums.EnumShopItemType;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.loaders.BaseLoader;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.AsiHttpRequestManager;
import de.briredex.ife.bc.manager.EventManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.ShoppingCartRow;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This loader sends an order built from the shopping cart to the ASI, asking for a receipt,
 * and adds the order to the order history when the ASI reports success.
 */
public class OrderAddLoader extends BaseLoader<JSONObject> {
	private static final String MESSAGE_PATH = "Shop/Order/Add";
	private static final String TAG = "OrderAddLoader";
	/**
	 * Shared empty array placed into every nested mixture and product entry; nothing here adds
	 * elements to it.
	 */
	private static final JSONArray EMPTY_JSON_ARRAY = new JSONArray();
	/**
	 * When no tab is open, true makes the order carry a new random TabID instead of null.
	 */
	private boolean withOpenTabId = false;

	public OrderAddLoader(Context context, boolean withOpenTab) {
		super(context);
		this.withOpenTabId = withOpenTab;
	}

	@Override
	public JSONObject loadInBackground() {
		L.i(TAG, "loadInBackground");
		L.i(TAG, "Shopping url: " + UrlManager.I.getShopUrl());

		JSONObject message = new JSONObject();
		try {
			message.put("ClientID", FE.clientId());
			message.put("MessagePath", MESSAGE_PATH);
			message.put("CreatorTimestamp", Helper.timeStamp());
			message.put("ReceiverTimestamp", Helper.timeStamp());
			message.put("ID", EventManager.getId());

			JSONArray properties = new JSONArray();
			
			JSONObject orderProperty = new JSONObject();
			orderProperty.put("Key", "Order");
			
			JSONObject orderItem = new JSONObject();
			orderItem.put("CreationDate", JSONObject.NULL);
			orderItem.put("ReceiptEmail", JSONObject.NULL);
			orderItem.put("TotalPrice", FE.shopManager.getCartTotal());
			// A new random OrderID is made on every load, so running the load again sends a
			// different order id.
			orderItem.put("OrderID", UUID.randomUUID().toString());
			orderItem.put("Status", 0);
			orderItem.put("Seat", JSONObject.NULL);
			orderItem.put("BillingAddress", JSONObject.NULL);
			orderItem.put("ShippingAddress", JSONObject.NULL);
			orderItem.put("ShippingCosts", 0);
			orderItem.put("TaxPercentage", 0);
			orderItem.put("CCHolderName", JSONObject.NULL);
			orderItem.put("CCToken", JSONObject.NULL);
			orderItem.put("CCValidDate", JSONObject.NULL);

			// An open tab's id wins over withOpenTabId. With an open tab and withOpenTab false,
			// the tab's id is still sent.
			if(FE.openTabManager.hasOpenTab()) {
				orderItem.put("TabID", FE.openTabManager.getTab().getTabId());
			} else {
				orderItem.put("TabID", this.withOpenTabId ? UUID.randomUUID().toString() : JSONObject.NULL);
			}

			orderItem.put("CCToken", JSONObject.NULL);
			orderItem.put("ClientID", FE.clientId());
			
			JSONArray orderItems = new JSONArray();
			// One order item per cart row, in row order. An empty cart gives an empty OrderItems
			// array.
			for (int i = 0; i < FE.shopManager.rowSize(); i++) {
				orderItems.put(generateJsonForProduct(FE.shopManager.getShoppingCartRow(i)));
			}
			orderItem.put("OrderItems", orderItems);

			// The order goes in as JSON text, not a nested object, so the receiver gets a string
			// that must be parsed again.
			orderProperty.put("Value", orderItem.toString());

			JSONObject withReceiptProperty = new JSONObject();
			withReceiptProperty.put("Key", "WithReceipt");
			withReceiptProperty.put("Value", "true");

			properties.put(orderProperty);
			properties.put(withReceiptProperty);
			message.put("Properties", properties);

            L.i(TAG, message.toString(2));
		} catch (JSONException e) {
			L.w(TAG, "Json Fail: " + e.getMessage());
		}

		DefaultHttpClient httpclient = AsiHttpRequestManager.getClient();
		try {
			HttpPost httppost = new HttpPost(UrlManager.I.getShopUrl());
			httppost.setHeader("Content-Type", "application/json");
			httppost.setEntity(new ByteArrayEntity(message.toString().getBytes("UTF8")));
			HttpResponse response = httpclient.execute(httppost);

			JSONObject retval = processEntity(response.getEntity(), response.getStatusLine().getStatusCode());

			// retval is non-null only after status 200, so the status check inside repeats that
			// condition.
			if (retval != null) {
				try {
					if (response.getStatusLine().getStatusCode() == 200) {
						// Scans every property for CommandStatus equal to Success. The first match
						// calls processOrder once and stops the scan. A non-object entry makes
						// optJSONObject return null, which throws; the catch below handles it
						// without changing the returned reply.
						for (int cnt = 0; cnt < retval.getJSONArray("Properties").length(); cnt++ ) {
							JSONObject commandStatus = retval.getJSONArray("Properties").optJSONObject(cnt);
							if (commandStatus.optString("Key").equals("CommandStatus") && commandStatus.optString("Value").equals("Success")) {
								processOrder(retval);
								break;
							}
						}
					}
				} catch (Exception e) {
					L.w(TAG, "Exception while reading response JSON with reading status. " + e.getMessage());
				}
			}

			// Returned even when no Success status was found, so a failed order still yields a
			// non-null reply.
			return retval;
		} catch (Exception e) {
			L.w(TAG, "Request Fail: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Adds the order returned in the response to the order history.
	 * 
	 * @param data the response of the ASI
	 */
	private void processOrder(JSONObject data) {
		try {
			// Takes the order from the Value of the first property, parsed from its string form.
			// If that entry isn't the order, parsing or the OrderID lookup throws and nothing is
			// added.
			JSONObject order = new JSONObject(((JSONObject) data.getJSONArray("Properties").get(0)).optString("Value"));
			L.d(TAG, order.toString(2));
			// A repeated OrderID is skipped, so the same reply processed twice adds the order only
			// once.
			if(!FE.orderHistoryManager.hasOrder(order.getString("OrderID"))) {
				FE.orderHistoryManager.addOrderToHistory(order);
			}
		} catch (Exception e) {
			L.w(TAG, "can't process order to history with exception: " + e.getMessage());
		}
	}
	
	/**
	 * Builds one order item from a cart row: id, count, type, unit price and subtotal, under a new
	 * random Key. It adds one sub-entry per mixture and per product, each with amount 1 and price
	 * 0. For example, a row with two mixtures yields two Mixtures entries whose TotalPrice is 0,
	 * so the row's price rests only on the row's own fields.
	 */
	private JSONObject generateJsonForProduct(ShoppingCartRow row) throws JSONException {
		JSONObject retval = new JSONObject();
		
		retval.put("Key", UUID.randomUUID().toString());
		retval.put("ItemID", row.getId());
		retval.put("Amount", row.getCount());
		retval.put("ItemType", row.getProductType());
		retval.put("ItemPrice", row.getPrice());
		retval.put("TotalPrice", row.getSubtotal());
		
		JSONArray mixtures = new JSONArray();
		for (int i=0; i<row.getMixturesCount(); i++ ) {
			JSONObject mixture = new JSONObject();
			mixture.put("Key", UUID.randomUUID().toString());
			mixture.put("ItemID", row.getMixtureIdAtIndex(i));
			mixture.put("Mixtures", EMPTY_JSON_ARRAY);
			mixture.put("Products", EMPTY_JSON_ARRAY);
			mixture.put("Amount", 1);
			mixture.put("ItemType", EnumShopItemType.PRODUCT.type());
			mixture.put("ItemPrice", 0);
			mixture.put("TotalPrice", 0);
			mixtures.put(mixture);
		}
		retval.put("Mixtures", mixtures);

		JSONArray products = new JSONArray();
		for (int i=0; i<row.getProductCount(); i++) {
			JSONObject product = new JSONObject();
			product.put("Key", UUID.randomUUID().toString());
			product.put("ItemID", row.getProductIdAtIndex(i));
			product.put("Mixtures", EMPTY_JSON_ARRAY);
			product.put("Products", EMPTY_JSON_ARRAY);
			product.put("Amount", 1);
			product.put("ItemType", EnumShopItemType.PRODUCT.type());
			product.put("ItemPrice", 0);
			product.put("TotalPrice", 0);
			products.put(product);
		}
		retval.put("Products", products);
		
		return retval;
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	/**
	 * Reads the body only on status 200, joining lines without their line breaks, and parses it as
	 * one JSON object. It returns null on any other status or a parse failure; read errors reach
	 * the caller's catch and make the load return null.
	 */
	private JSONObject processEntity(HttpEntity entity, int statusCode) throws IllegalStateException, IOException {
		if (statusCode == 200) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));

			String line, retval = "";
			while ((line = reader.readLine()) != null) {
				retval += line;
			}

			try {
				return new JSONObject(retval);
			} catch (JSONException e) {
				L.w(TAG, "Response Parsing Fail: " + retval);
				L.w(TAG, e.getMessage());
				return null;
			}
		} else {
			L.w(TAG, "Request Fail: " + statusCode);
			return null;
		}
	}
}
