/*
 * Fetches a voucher result as JSON from a caller-supplied URL and maps it into a
 * VoucherResponseModel. loadInBackground runs the GET and handles status codes like the other
 * loaders. On a 200, handleResponse reads the body into a string, takes MessagePath and walks the
 * Properties array of Key/Value objects. It copies each recognised key into the matching model
 * field. The public MESSAGE_PATH constants are values a caller can compare with the returned
 * MessagePath.
 */
package de.briredex.ife.bc.loaders;

import android.content.Context;
import android.content.Intent;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.AsiHttpRequestManager;
import de.briredex.ife.bc.model.VoucherResponseModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoucherLoader extends BaseLoader<VoucherResponseModel>{
	
	protected static final String TAG = "VoucherLoader";
	/**
	 * Set only by the public constructor; the private one leaves it null and cannot be called from
	 * outside.
	 */
	private String url;
	
	
	/**
	 * These are compared against the "Key" field of each element in the response's Properties
	 * array.
	 */
	private static final String ARG_KEY_VOUCHER_CODE = "VoucherCode";
	private static final String ARG_KEY_CLIENT_ID = "ClientID";
	private static final String ARG_KEY_COMMAND_STATUS = "CommandStatus";
	private static final String ARG_KEY_ITEM_ID = "ItemID";
	private static final String ARG_KEY_MESSAGE = "Message";
	private static final String ARG_KEY_ERROR_CODE = "ErrorCode";
	private static final String ARG_KEY_ERROR_DATA = "ErrorData";
	private static final String ARG_KEY_REDEMPTION_DATE = "RedemptionDate";
	private static final String ARG_KEY_SEAT_NR = "SeatNr";
	
	
	public static final String ARG_KEY_URL = "arg.key.url";
	
	/**
	 * Indicates VoucherLoader loader is using MessagePath as Shop/Voucher/IsRedeemed
	 */
	public static final String MESSAGE_PATH_IS_REDEEMED = "Shop/Voucher/IsRedeemed";
	/**
	 * Indicates VoucherLoader loader is using MessagePath as Shop/Voucher/Submit
	 */
	public static final String MESSAGE_PATH_SUBMIT = "Shop/Voucher/Submit";
	
	/**
	 * Creates instance of {@link VoucherLoader}
	 * @param context
	 */
	@SuppressWarnings("unused")
	private VoucherLoader(Context context) {
		super(context);
	}
	
	/**
	 * Creates instance of {@link VoucherLoader}
	 * @param context
	 * @param url URL to fetch voucher details from
	 */
	public VoucherLoader(Context context, String url) {
		super(context);
		this.url = url;
		L.d(TAG, "VoucherLoader.url : "+url);
	}
	
	@Override
	protected void onStartLoading() {
		// Forces a new request on every start instead of delivering an earlier result.
		forceLoad();
	}

	@Override
	public VoucherResponseModel loadInBackground() {

		L.d(TAG, "VoucherLoader.loadInBackground");

		DefaultHttpClient httpclient = AsiHttpRequestManager.getClient();
		HttpUriRequest request = new HttpGet(url);

		HttpResponse response = null;

		// Only these three exception types are caught; others thrown by execute propagate to the
		// caller.
		try {
			response = httpclient.execute(request);

		} catch (ClientProtocolException e) {
			setExceptionMessage(e);
		} catch (IOException e) {
			setExceptionMessage(e);
		} catch (IllegalArgumentException e) {
			setExceptionMessage(e);
		}

		if (null != response) {

			code = response.getStatusLine().getStatusCode();

			switch (code) {
			case 200:
				try {
					// handleResponse may itself return null, for a missing entity or a failed
					// read, so a 200 does not guarantee a result.
					return handleResponse(response.getEntity());
				} catch (IllegalStateException e) {
					setExceptionMessage(e);
				} catch (IOException e) {
					setExceptionMessage(e);
				} catch (JSONException e) {
					setExceptionMessage(e);
				} catch (Exception e) {
					setExceptionMessage(e);
				}
				break;
			case 403:
			case 404:
				setErrorMessage(TAG, "Item is not found or restricted by platform with response code: " + code + " in ContentItemLoader.");
				break;
			case 401:
				setErrorMessage(TAG, "Oops! We need new authentication cause we get " + code + " in ContentItemLoader.");
				getContext().sendBroadcast(new Intent(FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST_WITH_NEW_GUID));
				break;
			default:
				setErrorMessage(TAG, "Oops! Something went wrong in ContentItemLoader. StatusCode is: " + code);
				break;
			}
		}

		return null;
	}
	
	private VoucherResponseModel handleResponse(HttpEntity entity) throws IllegalStateException, IOException, JSONException {
		
		L.d(TAG, "VoucherLoader.handleResponse");
		
		if(null == entity){
			return null;
		}
		
		JSONObject json = new JSONObject();
		
		InputStream content = entity.getContent();
		BufferedReader br = new BufferedReader(new InputStreamReader(content));
		String line;
		StringBuilder builder = new StringBuilder();
		String response;
		try {
			// Each line is appended with "\n", so the original line endings are normalised; the
			// JSON parser treats them as whitespace.
			while ((line = br.readLine()) != null) {
				builder.append(line + "\n");
			}
		} catch (IOException e1) {
			setExceptionMessage(e1);
			return null;
		} finally {
			// The stream is closed whether the read succeeds or fails, and a failing close is only
			// printed.
			try {
				content.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		response = builder.toString();
		
		// A malformed body throws JSONException here, which loadInBackground catches and turns
		// into a null result.
		json = new JSONObject(response);
		
		
		content.close();
		
		
		
		VoucherResponseModel voucherResponseModel = new VoucherResponseModel();
		
		// getString and getJSONArray throw JSONException when MessagePath or Properties is
		// missing, so the whole response is rejected.
		voucherResponseModel.MessagePath =  json.getString("MessagePath");
		
		JSONArray properties = json.getJSONArray("Properties");
		
		// Keys not listed above are ignored, and for a repeated key the last value wins. An
		// element without "Key" makes opt return null, so the equals call throws and
		// loadInBackground's generic catch yields null.
		for(int i=0; i < properties.length(); i++){
			JSONObject obj = properties.getJSONObject(i);
			
			if(obj.opt("Key").equals(ARG_KEY_ITEM_ID)){
				voucherResponseModel.ItemID = obj.getString("Value");
			}else if(obj.opt("Key").equals(ARG_KEY_VOUCHER_CODE)){
				voucherResponseModel.VoucherCode = obj.getString("Value");
			}else if(obj.opt("Key").equals(ARG_KEY_CLIENT_ID)){
				voucherResponseModel.ClientID = obj.getString("Value");
			}else if(obj.opt("Key").equals(ARG_KEY_COMMAND_STATUS)){
				voucherResponseModel.CommandStatus = obj.getString("Value");
			}else if(obj.opt("Key").equals(ARG_KEY_MESSAGE)){
				voucherResponseModel.Message = obj.getString("Value");
			}else if(obj.opt("Key").equals(ARG_KEY_ERROR_CODE)){
				voucherResponseModel.ErrorCode = obj.getString("Value");
			}else if(obj.opt("Key").equals(ARG_KEY_ERROR_DATA)){
				voucherResponseModel.ErrorData = obj.getString("Value");
			}else if(obj.opt("Key").equals(ARG_KEY_REDEMPTION_DATE)){
				voucherResponseModel.RedemptionDate = obj.getString("Value");
			}else if(obj.opt("Key").equals(ARG_KEY_SEAT_NR)){
				voucherResponseModel.SeatNr = obj.getString("Value");
			}
			
		}

		
		return voucherResponseModel;
	}
	
	

}
