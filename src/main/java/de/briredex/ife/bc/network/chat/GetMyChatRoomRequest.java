/*
 * Requests one chat room by id and maps the reply to a MyChatRoomModel holding the room's id,
 * name, description, owner, lock state and member list. parseNetworkResponse seeds the model
 * field, scans "Properties" and passes the string value of "MyChatRoom" to parseChatRoom.
 * parseChatRoom replaces the field with a new model and fills it, building userList from the
 * room's "ChatClients" array. The body is decoded as UTF-8 regardless of the headers. Errors
 * inside parseChatRoom are swallowed, so only CommandStatus decides between success and error.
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
 * Fetches the given chat room, including its member list. The room is delivered
 * only when CommandStatus is "Success".
 */
public class GetMyChatRoomRequest extends JsonRequest<MyChatRoomModel> {
    private static final String TAG = "GetMyChatRoomRequest";
    /**
     * Written by both parseNetworkResponse and parseChatRoom; whatever it holds after the loop is
     * what gets delivered.
     */
    private MyChatRoomModel model;

    public GetMyChatRoomRequest(String chatId, Response.Listener<MyChatRoomModel> responseListener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, UrlManager.I.getChatUrl(), NetworkHelper.getMyChatRoomObject(chatId).toString(), responseListener, errorListener);
        setRetryPolicy(new NoRetryPolicy());
    }

    @Override
    protected Response<MyChatRoomModel> parseNetworkResponse(NetworkResponse response) {
        // Ensures a non-null model is delivered when the reply is "Success" but has no MyChatRoom
        // property.
        model = new MyChatRoomModel();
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
                } else if (property.optString("Key").equals("MyChatRoom")) {
                    String ChatRoomJson = property.getString("Value");
                    // The value is a JSON object held in a string and is parsed again. Each call
                    // replaces the model, so if MyChatRoom appears twice, the last one wins.
                    parseChatRoom(ChatRoomJson);
                }
            }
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
     * Parse JSON string object with chat room details
     * Set all parsed values to model field
     *
     * @param myChatRoomJson JSON string object with chat room details
     */
    private void parseChatRoom(String myChatRoomJson) {
        try {
            // If this throws, the replacement below never happens, and the model from before the
            // call is kept.
            JSONObject roomObject = new JSONObject(myChatRoomJson);

            //---- create new chat model entity ----
            this.model = new MyChatRoomModel();
            //---- set own chat details ----
            model.ChatRoomID = roomObject.optString("ChatRoomID", null);
            model.Name = roomObject.optString("Name", null);
            model.Description = roomObject.optString("Description", null);
            model.OwnerID = roomObject.optString("OwnerID", null);
            // A missing IsLocked counts as unlocked.
            model.IsLocked = roomObject.optBoolean("IsLocked", false);

            //---- parse and set user list for current chat ----
            List<ChatClientModel> temp = new ArrayList<>();
            // optJSONArray yields null when the key is absent or not an array, and the null check
            // then leaves the member list empty.
            JSONArray chatClientsArray = roomObject.optJSONArray("ChatClients");
            if (chatClientsArray != null && chatClientsArray.length() > 0) {
                for (int j = 0; j < chatClientsArray.length(); j++) {
                    JSONObject chatClientsJSON = chatClientsArray.optJSONObject(j);
                    // Entries that are not objects are skipped, so
                    // [{"Username":"a"},{"Username":"b"},7] yields two members in array order.
                    if (chatClientsJSON != null) {
                        ChatClientModel chatClientsModel = new ChatClientModel();
                        chatClientsModel.Username = chatClientsJSON.optString("Username", null);
                        chatClientsModel.FrontendID = chatClientsJSON.optString("FrontendID", null);
                        chatClientsModel.AdditionalData = chatClientsJSON.optString("AdditionalData", null);
                        temp.add(chatClientsModel);
                    }
                }
            }
            // userList is touched only when at least one member was parsed. Otherwise it stays as
            // the new MyChatRoomModel created it.
            if (temp.size() > 0) {
                if (model.userList.size() > 0) {
                    model.userList.clear();
                }
                model.userList.addAll(temp);
                // addAll has already copied the references, so clearing temp does not empty
                // userList.
                temp.clear();
            }
        } catch (Exception e) {
            // The failure is only printed. The response still succeeds or fails on CommandStatus
            // alone.
            e.printStackTrace();
        }
    }

}
