/*
 * Leaves a chat room on the server and then tells the chat manager about it. The constructor posts
 * the NetworkHelper body for the chat ID. parseNetworkResponse collects "CommandStatus" and
 * "ChatID" from the reply's "Properties" array and calls leaveChatRoom only when the status is
 * "Success".
 */
package de.briredex.ife.bc.network.chat;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.network.additional.NetworkHelper;
import de.briredex.ife.bc.network.additional.NoRetryPolicy;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representiert ein Objekt für das Verlassen eines aktuellen Chatrooms.
 */
public class ChatLeaveRequest extends JsonRequest<Boolean> {

    private final static String TAG = "ChatLeaveRequest";

    public ChatLeaveRequest(String chatID, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, UrlManager.I.getChatUrl(), NetworkHelper.getChatLeaveObject(chatID).toString(), listener, errorListener);

        setRetryPolicy(new NoRetryPolicy());
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            JSONObject jsonObject = new JSONObject(jsonString);
            L.i(TAG, jsonObject.toString(2));

            boolean result = false;
            String chatID = null;
            try {
                for (int i = 0; i < jsonObject.getJSONArray("Properties").length(); i++) {
                    JSONObject object = jsonObject.getJSONArray("Properties").optJSONObject(i);

                    if (object.optString("Key").equals("CommandStatus")) {
                        result = object.getString("Value").equals("Success");
                    } else if (object.optString("Key").equals("ChatID")) {
                        // getString throws if this entry has no "Value", which ends in a
                        // ParseError.
                        chatID = object.getString("Value");
                    }
                }
            } catch (JSONException e) {
                return Response.error(new ParseError(e));
            }

            // Unlike the join request, success here does not require a "ChatID" entry. If the
            // reply holds only the "Success" status entry, leaveChatRoom is called with null.
            if (result) {
                // Called on the parsing thread before the listener is notified, so leaveChatRoom
                // has already run when the listener gets true.
                FE.chatManager.leaveChatRoom(chatID);
                return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
            } else {
                // The chat manager is left untouched when the status is not "Success".
                return Response.error(new VolleyError(response));
            }
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
}
