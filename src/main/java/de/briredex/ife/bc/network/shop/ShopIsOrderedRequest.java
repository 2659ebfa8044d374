/*
 * Asks the shop service whether the order with a given id has been placed, and answers with a
 * Boolean. It posts a Shop/Order/IsOrdered message, built by NetworkHelper from the order id, to
 * the shop URL at high priority. The reply is scanned for a CommandStatus property equal to
 * Success.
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

import org.json.JSONException;
import org.json.JSONObject;

public class ShopIsOrderedRequest extends JsonRequest<Boolean> {
    private static final String TAG = ShopIsOrderedRequest.class.getSimpleName();
    private static final String MESSAGE_PATH = "Shop/Order/IsOrdered";

    public ShopIsOrderedRequest(String orderID, Response.Listener<Boolean> listener,
                              Response.ErrorListener errorListener) {
        // The message is turned into a string here, so the request body is fixed when the object
        // is constructed.
        super(Request.Method.POST, UrlManager.I.getShopUrl(), NetworkHelper.getMessage(
                MESSAGE_PATH, NetworkHelper.getPropertiesForIsOrderedRequest(orderID)).toString(), listener, errorListener);
        // Replaces Volley's default retry policy with NoRetryPolicy for this request.
        setRetryPolicy(new NoRetryPolicy());
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            JSONObject jObj = new JSONObject(jsonString);
            L.i(TAG, jObj.toString(2));

            // Scans the Properties entries and returns on the first CommandStatus whose Value is
            // Success. An entry with another value, such as Failed, does not stop the loop, so a
            // later Success still wins.
            for (int i = 0; i < jObj.getJSONArray("Properties").length(); i++) {
                JSONObject obj = jObj.getJSONArray("Properties").optJSONObject(i);
                if (obj.optString("Key").equals("CommandStatus")) {
                    if (obj.getString("Value").equals("Success")) {
                        return Response.success(true, HttpHeaderParser.parseCacheHeaders(response));
                    }
                }
            }

        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
        // Reached when no Success status was found, so the result is never false. A negative
        // answer goes to the error listener, with the HTTP status code in the message.
        return Response.error(new VolleyError("Error code[" + response.statusCode + "]"));
    }

    @Override
    public Priority getPriority() {
        // Volley's queue dispatches HIGH requests ahead of NORMAL and LOW ones waiting with them.
        return Priority.HIGH;
    }
}
