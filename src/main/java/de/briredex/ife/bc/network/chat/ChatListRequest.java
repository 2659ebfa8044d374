/*
 * Fetches the list of the user's own chat rooms. The constructor posts the NetworkHelper list
 * body. parseNetworkResponse scans the reply's "Properties" array, takes success from
 * "CommandStatus", and passes the "MyChatRooms" value to parseChatRooms. That method turns each
 * room object into a MyChatRoomModel with its clients and appends it to the list field, which is
 * the value delivered to the listener.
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
 * Representiert ein Objekt für die Anfrage nach der Liste der eigenen Chatrooms
 */
public class ChatListRequest extends JsonRequest<List<MyChatRoomModel>> {

    /**
     * Created once per request and only ever appended to by parseChatRooms. It is returned as is
     * on success, possibly empty.
     */
    private List<MyChatRoomModel> list = new ArrayList<>();
    private final static String TAG = "ChatListRequest";

    public ChatListRequest(Response.Listener<List<MyChatRoomModel>> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, UrlManager.I.getChatUrl(), NetworkHelper.getChatListObject().toString(), listener, errorListener);

        setRetryPolicy(new NoRetryPolicy());
    }

    @Override
    protected Response<List<MyChatRoomModel>> parseNetworkResponse(NetworkResponse response) {
        try {
            // Unlike the other chat requests, the body is always decoded as UTF-8, whatever
            // charset the response headers name.
            String jsonString = new String(response.data, "UTF-8");
            JSONObject jsonObject = new JSONObject(jsonString);
            L.i(TAG, jsonObject.toString(2));

            boolean result = false;
            try {
                for (int i = 0; i < jsonObject.getJSONArray("Properties").length(); i++) {
                    JSONObject jsonObj = jsonObject.getJSONArray("Properties").optJSONObject(i);

                    if (jsonObj.optString("Key").equals("CommandStatus")) {
                        result = jsonObj.getString("Value").equals("Success");
                    } else if (jsonObj.optString("Key").equals("MyChatRooms")) {
                        // optString yields an empty string when "Value" is missing, which
                        // parseChatRooms treats as no rooms.
                        parseChatRooms(jsonObj.optString("Value"));
                    }
                }

            } catch (JSONException e) {
                return Response.error(new ParseError(e));
            }

            if (result) {
                // A successful status with no room list, or one that cannot be parsed, still
                // succeeds and delivers an empty list.
                return Response.success(list, HttpHeaderParser.parseCacheHeaders(response));
            } else {
                return Response.error(new VolleyError(response));
            }
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    private void parseChatRooms(String jsonString) {
        // TextUtils.isEmpty also covers null, so a missing or empty value adds nothing.
        if (TextUtils.isEmpty(jsonString)) return;

        try {
            JSONArray chatRoomArray = new JSONArray(jsonString);
            if (chatRoomArray.length() > 0) {
                // One scratch list serves every room. It is emptied after its clients are copied,
                // so it is empty again when the next room starts.
                List<ChatClientModel> array = new ArrayList<>();
                for (int j = 0; j < chatRoomArray.length(); j++) {
                    JSONObject roomObject = chatRoomArray.optJSONObject(j);

                    // Array elements that are not JSON objects, such as null, are skipped without
                    // adding a room.
                    if (roomObject == null) continue;
                    MyChatRoomModel room = new MyChatRoomModel();
                    room.ChatRoomID = roomObject.optString("ChatRoomID", null);
                    room.Name = roomObject.optString("Name", null);
                    room.Description = roomObject.optString("Description", null);
                    room.OwnerID = roomObject.optString("OwnerID", null);
                    room.IsLocked = roomObject.optBoolean("IsLocked", false);

                    JSONArray clientArray = roomObject.optJSONArray("ChatClients");
                    if (clientArray != null && clientArray.length() > 0) {

                        for (int i = 0; i < clientArray.length(); i++) {
                            // get the single client object
                            JSONObject userObject = clientArray.optJSONObject(i);

                            if (userObject != null) {
                                // build the user object
                                ChatClientModel client = new ChatClientModel();
                                client.Username = userObject.optString("Username", null);
                                client.FrontendID = userObject.optString("FrontendID", null);
                                client.AdditionalData = userObject.optString("AdditionalData", null);

                                array.add(client);
                            }
                        }
                    }

                    // Update the user list in the room model
                    if (array.size() > 0) {
                        if (room.userList.size() > 0) {
                            room.userList.clear();
                        }
                        room.userList.addAll(array);
                        array.clear();
                    }
                    list.add(room);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
