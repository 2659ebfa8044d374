/*
 * Asks the chat backend to remove one client, given by frontendID, from a chat room, and reports
 * whether that worked. The constructor posts the NetworkHelper body to the chat URL.
 * parseNetworkResponse reads the "CommandStatus" entry of the reply's "Properties" array and turns
 * it into a success or an error for Volley.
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

public class ChatKickRequest extends JsonRequest<Boolean>{

    private final static String TAG = "ChatKickRequest";

    public ChatKickRequest(String chatID, String frontendID, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, UrlManager.I.getChatUrl(), NetworkHelper.getChatKickObject(chatID, frontendID).toString(), listener, errorListener);
        // Puts NoRetryPolicy on the request in place of Volley's default.
        setRetryPolicy(new NoRetryPolicy());
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            JSONObject jsonObject = new JSONObject(jsonString);
            L.i(TAG, jsonObject.toString(2));

            boolean result = false;
            try {
                // getJSONArray throws JSONException when "Properties" is missing, and the inner
                // catch reports that as a ParseError. With an empty array, result stays false.
                for(int i = 0; i < jsonObject.getJSONArray("Properties").length(); i++) {
                    JSONObject object = jsonObject.getJSONArray("Properties").optJSONObject(i);

                    if(object.optString("Key").equals("CommandStatus")) {
                        result = object.getString("Value").equals("Success");
                    }
                }
            } catch(JSONException e) {
                return Response.error(new ParseError(e));
            }

            if(result) {
                return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
            } else {
                // A reply without a "Success" status reaches the error listener as a VolleyError
                // around the raw response, so the listener itself only ever sees true.
                return  Response.error(new VolleyError(response));
            }
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch(JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
}
