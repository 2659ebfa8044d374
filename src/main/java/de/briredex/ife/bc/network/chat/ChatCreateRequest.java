/*
 * Creates a chat room and returns it as a MyChatRoomModel. The constructor posts the NetworkHelper
 * body with name, description and username. parseNetworkResponse walks the reply's "Properties"
 * array, taking success from "CommandStatus" and handing a "ChatRoom" entry to parseChatRoom,
 * which rebuilds the model field and registers the room with the chat manager. The model field is
 * shared by both methods and is what the listener receives.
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
import de.briredex.ife.bc.model.ChatClientModel;
import de.briredex.ife.bc.model.MyChatRoomModel;
import de.briredex.ife.bc.network.additional.NetworkHelper;
import de.briredex.ife.bc.network.additional.NoRetryPolicy;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creating the new chat room
 * Returns the model of the created chat room
 */
public class ChatCreateRequest extends JsonRequest<MyChatRoomModel> {

    /**
     * Rebuilt on every parse. parseChatRoom replaces it, so if "ChatRoom" appears twice the last
     * entry wins.
     */
    private MyChatRoomModel model;
    private final static String TAG = "ChatCreateRequest";

    public ChatCreateRequest(String name, String description, String username, Response.Listener<MyChatRoomModel> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, UrlManager.I.getChatUrl(), NetworkHelper.getChatCreateObject(name, description, username).toString(), listener, errorListener);

        setRetryPolicy(new NoRetryPolicy());
    }

    @Override
    protected Response<MyChatRoomModel> parseNetworkResponse(NetworkResponse response) {
        // Starts from an empty model, so a successful reply without a "ChatRoom" entry still
        // delivers a non-null, unfilled model.
        model = new MyChatRoomModel();

        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            JSONObject jsonObject = new JSONObject(jsonString);
            L.i(TAG, jsonObject.toString(2));

            boolean result = false;
            try {
                for (int i = 0; i < jsonObject.getJSONArray("Properties").length(); i++) {
                    JSONObject object = jsonObject.getJSONArray("Properties").optJSONObject(i);

                    if (object.optString("Key").equals("CommandStatus")) {
                        result = object.getString("Value").equals("Success");
                    } else if(object.optString("Key").equals("ChatRoom")) {
                        // The value is read as a string and parsed again as a JSON object inside
                        // parseChatRoom.
                        parseChatRoom(object.getString("Value"));
                    }
                }
            } catch (JSONException e) {
                return Response.error(new ParseError(e));
            }

            if (result) {
                return Response.success((model), HttpHeaderParser.parseCacheHeaders(response));
            } else {
                return Response.error(new VolleyError(response));
            }
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    private void parseChatRoom(String jsonString) {
        try {
            // If this string is not a JSON object, the catch-all at the end prints the stack trace
            // and the empty model from parseNetworkResponse stays in place. The response status
            // still decides success on its own.
            JSONObject roomObject = new JSONObject(jsonString);
            model = new MyChatRoomModel();
            // optString with a null fallback leaves missing fields null rather than empty strings,
            // and IsLocked falls back to false.
            model.ChatRoomID = roomObject.optString("ChatRoomID", null);
            model.Name = roomObject.optString("Name", null);
            model.Description = roomObject.optString("Description", null);
            model.OwnerID = roomObject.optString("OwnerID", null);
            model.IsLocked = roomObject.optBoolean("IsLocked", false);
            model.IsChat = false;
            model.shouldCreateMyChat = false;

            // Runs while the Properties loop is still going, before the clients are read and
            // before the status is checked. The room is therefore registered with the chat manager
            // even if the reply ends in an error, and ChatRoomID may be null here.
            FE.chatManager.joinChatRoom(model.ChatRoomID);

            List<ChatClientModel> array = new ArrayList<>();
            JSONArray clientArray = roomObject.optJSONArray("ChatClients");
            if(clientArray != null && clientArray.length() > 0) {
                for (int i = 0; i < clientArray.length(); i++) {
                    // get the single client object
                    JSONObject userObject = clientArray.optJSONObject(i);

                    if(userObject != null) {
                        // build the user object
                        ChatClientModel client = new ChatClientModel();
                        client.Username = userObject.optString("Username", null);
                        client.FrontendID = userObject.optString("FrontendID", null);
                        client.AdditionalData = userObject.optString("AdditionalData", null);

                        array.add(client);
                    }
                }
            }

            // Update the user list in the model object
            if(array.size() > 0) {
                // Replaces rather than appends: two parsed clients give a userList of exactly
                // those two. With no clients, the list is left as the model created it.
                if(model.userList.size() > 0) {
                    model.userList.clear();
                }
                model.userList.addAll(array);
                array.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
