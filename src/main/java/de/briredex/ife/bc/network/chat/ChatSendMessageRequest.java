/*
 * Posts one message to a chat room and reports whether the server accepted it. The constructor
 * builds the body with NetworkHelper from the chat ID and the message text. Volley later passes
 * the reply to parseNetworkResponse, which looks for a "CommandStatus" entry in the reply's
 * "Properties" array.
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

/**
 * Representiert ein Objekt für das Versenden einer Nachricht im aktuellen Chatroom
 *
 */
public class ChatSendMessageRequest extends JsonRequest<Boolean> {

    private final static String TAG = "ChatSendMessageRequest";

    public ChatSendMessageRequest(String chatId, String message, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, UrlManager.I.getChatUrl(), NetworkHelper.getChatSendMessageObject(chatId, message).toString(), listener, errorListener);

        // Uses NoRetryPolicy on this request rather than Volley's default.
        setRetryPolicy(new NoRetryPolicy());
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            JSONObject jsonObject = new JSONObject(jsonString);
            // Logs the whole reply indented by two. A JSONException from this call or from the
            // JSONObject constructor is turned into a ParseError by the outer catch.
            L.i(TAG, jsonObject.toString(2));

            boolean result = false;
            try {
                for (int i = 0; i < jsonObject.getJSONArray("Properties").length(); i++) {
                    JSONObject object = jsonObject.getJSONArray("Properties").optJSONObject(i);

                    // Entries with other keys are ignored. A status entry that lacks "Value"
                    // throws and becomes a ParseError.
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
                // Without a "Success" status, the error listener receives a VolleyError wrapping
                // the raw response. The listener is only ever called with true.
                return  Response.error(new VolleyError(response));
            }
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch(JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
}
