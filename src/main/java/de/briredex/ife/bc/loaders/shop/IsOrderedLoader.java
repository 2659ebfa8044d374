/*
 * Asks the shop service whether one item id has been ordered by posting a single
 * Shop/Order/IsOrdered message that carries the id as its ItemID property. The result is true only
 * when the reply comes with status 200, parses as JSON and holds a CommandStatus property whose
 * Value equals Success. Any other outcome, including an exception, gives false. Each start forces
 * a fresh load.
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
 * This loader asks the ASI if a specific item has already been ordered.
 * It returns true if the ASI answers the IsOrdered message with a successful command status.
 * @deprecated this class shouldn't be used anymore.
 *
 */
@Deprecated
public class IsOrderedLoader extends BaseLoader<Boolean> {
	private static final String MESSAGE_PATH = "Shop/Order/IsOrdered";
	private static final String TAG = "IsOrderedLoader";
	
	/**
	 * Item id sent as the ItemID property; the constructor sets it once.
	 */
	private String id;
	
	public IsOrderedLoader(Context context, String id) {
		super(context);
		this.id = id;
	}
	
	@Override
	public Boolean loadInBackground() {
		L.i(TAG, "loadInBackground");
		L.i(TAG, "Shopping url: " + UrlManager.I.getShopUrl());
		
		JSONObject message = new JSONObject();
		try {
			message.put("Recipients", FE.clientId());
			message.put("MessagePath", MESSAGE_PATH);
			message.put("CreatorTimestamp", Helper.timeStamp());
			message.put("ID", EventManager.getId());

			JSONArray properties = new JSONArray();
			JSONObject property = new JSONObject();
			property.put("Key", "ItemID");
			property.put("Value", this.id);
			properties.put(property);
			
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
        	
        	// processEntity returns null for a non-200 status or an unparseable body, and that
        	// null goes straight to the false result.
        	if ((retval instanceof JSONObject)) {
            	L.i(TAG, "Response is: " + retval.toString(2));
            	JSONArray props = retval.getJSONArray("Properties");
            	// Only the first CommandStatus entry decides. A Value other than Success returns
            	// false at once, even if later entries exist.
            	for (int i = 0; i < props.length(); i++) {
            		if (props.getJSONObject(i).opt("Key").equals("CommandStatus")) {
            			return Boolean.valueOf(props.getJSONObject(i).opt("Value").equals("Success"));
            		}
            	}
			}
		} catch (Exception e) {
			// A missing Properties array or an entry without a Key lands here and yields false.
			L.w(TAG, "Request Fail: " + e.getMessage());
		}
		
		// Reached when the reply is null, has no CommandStatus entry, or the request threw.
		return Boolean.valueOf(false);
	}
	
	@Override
	protected void onStartLoading() {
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
			while((line = reader.readLine()) != null) {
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
