/*
 * Fetches the active shop order as a JSONObject by posting Shop/Order/GetOrder with properties
 * supplied by the caller. Unlike the Boolean shop requests, it reads every Properties entry.
 * CommandStatus decides success, and an Order entry carries the order as a JSON string. That
 * string is parsed into its own object and kept in a field until the response is built.
 */
package de.briredex.ife.bc.network.shop;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopOrderObjectRequest extends JsonRequest<JSONObject> {
    private static final String TAG = ShopOrderObjectRequest.class.getSimpleName();

    /**
     * Set only in parseNetworkResponse and null until an Order entry is parsed, so a Success reply
     * without one hands null to the listener.
     */
    private JSONObject order;

    /**
     * Creates a new request to get active shop order
     *
     * @param props         the request properties
     * @param listener      the callback function
     * @param errorListener the error callback function
     */
    public ShopOrderObjectRequest(JSONArray props, Response.Listener<JSONObject> listener,
                                  Response.ErrorListener errorListener) {
        super(Request.Method.POST, UrlManager.I.getShopUrl(), NetworkHelper.getMessage(
                "Shop/Order/GetOrder", props).toString(), listener, errorListener);
        setRetryPolicy(new NoRetryPolicy());
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            JSONObject jObj = new JSONObject(jsonString);
            L.i(TAG, jObj.toString(2));
            boolean isSuccess = false;
            // The whole array is read with no early return. For Order the position of the entry
            // does not matter, but for CommandStatus the last one wins: Success followed by Failed
            // yields an error.
            for (int i = 0; i < jObj.getJSONArray("Properties")
                    .length(); i++) {
                JSONObject obj = jObj.getJSONArray("Properties")
                        .optJSONObject(i);
                if (obj.optString("Key").equals("CommandStatus")) {
                    isSuccess = obj.getString("Value").equals("Success");
                } else if (obj.optString("Key").equals("Order")) {
                    // The Value is a string holding JSON, so it is parsed a second time. If it is
                    // missing or not an object, the JSONException becomes a ParseError.
                    order = new JSONObject(obj.optString("Value"));
                }
            }
            // On failure the error wraps the whole NetworkResponse, so the error listener can read
            // its status code and body.
            return isSuccess ? Response.success(order, HttpHeaderParser.parseCacheHeaders(response)) : Response.error(new VolleyError(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }
}
