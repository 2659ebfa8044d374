/*
 * Checks stock for a set of product ids. It posts one Shop/Inventory/GetAmount message per id to
 * the shop URL and compares the Amount property in each reply with the quantity to check. That
 * quantity comes from the counts map when the first constructor supplied one, otherwise from the
 * cart total, plus one when the second constructor asked for it. Ids that fail the check, the
 * message build, the request or the parsing are collected. Their cached titles are joined into
 * exceptionMessage and the load returns false; otherwise it returns true.
 */
package de.briredex.ife.bc.loaders.shop;

import android.content.Context;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.StringHelper;
import de.briredex.ife.bc.loaders.BaseLoader;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.AsiHttpRequestManager;
import de.briredex.ife.bc.manager.EventManager;
import de.briredex.ife.bc.manager.UrlManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This loader queries the ASI inventory service to see if products are in stock or not.
 * @deprecated this class shouldn't be used anymore.
 *
 */
@Deprecated
public class GetAmountLoader extends BaseLoader<Boolean> {
	private static final String MESSAGE_PATH = "Shop/Inventory/GetAmount";
	private static final String TAG = "GetAmountLoader";
	
	/**
	 * Ids to check, in loop order. From the first constructor this is the key set of counts, so
	 * the order follows that map.
	 */
	private String[] productIds;
	/**
	 * Quantity to check per id. It stays null with the second constructor, which makes
	 * getCountForProduct fall back to the cart totals.
	 */
	private Map<String, Integer> counts;
	
	/**
	 * 
	 * Flag boolean to indicate that we should be checking if the product count
	 * in the cart + 1 is lesser than the amount set by the service.
	 */
	private boolean shouldAddOneMoreItemForCheck = false; 
	
	/**
	 * Each key of counts is an id and each value is the amount the server stock must cover.
	 * shouldAddOneMoreItemForCheck stays false here.
	 */
	public GetAmountLoader(Context context, Map<String, Integer> counts) {
		super(context);
		L.i("GetAmountLoader", "onClick3");
		this.counts = counts;
		this.productIds = counts.keySet().toArray(new String[counts.size()]);
	}
	
	/**
	 * Checks ids against their current cart totals. With shouldAddOne a cart holding 2 is checked
	 * as 3, which asks whether one more item fits.
	 */
	public GetAmountLoader(Context context, String[] productIds, boolean shouldAddOne) {
		super(context);
		this.productIds = productIds;
		this.shouldAddOneMoreItemForCheck = shouldAddOne;
	}
	
	/**
	 * Uses the counts entry when the id has one and otherwise the shop manager's cart total for
	 * that id.
	 */
	private int getCountForProduct(String id) {
		int count;
		if(counts != null && counts.containsKey(id)) {
			count = counts.get(id);
		} else {
			L.i("Product: count was not set in the loader constructor");
			count = FE.shopManager.getTotalProductCountInCart(id);
		}
		return count;
	}

	@Override
	public Boolean loadInBackground() {
		L.i(TAG, "loadInBackground");
		L.i(TAG, "Shopping url: " + UrlManager.I.getShopUrl());
		
		List<String> problems = new ArrayList<String>();
		
		L.i("GetAmountLoader", productIds.length + " this is the product size");
		for (String id : productIds) {
			L.i(id + " this is the product id");
			// Coupon, video and post-flight ids get no request and never count as problems.
			if(id.contains("/Coupon/") || id.contains("/Video/") || id.contains("/PostFlightProduct/")) {
				L.w(TAG, "id[" + id + "] skipped");
				continue;
			}
			
			JSONObject message = new JSONObject();
			try {
				message.put("Recipients", FE.clientId());
				message.put("MessagePath", MESSAGE_PATH);
				message.put("CreatorTimestamp", Helper.timeStamp());
				message.put("ID", EventManager.getId());

				JSONArray properties = new JSONArray();
				JSONObject property = new JSONObject();
				property.put("Key", "ItemID");
				property.put("Value", id);
				properties.put(property);
				
				message.put("Properties", properties);
				
			} catch (JSONException e) {
				// A message that can't be built marks the id as a problem, and the loop moves to
				// the next id without sending anything.
				L.w(TAG, "Json Fail: " + e.getMessage());
				problems.add(id);
				continue;
			}
			L.i(TAG, message.toString());
			
			DefaultHttpClient httpclient = AsiHttpRequestManager.getClient();
	        try {
	        	HttpPost httppost = new HttpPost(UrlManager.I.getShopUrl());
	        	httppost.setHeader("Content-Type", "application/json");
	        	httppost.setEntity(new ByteArrayEntity(message.toString().getBytes("UTF8")));
	        	HttpResponse response = httpclient.execute(httppost);
	           
	        	JSONObject retval = processEntity(response.getEntity(), response.getStatusLine().getStatusCode());
	        	
        		// processEntity returns null for a status other than 200 or a body that isn't a
        		// JSON object; that null takes the else branch and marks the id.
        		if (retval instanceof JSONObject) {
        			L.i(TAG, "Response is: " + retval.toString());
        			JSONArray props = retval.getJSONArray("Properties");
        			// Amount stays 0 when no Amount property is found, so any positive quantity
        			// then fails the check.
        			int amount = 0;
        			for (int i = 0; i < props.length(); i++) {
        				if (props.getJSONObject(i).opt("Key").equals("Amount")) {
        					amount = props.getJSONObject(i).getInt("Value");
        					break;
        				}
        			}
        			
        			L.i(TAG, "Product: " + id + " server amount: " + amount);
        			
        			int count = getCountForProduct(id);
        			if(shouldAddOneMoreItemForCheck) {
        				count += 1;
        			}
        			
	        		L.i(TAG, "Product: " + id + " cart amount: " + count);

        			// The comparison is strict: server 3 with count 3 passes, while server 2 with
        			// count 3 fails.
        			if (amount < count) {
        				String message_print = "Amount in server: " + amount + "; Amount in cart: " + FE.shopManager.getTotalProductCountInCart(id);
        				if(counts != null && counts.containsKey(id)) {
        					message_print += "; Amount to check: " + String.valueOf(counts.get(id));
        				}
	        			L.i(TAG, message_print);
	        			problems.add(id);
	        		}
        		} else {
        			problems.add(id);
        		}
			} catch (Exception e) {
				// Network errors, a missing Properties array or a non-integer Amount all land here
				// and mark the id as a problem.
				L.w(TAG, "Request Fail: " + e.getMessage());
				problems.add(id);
			}
		}
		
		if (problems.size() > 0) {
			// create error message here.
			List<String> titles = new ArrayList<String>();
			// Titles come from the data model cache. An id whose lookup throws is silently left
			// out, so the message can be shorter than the problem list, or even empty.
			for (String id : problems) {
				try {
					titles.add(FE.getDataModelFromCache(id).getTitle());
					L.i("Title that is added: " + FE.getDataModelFromCache(id).getTitle() + " - ");
				} catch (Exception e) {
				}
			}
			exceptionMessage = "" + StringHelper.joinStrings(titles, ", ");
			return Boolean.FALSE;
		}
		return Boolean.TRUE; 
	}
	
	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	/**
	 * Reads the body only on status 200, joining lines without their line breaks and decoding with
	 * the platform default charset. It parses the result as one JSON object and returns null on
	 * any other status or a parse failure. Read errors propagate to the caller's catch.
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
