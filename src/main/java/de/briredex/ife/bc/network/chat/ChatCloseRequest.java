/*
 * Sends a close command for one chat room and reports whether the backend accepted it. The
 * constructor posts the NetworkHelper body for the chat ID to the chat URL. Volley then passes the
 * reply to parseNetworkResponse, which reads the "CommandStatus" entry of its "Properties" array.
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

public class ChatCloseRequest extends JsonRequest<Boolean> {

    private final static String TAG = "ChatCloseRequest";

    public ChatCloseRequest(String chatID, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, UrlManager.I.getChatUrl(), NetworkHelper.getChatCloseObject(chatID).toString(), listener, errorListener);
        // Uses NoRetryPolicy in place of Volley's default retry policy.
        setRetryPolicy(new NoRetryPolicy());
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes the body with the charset from the response headers, or UTF-8 when none is
            // given; an unsupported charset ends in a ParseError.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            JSONObject jsonObject = new JSONObject(jsonString);
            L.i(TAG, jsonObject.toString(2));

            boolean result = false;
            try {
                // A missing "Properties" array, or a status entry without "Value", throws
                // JSONException and becomes a ParseError. Each status entry overwrites result, so
                // the last one wins.
                for (int i = 0; i < jsonObject.getJSONArray("Properties").length(); i++) {
                    JSONObject object = jsonObject.getJSONArray("Properties").optJSONObject(i);

                    if (object.optString("Key").equals("CommandStatus")) {
                        result = object.getString("Value").equals("Success");
                    }
                }
            } catch (JSONException e) {
                return Response.error(new ParseError(e));
            }

            if (result) {
                return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
            } else {
                // Any status other than exactly "Success" goes to the error listener as a
                // VolleyError holding the raw response, so the listener only ever gets true. For
                // example, "success" in lower case fails, as does a reply with no status entry at
                // all.
                return Response.error(new VolleyError(response));
            }
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
}
