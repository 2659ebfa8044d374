/*
 * Builds one of three parental-restriction query URLs at construction, then fetches it in the
 * background with a shared HTTP GET client. A 200 JSON reply becomes a ParentalResponseModel.
 * loadInBackground maps status codes to error messages, and handleResponse copies the known
 * property keys into the model. Every failure path returns null and leaves the reason in the
 * inherited error state.
 */
package de.briredex.ife.bc.loaders;

import android.content.Context;
import android.content.Intent;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.AsiHttpRequestManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.ParentalResponseModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET parental control ajax call basier class.
 * 
 */
@Deprecated
public class ParentalControlLoader extends
		BaseLoader<ParentalResponseModel> {
	
	private ParentalControlLoader(Context context) {
		super(context);
	}

	protected static final String TAG = "ParentalControlLoader";
	public static final String MESSAGE_PATH_ADD = "ParentalRestriction/Add";
	public static final String MESSAGE_PATH_REMOVE = "ParentalRestriction/Remove";
	public static final String MESSAGE_PATH_STRONG_RESTRICTION_EXISTS = "ParentalRestriction/StrongRestrictionExists";
	public static final String ARG_KEY_PIN = "PIN";
	public static final String ARG_KEY_LIST = "RATE_LIST";
	public static final String ARG_KEY_TYPE = "TYPE";
	
	/**
	 * Set once by the public constructor; it stays null when the message path matches none of the
	 * three constants.
	 */
	private String url;

	/**
	 * All three URLs share the base parental URL, QueryString mode, the message path and
	 * FE.Token() as _au. Add also appends pin (only when non-null) and rateList, and Remove
	 * appends pin only. For example, Remove with pin 1234 gives
	 * base?_mo=QueryString&_m=ParentalRestriction/Remove&_au=<token>&pin=1234.
	 */
	public ParentalControlLoader(final Context context, String messagePath, String pin,
										String list) {
		super(context);
		if (MESSAGE_PATH_STRONG_RESTRICTION_EXISTS.equals(messagePath)) {
			this.url = new StringBuilder()
					.append(UrlManager.I.getParentalUrl())
					.append("?_mo=QueryString")
					.append("&_m=")
					.append(messagePath)
					.append("&_au=")
					.append(FE.Token())
					.toString();
		} else if (MESSAGE_PATH_ADD.equals(messagePath)) {
			this.url = new StringBuilder()
					.append(UrlManager.I.getParentalUrl())
					.append("?_mo=QueryString")
					.append("&_m=")
					.append(messagePath)
					.append("&_au=")
					.append(FE.Token())
					.append(pin != null ? ("&pin=" + pin) : "")
					.append("&rateList=")
					.append(list)
					.toString();
		} else if (MESSAGE_PATH_REMOVE.equals(messagePath)) {
			this.url = new StringBuilder()
					.append(UrlManager.I.getParentalUrl())
					.append("?_mo=QueryString")
					.append("&_m=")
					.append(messagePath)
					.append("&_au=")
					.append(FE.Token())
					.append(pin != null ? ("&pin=" + pin) : "")
					.toString();
		}
		L.d(TAG, TAG + ".url : " + url);
	}

	@Override
	/** Runs on the UI thread. */
	protected void onStartLoading() {
		// Forces a fetch on every start, so each start issues a fresh request instead of reusing
		// an earlier result.
		forceLoad();
	}

	@Override
	/** This is where the bulk of our work is done. This function is called in a background thread.
	 */
	public ParentalResponseModel loadInBackground() {
		L.d(TAG, TAG + ".loadInBackground");
		
		// Any exception while building or executing the request is recorded and leaves reply null.
		// That skips the status handling and returns null.
		DefaultHttpClient client = AsiHttpRequestManager.getClient();
		HttpResponse reply = null;
		try {
			HttpGet get = new HttpGet(url);
			reply = client.execute(get);
		} catch (ClientProtocolException e) {
			setExceptionMessage(e);
		} catch (IOException e) {
			setExceptionMessage(e);
		} catch (IllegalArgumentException e) {
			setExceptionMessage(e);
		} catch (Exception e) {
			setExceptionMessage(e);
		}

		if (reply != null) {
			// The status is kept in the inherited code field so it can be read after a null
			// result. For example, a 403 takes the not-found/restricted branch and returns null.
			code = reply.getStatusLine().getStatusCode();

			switch (code) {
			case HttpStatus.SC_OK:
				try {
					return handleResponse(reply.getEntity());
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
			case HttpStatus.SC_NOT_FOUND:
			case HttpStatus.SC_FORBIDDEN:
				setErrorMessage(TAG, "Item is not found or restricted by platform with response code: "
						+ code + " in ParentalControlLoader.");
				break;
			case HttpStatus.SC_UNAUTHORIZED:
				setErrorMessage(TAG, "Oops! We need new authentication cause we get "
						+ code + " in ParentalControlLoader.");
				// A 401 also broadcasts the authentication action through the context; the result
				// is still null.
				getContext().sendBroadcast(
						new Intent(FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST_WITH_NEW_GUID));
				break;
			default:
				setErrorMessage(TAG, "Oops! Something went wrong in ParentalControlLoader. StatusCode is: "
						+ code);
				break;
			}
		}

		return null;
	}

	/**
	 * Reads the whole body as text, parses it as a JSON object and fills a new model; it returns
	 * null only for a null entity. A missing MessagePath or Properties field throws JSONException,
	 * which loadInBackground records.
	 */
	private ParentalResponseModel handleResponse(HttpEntity entity) throws IllegalStateException, IOException, JSONException {
		L.d(TAG, TAG + ".handleResponse");
		ParentalResponseModel responseModel;
		
		if (entity != null) {
			responseModel = new ParentalResponseModel();
			JSONObject json = new JSONObject();

			InputStream in = entity.getContent();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(in));
			StringBuilder sb = new StringBuilder();
			String line;
			// A read error is only printed, so the text gathered up to that point is still parsed.
			try {
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			String result = sb.toString();
			
			json = new JSONObject(result); // Parse out to JSON.
			in.close();// close stream
			responseModel.MessagePath = json.getString("MessagePath");
			JSONArray arr = json.getJSONArray("Properties");
			// Each Properties entry is a Key/Value pair. The six recognised keys match exactly and
			// case-sensitively, other keys are ignored, and a later duplicate key overwrites an
			// earlier one.
			for (int i = 0; i < arr.length(); i++) 
			{
				JSONObject object = arr.getJSONObject(i);
				if(object.opt("Key").equals("pin")){
					responseModel.pin = object.getString("Value");
				}else
				if(object.opt("Key").equals("rateList")){
					responseModel.rateList = object.getString("Value");
				}else
				if(object.opt("Key").equals("clientID")){
					responseModel.clientID = object.getString("Value");
				}else
				if(object.opt("Key").equals("CommandStatus")){
					// CommandStatus is true only for Value "Success" in any letter case, and
					// Exists below only for "True"; any other value gives false.
					responseModel.commandStatus = "Success".equalsIgnoreCase(object.getString("Value"));					
				}else
				if(object.opt("Key").equals("Message")){
					responseModel.Message = object.getString("Value");
				}else
				if(object.opt("Key").equals("Exists")){
					responseModel.exists = "True".equalsIgnoreCase(object.getString("Value"));
				}
				
			}
		} else {
			responseModel = null;
		}
		
		return responseModel;
	}
}
