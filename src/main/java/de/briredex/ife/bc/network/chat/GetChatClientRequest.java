/*
 * Posts a request built from a chat id and a client id to the chat URL and maps the reply to a
 * ChatClientModel. parseNetworkResponse puts a fresh model in the field, walks the "Properties"
 * array and passes the string value of the "ChatRoom" property to parseChatClient. parseChatClient
 * fills FrontendID, Username and AdditionalData on that same model in place, so it must run after
 * the model is created. The body is always decoded as UTF-8, whatever charset the headers name.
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
import de.briredex.ife.bc.model.ChatClientModel;
import de.briredex.ife.bc.network.additional.NetworkHelper;
import de.briredex.ife.bc.network.additional.NoRetryPolicy;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one chat client's details within a chat. A model is delivered only when
 * CommandStatus is "Success".
 */
public class GetChatClientRequest extends JsonRequest<ChatClientModel> {
    private static final String TAG = "GetChatClientRequest";
    /**
     * Shared between parseNetworkResponse and parseChatClient. It is the object handed to the
     * listener on success.
     */
    private ChatClientModel model;

    public GetChatClientRequest(String chatId, String clientId, Response.Listener<ChatClientModel> responseListener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, UrlManager.I.getChatUrl(), NetworkHelper.getChatClientObject(chatId, clientId).toString(), responseListener, errorListener);
        setRetryPolicy(new NoRetryPolicy());
    }

    @Override
    protected Response<ChatClientModel> parseNetworkResponse(NetworkResponse response) {
        // Each parse starts from an empty model, so a reply without a ChatRoom property yields a
        // model whose fields are unset.
        model = new ChatClientModel();
        try {
            String jsonString = new String(
                    response.data,
                    "UTF-8");
            JSONObject jsonObject = new JSONObject(jsonString);
            L.i(TAG, jsonObject.toString(2));
            boolean flag = false;
            for (int i = 0; i < jsonObject.getJSONArray("Properties").length(); i++) {
                JSONObject property = jsonObject.getJSONArray("Properties").optJSONObject(i);
                if (property.optString("Key").equals("CommandStatus")) {
                    flag = property.getString("Value").equals("Success");
                } else if (property.optString("Key").equals("ChatRoom")) {
                    String ChatRoomJson = property.getString("Value");
                    // The value is itself a JSON document held in a string and is parsed a second
                    // time. Its failures are swallowed inside parseChatClient, so they never turn
                    // the response into an error.
                    parseChatClient(ChatRoomJson);
                }
            }
            // Success depends only on CommandStatus. A "Success" reply whose ChatRoom value cannot
            // be parsed still delivers the model, with nothing filled in.
            if (flag) {
                return Response.success(
                        model,
                        HttpHeaderParser.parseCacheHeaders(response));
            } else {
                return Response.error(new VolleyError(response));
            }
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Parse JSON string object with chat client details
     * Set all parsed values to model field
     *
     * @param clientJson JSON string object with chat client details
     */
    private void parseChatClient(String clientJson) {
        try {
            JSONObject clientObject = new JSONObject(clientJson);
            // The null fallback leaves a field null when its key is absent, rather than setting it
            // to an empty string.
            model.FrontendID = clientObject.optString("FrontendID", null);
            model.Username = clientObject.optString("Username", null);
            model.AdditionalData = clientObject.optString("AdditionalData", null);
        } catch (Exception e) {
            // Errors are only printed. The model keeps whatever was assigned before the failure,
            // and the caller sees no error.
            e.printStackTrace();
        }
    }

}
