/*
 * Joins a chat room and, depending on the constructor used, records the join with the chat
 * manager. Both constructors post a NetworkHelper body to the chat URL. The second one clears
 * shouldBeAddedToJoinedListAfterCompletion, which parseNetworkResponse reads after it has pulled
 * "CommandStatus" and "ChatID" from the reply's "Properties" array.
 */
package de.briredex.ife.bc.network.chat;

import android.text.TextUtils;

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
 * Representiert ein Objekt für beitretten zum Chat.
 */
public class ChatJoinRequest extends JsonRequest<Boolean> {

    private final static String TAG = "ChatJoinRequest";
    /**
     * Read only in parseNetworkResponse. It is true for the first constructor and false for the
     * second.
     */
    private boolean shouldBeAddedToJoinedListAfterCompletion = true;

    public ChatJoinRequest(String chatID, String username, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, UrlManager.I.getChatUrl(), NetworkHelper.getChatJoinForChatRoomObject(chatID, username).toString(), listener, errorListener);

        setRetryPolicy(new NoRetryPolicy());
    }

    /**
     * Also sends a comment for the room owner (left out of the body when empty); a join made this
     * way is not recorded with the chat manager.
     */
    public ChatJoinRequest(String chatID, String username, String commentForOwner, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, UrlManager.I.getChatUrl(), NetworkHelper.getChatJoinForMyChatRoomObject(chatID, username, commentForOwner).toString(), listener, errorListener);

        // Set after super because Java requires the super call first. The flag is only read once
        // the response arrives, so it is in place by then.
        shouldBeAddedToJoinedListAfterCompletion = false;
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
                        // The chat ID taken from the server reply is the one passed to the chat
                        // manager, not the one given to the constructor.
                        chatID = object.getString("Value");
                    }
                }
            } catch (JSONException e) {
                return Response.error(new ParseError(e));
            }

            // Both parts are needed. A "Success" status with no "ChatID" entry, or with an empty
            // one, still goes to the error listener as a VolleyError.
            if (result && !TextUtils.isEmpty(chatID)) {

                if (shouldBeAddedToJoinedListAfterCompletion) {
                    // Runs on Volley's parsing thread, before the result is delivered to the
                    // listener.
                    FE.chatManager.joinChatRoom(chatID);
                }

                return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
            } else {
                return Response.error(new VolleyError(response));
            }
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
}
