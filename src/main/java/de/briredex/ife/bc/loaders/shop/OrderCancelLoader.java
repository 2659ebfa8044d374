/*
 * Cancels the order whose id the order history manager holds, by posting a Shop/Order/Cancel
 * message with an OrderID property. It first clears the open tab manager's properties and then
 * sends the request. Only a reply with status 200 that has a CommandStatus entry with Value
 * Success makes it call orderCanceled on the history manager and return true. Every other outcome
 * returns false and leaves the history untouched.
 */
package de.briredex.ife.bc.loaders.shop;

import android.content.Context;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.loaders.BaseLoader;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.AsiHttpRequestManager;
import de.briredex.ife.bc.manager.EventManager;
import de.briredex.ife.bc.manager.UrlManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Loader sends the Order Cancel Message to the ASI.
 * The order ID which needs to be cancelled is taken from the order history manager.
 * Afterwards some getJSON calls check if a success has been made.
 *
 */
public class OrderCancelLoader extends BaseLoader<Boolean> {
	private static final String MESSAGE_PATH = "Shop/Order/Cancel";
	private static final String TAG = "OrderCancelLoader";

	public OrderCancelLoader(Context context) {
		super(context);
	}

	@Override
	public Boolean loadInBackground() {
		L.i(TAG, "loadInBackground");
		L.i(TAG, "Shopping url: " + UrlManager.I.getShopUrl());

		// The properties are cleared before the request is built, so they are gone even when the
		// cancellation fails.
		if(FE.openTabManager.properties != null) {
			FE.openTabManager.properties = null;
		}

		JSONObject message = new JSONObject();
		try {
			message.put("Recipients", FE.clientId());
			message.put("MessagePath", MESSAGE_PATH);
			message.put("CreatorTimestamp", Helper.timeStamp());
			message.put("ReceiverTimestamp", Helper.timeStamp());
			message.put("ID", EventManager.getId());

			JSONArray prop = new JSONArray();

			JSONObject propItem = new JSONObject();
			propItem.put("Key", "OrderID");
			// The history manager's orderId() decides which order is cancelled; this loader takes
			// no id of its own.
			propItem.put("Value", FE.orderHistoryManager.orderId());
			prop.put(propItem);

			message.put("Properties", prop);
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

			// processEntity returns null for a non-200 status or an unparseable body, which leads
			// straight to the false result.
			if (retval instanceof JSONObject) {
				L.i(TAG, "Response is: " + retval.toString(2));
				JSONArray props = retval.getJSONArray("Properties");

				// A CommandStatus that isn't Success doesn't end the scan, so a later
				// CommandStatus entry with Success still counts.
				for (int i = 0; i < props.length(); i++) {
					if (props.getJSONObject(i).opt("Key").equals("CommandStatus")) {
						if (props.getJSONObject(i).opt("Value").equals("Success")) {
							// The history is marked cancelled only on Success and before true is
							// returned.
							FE.orderHistoryManager.orderCanceled();
							return Boolean.TRUE;
						}
					}
				}
			}
		} catch (Exception e) {
			// A missing Properties array, an entry without a Key or a network error lands here and
			// yields false.
			L.w(TAG, "Request Fail: " + e.getMessage());
		}
		return Boolean.FALSE;
	}

	@Override
	protected void onStartLoading() {
		L.i(TAG, "onStartLoading");
		forceLoad();
	}

	/**
	 * Reads the body only on status 200, joining lines without their line breaks, and parses it as
	 * one JSON object. It returns null on any other status or a parse failure; read errors reach
	 * the caller's catch.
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
