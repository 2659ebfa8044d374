/*
 * Sends an unlock command for one chat as a JSON POST to the chat URL and turns the reply into a
 * Boolean. The body is built by NetworkHelper from the chat id, and retries are left to
 * NoRetryPolicy. The reply is decoded with the charset from its headers, falling back to UTF-8.
 * Only a CommandStatus of "Success" is delivered, as true; any other reply reaches the error
 * listener as a VolleyError, and malformed JSON reaches it as a ParseError.
 */
package de.briredex.ife.bc.network.chat;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.network.additional.NetworkHelper;
import de.briredex.ife.bc.network.additional.NoRetryPolicy;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatUnLockRequest extends JsonRequest<Boolean> {
    private static final String TAG = "ChatUnLockRequest";

    public ChatUnLockRequest(String chatId, Response.Listener<Boolean> responseListener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, UrlManager.I.getChatUrl(), NetworkHelper.getChatUnlockObject(chatId).toString(), responseListener, errorListener);
        setRetryPolicy(new NoRetryPolicy());
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        boolean flag = false;
        try {
            String jsonString = new String(
                    response.data,
                    HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            JSONObject jsonObject = new JSONObject(jsonString);
            L.i(TAG, jsonObject.toString(2));
            // "Properties" is looked up on every pass, so a reply without it throws JSONException
            // and becomes a ParseError. If several CommandStatus entries appear, the last one
            // decides.
            for (int i = 0; i < jsonObject.getJSONArray("Properties").length(); i++) {
                JSONObject property = jsonObject.getJSONArray("Properties").optJSONObject(i);
                if (property.optString("Key").equals("CommandStatus")) {
                    // getString throws when the entry has no Value, which also ends as a
                    // ParseError.
                    flag = property.getString("Value").equals("Success");
                }
            }
            // A listener never receives false: with [{"Key":"CommandStatus","Value":"Failed"}] the
            // flag stays false and the error branch runs.
            if (flag) {
                return Response.success(
                        flag,
                        HttpHeaderParser.parseCacheHeaders(response));
            } else {
                // The raw NetworkResponse is wrapped so the error listener can still read the
                // status code and body.
                return Response.error(new VolleyError(response));
            }
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
