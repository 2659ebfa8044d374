/*
 * Asks the chat endpoint for the number of clients in one chat and delivers it as an Integer. The
 * reply is decoded with the header charset, or UTF-8 when none is given, and then scanned for
 * CommandStatus and Count properties. The count is delivered only when the status is "Success".
 * Anything else goes to the error listener, as does JSON that cannot be parsed.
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

public class GetChatClientsCountRequest extends JsonRequest<Integer> {
    private static final String TAG = "GetChatClientsCountRequest";

    public GetChatClientsCountRequest(String chatId, Response.Listener<Integer> responseListener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, UrlManager.I.getChatUrl(), NetworkHelper.getChatClientCountObject(chatId).toString(), responseListener, errorListener);
        setRetryPolicy(new NoRetryPolicy());
    }

    @Override
    protected Response<Integer> parseNetworkResponse(NetworkResponse response) {
        boolean flag = false;
        // This default of 0 is what gets delivered when the status is "Success" but no Count
        // property appears.
        int clientsCount = 0;
        try {
            String jsonString = new String(
                    response.data,
                    HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            JSONObject jsonObject = new JSONObject(jsonString);
            L.i(TAG, jsonObject.toString(2));
            // Both values are collected before either is used, so it does not matter which
            // property comes first.
            for (int i = 0; i < jsonObject.getJSONArray("Properties").length(); i++) {
                JSONObject property = jsonObject.getJSONArray("Properties").optJSONObject(i);
                if (property.optString("Key").equals("CommandStatus")) {
                    flag = property.getString("Value").equals("Success");
                } else if (property.optString("Key").equals("Count")) {
                    // getInt accepts a number or a numeric string, so both 3 and "3" yield 3. A
                    // non-numeric value throws and becomes a ParseError, even when the status is
                    // "Success".
                    clientsCount = property.getInt("Value");
                }
            }
            if (flag) {
                return Response.success(
                        clientsCount,
                        HttpHeaderParser.parseCacheHeaders(response));
            } else {
                // A failed status carries the raw response so the status code and body stay
                // available to the error listener.
                return Response.error(new VolleyError(response));
            }
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

}
