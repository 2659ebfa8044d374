/*
 * Fetches the client list of one chat and delivers it as a List<ChatClientModel>.
 * parseNetworkResponse decodes the body twice, once with the header charset and once as UTF-8, and
 * parses only the UTF-8 text. It passes the string value of the "ChatClients" property to
 * parseClientList, which appends one model per JSON object to the list field. That list is
 * delivered only when CommandStatus is "Success".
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
import de.briredex.ife.bc.network.additional.NetworkHelper;
import de.briredex.ife.bc.network.additional.NoRetryPolicy;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetChatClientsRequest extends JsonRequest<List<ChatClientModel>> {
    private static final String TAG = "GetChatClientsRequest";
    private static final String COMMAND_STATUS = "CommandStatus";
    private static final String CHAT_CLIENTS = "ChatClients";
    /**
     * Created together with the request and only ever appended to by parseClientList. This same
     * instance is what the listener receives.
     */
    private List<ChatClientModel> list = new ArrayList<>();

    public GetChatClientsRequest(String ChatID, Response.Listener<List<ChatClientModel>> responseListener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, UrlManager.I.getChatUrl(), NetworkHelper.getChatClientsObject(ChatID).toString(), responseListener, errorListener);
        setRetryPolicy(new NoRetryPolicy());
    }

    @Override
    protected Response<List<ChatClientModel>> parseNetworkResponse(NetworkResponse response) {
        boolean flag = false;
        try {
            String jsonString1 = new String(
                    response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            L.i("Chat responce jsonString = " + jsonString1);
            String jsonString = new String(
                    response.data,
                    "UTF-8");
            L.i("Chat responce jsonString2 = " + jsonString);
            L.i("Chat responce encoding name = " + HttpHeaderParser.parseCharset(response.headers));
            // Only the UTF-8 decoding is parsed, whatever charset the headers name.
            JSONObject jsonObject = new JSONObject(jsonString);
            L.i(TAG, jsonObject.toString(2));
            for (int i = 0; i < jsonObject.getJSONArray("Properties").length(); i++) {
                JSONObject property = jsonObject.getJSONArray("Properties").optJSONObject(i);
                String Key = property.optString("Key");
                // Unlike the other chat requests, optString returns "" for a missing Value instead
                // of throwing, so such an entry cannot cause a ParseError.
                String Value = property.optString("Value");
                if (COMMAND_STATUS.equals(Key)) {
                    flag = "Success".equals(Value);
                } else if (CHAT_CLIENTS.equals(Key)) {
                    // The value is a JSON array held in a string. If several ChatClients
                    // properties appear, their clients are appended one after the other.
                    parseClientList(Value);
                }
            }
            // A "Success" reply without ChatClients, or with an unparseable value, delivers an
            // empty list rather than an error.
            if (flag) {
                return Response.success(
                        list,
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
     * Parses a JSON array string of clients and appends each object entry to the list as a
     * ChatClientModel, taking Username, FrontendID and AdditionalData. Missing keys become null.
     */
    private void parseClientList(String usersJsonList) {
        // A null or empty value, including the "" from a missing Value, adds nothing.
        if (TextUtils.isEmpty(usersJsonList)) return;
        try {
            JSONArray clientArray = new JSONArray(usersJsonList);

            if (clientArray.length() > 0) {
                for (int i = 0; i < clientArray.length(); i++) {
                    JSONObject clientObject = clientArray.optJSONObject(i);
                    // Entries that are not objects are skipped: [{"Username":"a"},5] adds one
                    // model.
                    if (clientObject != null) {
                        ChatClientModel model = new ChatClientModel();
                        model.Username = clientObject.optString("Username", null);
                        model.FrontendID = clientObject.optString("FrontendID", null);
                        model.AdditionalData = clientObject.optString("AdditionalData", null);
                        list.add(model);
                    }
                }
            }

        } catch (Exception e) {
            // Only the array construction can throw here, so an unparseable value leaves the list
            // unchanged, and the error is printed rather than reported.
            e.printStackTrace();
        }
    }
}
