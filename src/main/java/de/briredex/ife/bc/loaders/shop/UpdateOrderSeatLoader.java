/*
 * Asks the shop server to attach a seat number to the current order and reports whether it
 * confirmed the change. The seat is fixed at construction; loadInBackground puts it with the order
 * ID into the Key/Value Properties of a JSON command, posts it as UTF-8 to the shop URL, and lets
 * processEntity turn a 200 response into a JSON object. The result is true only if a returned
 * property pairs CommandStatus with Success; all errors are logged and yield false.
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

public class UpdateOrderSeatLoader extends BaseLoader<Boolean>{

	private static final String TAG = "UpdateOrderSeatLoader";
	
	private static final String MESSAGE_PATH = "Shop/Order/UpdateOrderSeat";
	
	/**
	 * Set once by the constructor and sent unchanged as the SeatNr value; a null seat leaves the
	 * Value key out of that pair, since JSONObject.put removes a key when given null.
	 */
	private String seatNumber;
	
	public UpdateOrderSeatLoader(Context context, String seatNumber) {
		super(context);
		
		this.seatNumber = seatNumber;
	}

	@Override
	public Boolean loadInBackground() {
		L.i(TAG, "loadInBackground");
		L.i("SEAT", "HERE WITH SEAT: " + seatNumber);

		JSONObject message = new JSONObject();
		try {
			message.put("Recipients", FE.clientId());
			message.put("MessagePath", MESSAGE_PATH);
			message.put("CreatorTimestamp", Helper.timeStamp());
			message.put("ReceiverTimestamp", Helper.timeStamp());
			message.put("ID", EventManager.getId());

			JSONArray propertiesList = new JSONArray();

			JSONObject seatNrJsonObject = new JSONObject();
			seatNrJsonObject.put("Key", "SeatNr");
			seatNrJsonObject.put("Value", seatNumber);
			propertiesList.put(seatNrJsonObject);
				
			JSONObject orderIdJsonObject = new JSONObject();
			orderIdJsonObject.put("Key", "OrderID");
			orderIdJsonObject.put("Value", FE.orderHistoryManager.orderId());
			propertiesList.put(orderIdJsonObject);
			
			message.put("Properties", propertiesList);
			L.i(TAG, message.toString(2));
		} catch (JSONException e) {
			// Only logged; the post still goes out with the fields added so far.
			L.w(TAG, "Json Fail: " + e.getMessage());
		}
		
		DefaultHttpClient httpClient = AsiHttpRequestManager.getClient();
		
		try {
			HttpPost post = new HttpPost(UrlManager.I.getShopUrl());
			
			post.setHeader("Content-Type", "application/json");
			ByteArrayEntity bodyEntity = new ByteArrayEntity(message.toString().getBytes("UTF8"));
			post.setEntity(bodyEntity);
			
			HttpResponse response;
			response = httpClient.execute(post);
			
			// A null from processEntity (non-200 status or unparsable body) fails instanceof and
			// leads to false; a present pair such as Key CommandStatus, Value Success returns true
			// at once.
			JSONObject entiy = processEntity(response.getEntity(), response.getStatusLine().getStatusCode());
			if(entiy instanceof JSONObject) {
				L.i(TAG, "Response is: "+entiy.toString(2));
				
				JSONArray properties = entiy.getJSONArray("Properties");
				for(int i = 0; i < properties.length(); i++)
					if(properties.getJSONObject(i).opt("Key").equals("CommandStatus") && properties.getJSONObject(i).opt("Value").equals("Success"))
						return true;
			}			

		}
		catch (Exception e) {
			L.w(TAG, "Request Fail: " + e.getMessage());
		}
		return false;
	}

    @Override
    protected void onStartLoading() {
        // Starting the loader always reruns the request instead of returning a held result.
        forceLoad();
    }

    private JSONObject processEntity(HttpEntity entity, int code) throws IllegalStateException, IOException {
		String responseString = "";
		// Only status 200 is read; any other code, for example 204, is logged and gives null
		// without touching the body.
		if (code == 200) {

			BufferedReader bufferReader = new BufferedReader(new InputStreamReader(entity.getContent()));
			String stringLine;
			while ((stringLine = bufferReader.readLine()) != null) {
				responseString += stringLine;
			}
			try {
				return new JSONObject(responseString);
			}
			catch (JSONException je) {
				L.w(TAG, "Response Parsing Fail: " + responseString);
				L.w(TAG, je.getMessage());
			}

		}
		else {
			L.w(TAG, "Request Fail: " + code);
		}
		return null;
	}

}
