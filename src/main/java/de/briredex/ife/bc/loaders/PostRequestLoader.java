/*
 * Sends a JSON string as the body of an HTTP POST in the background and reports whether a 200
 * reply carried a body. The constructor stores the target URL and text, and onStartLoading forces
 * a load on every start. loadInBackground posts the data and maps status codes, recording errors
 * in inherited state.
 */
package de.briredex.ife.bc.loaders;

import android.content.Context;
import android.content.Intent;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.AsiHttpRequestManager;
import de.briredex.ife.bc.model.ResponseModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;

public class PostRequestLoader extends BaseLoader<Boolean> {

	protected static final String TAG = "PostRequestLoader";
	public static final String KEY_URL = "key.post.url";
	//Post data must be a valid json text
	public static final String KEY_DATA = "key.post.data";
	
	private String url;
	private String postData;

	/**
	 * postData must be non-null; it is encoded to UTF-8 bytes only when the request is built.
	 */
	public PostRequestLoader(final Context context, String url, String postData) {
		super(context);
		this.url = url;
		this.postData = postData;
	}

	@Override
	/** Runs on the UI thread. */
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	/** This is where the bulk of our work is done. This function is called in a background thread.
	 */
	public Boolean loadInBackground() {
		L.d(TAG, TAG + ".loadInBackground");

		DefaultHttpClient client = AsiHttpRequestManager.getClient();
		HttpResponse reply = null;
		try {
			HttpPost post = new HttpPost(url);
            post.setHeader("Content-Type", "application/json");
            // The body goes out as raw UTF-8 bytes under an application/json header. An
            // unsupported-encoding error is an IOException and is recorded like a network failure.
            post.setEntity(new ByteArrayEntity(postData.getBytes("UTF8")));
            reply = client.execute(post);
		} catch (ClientProtocolException e) {
			setExceptionMessage(e);
		} catch (IOException e) {
			setExceptionMessage(e);
		} catch (IllegalArgumentException e) {
			setExceptionMessage(e);
		}

		if (reply != null) {
			// Only a 200 can give a non-null result. 404, 403, 401 and any other code record a
			// message and reach return null, and a 401 also broadcasts the authentication action.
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
						+ code + " in PostRequestLoader.");
				break;
			case HttpStatus.SC_UNAUTHORIZED:
				setErrorMessage(TAG, "Oops! We need new authentication cause we get "
						+ code + " in PostRequestLoader.");
				getContext().sendBroadcast(
						new Intent(FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST_WITH_NEW_GUID));
				break;
			default:
				setErrorMessage(TAG, "Oops! Something went wrong in PostRequestLoader. StatusCode is: "
						+ code);
				break;
			}
		}

		return null;
	}

	/**
	 * Returns true whenever an entity exists, after reading it line by line. The text gathered
	 * into the local model is not returned, so callers see only true or null and never false.
	 */
	private Boolean handleResponse(HttpEntity entity) throws JSONException, IOException {
		if (entity != null) {
			ResponseModel model = new ResponseModel();
		    BufferedReader reader = 
		      new BufferedReader(new InputStreamReader(entity.getContent()));
		    String line;
		    while ((line = reader.readLine()) != null) {
		      model.responseData += line;
		    }		    
			return true;
		}
		
		return null;
	}
}
